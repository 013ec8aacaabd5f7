/*
 * WebView that turns on JavaScript for every instance built from a layout.
 */
package com.dorrilia.lggwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可以全屏播放视频的WebView, 全屏由VideoEnabledWebChromeClient完成
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}
}
