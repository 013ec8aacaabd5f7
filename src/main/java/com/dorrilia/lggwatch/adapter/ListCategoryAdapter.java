/*
 * Adapts category models to the platform's single-line activated list row, whose root is a
 * TextView. getView lets ArrayAdapter inflate or reuse that row, then replaces its text with the
 * model's name instead of toString.
 */
package com.dorrilia.lggwatch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrilia.lggwatch.model.ListCategoryModel;

import java.util.List;

/**
 * 左边栏目条的adapter
 */
public class ListCategoryAdapter extends ArrayAdapter<ListCategoryModel> {

	public ListCategoryAdapter(Context ctx, List<ListCategoryModel> list) {
		super(ctx, android.R.layout.simple_list_item_activated_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
