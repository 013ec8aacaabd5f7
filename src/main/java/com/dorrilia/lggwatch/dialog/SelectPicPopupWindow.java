/*
 * Popup with take-photo and pick-photo buttons. Both buttons call the one listener the caller
 * passes, which tells them apart by view id. The window spans the screen width, fits its content
 * in height, and has a translucent dark background.
 */
package com.dorrilia.lggwatch.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorrilia.lggwatch.R;

/**
 * 选择图片的弹出窗口: 相册或拍照
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = context.getLayoutInflater().inflate(R.layout.select_pic_popup, null);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击窗口外面时关闭
		setFocusable(true);
		// A background drawable is set so touches outside can close the window; the colour is
		// black at alpha b0 out of ff.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
