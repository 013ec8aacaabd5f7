/*
 * Holds one category's display name, which ListCategoryAdapter shows as the row text.
 */
package com.dorrilia.lggwatch.model;

/**
 * 左边栏目条一行的model
 */
public class ListCategoryModel {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
