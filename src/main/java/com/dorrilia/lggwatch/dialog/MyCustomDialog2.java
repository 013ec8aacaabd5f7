/*
 * Builds a centered progress-style dialog from a fixed theme and layout through the static
 * createDialog factory, which also stores each new dialog in a static field shared by every
 * instance.
 */
package com.dorrilia.lggwatch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.dorrilia.lggwatch.R;

public class MyCustomDialog2 extends Dialog {

	/**
	 * Each createDialog call overwrites this, so it always refers to the latest dialog built;
	 * setTitile and setMessage return it.
	 */
	private static MyCustomDialog2 customProgressDialog = null;

	public MyCustomDialog2(Context context) {
		super(context);
	}

	public MyCustomDialog2(Context context, int theme) {
		super(context, theme);
	}

	public static MyCustomDialog2 createDialog(Context context) {
		customProgressDialog = new MyCustomDialog2(context,
				R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return customProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}

	}

	public MyCustomDialog2 setTitile(String strTitle) {
		return customProgressDialog;
	}

	public MyCustomDialog2 setMessage(String strMessage) {
		return customProgressDialog;
	}
}
