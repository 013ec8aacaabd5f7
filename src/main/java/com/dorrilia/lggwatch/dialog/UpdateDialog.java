/*
 * Dialog with a title, a message, an optional remote icon and two buttons. The caller's single
 * listener receives clicks from both buttons and tells them apart by view id. Setters fill the
 * views after construction. setImgIcon uses the shared image loader, which the application class
 * initializes at start.
 */
package com.dorrilia.lggwatch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrilia.lggwatch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 新版本更新和应用推广的提示框, btnEnter和cancel都交给onClick处理
 */
public class UpdateDialog extends Dialog {

	private TextView tvTitle;
	private TextView tvContent;
	private ImageView imgIcon;

	public UpdateDialog(Context context, int theme, View.OnClickListener onClick) {
		super(context, theme);
		setContentView(R.layout.update_dialog);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		findViewById(R.id.btnEnter).setOnClickListener(onClick);
		findViewById(R.id.cancel).setOnClickListener(onClick);
	}

	public void setTvTitle(String title) {
		tvTitle.setText(title);
	}

	public void setTvContent(String content) {
		tvContent.setText(content);
	}

	public void setImgIcon(String url) {
		// The icon is made visible only here, so without this call the layout's own visibility
		// applies.
		imgIcon.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, imgIcon);
	}
}
