/*
 * Drawer toggle that passes its arguments unchanged to the support library ActionBarDrawerToggle
 * and adds no behavior.
 */
package com.dorrilia.lggwatch.view;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * 给Sherlock的actionbar用的抽屉开关
 */
public class ActionBarDrawerToggleCompat extends ActionBarDrawerToggle {

	/**
	 * drawerImageRes is a drawable id; the other two ids are string resources used as the open and
	 * close accessibility descriptions.
	 */
	public ActionBarDrawerToggleCompat(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
