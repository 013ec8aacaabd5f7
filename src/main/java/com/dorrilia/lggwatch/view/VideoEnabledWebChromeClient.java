/*
 * Moves a page's full-screen video into videoLayout. onShowCustomView hides nonVideoLayout and
 * adds the video view; onHideCustomView removes it and shows the page again. A non-null videoView
 * marks full-screen mode, which onBackPressed checks, and the optional callback is told about each
 * switch.
 */
package com.dorrilia.lggwatch.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 网页里的视频全屏时, 把视频的view放进videoLayout, 并隐藏nonVideoLayout
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View nonVideoLayout;
	private ViewGroup videoLayout;
	private View loadingView;
	private View videoView;
	/**
	 * Kept from onShowCustomView and invoked in onHideCustomView after the video view is removed.
	 */
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
			WebView webView) {
		this.nonVideoLayout = nonVideoLayout;
		this.videoLayout = videoLayout;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		videoView = view;
		videoViewCallback = callback;
		nonVideoLayout.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// Guards against a hide without a prior show, so removal and the callbacks run once per
		// full-screen session.
		if (videoView == null) {
			return;
		}
		videoLayout.removeView(videoView);
		nonVideoLayout.setVisibility(View.VISIBLE);
		videoView = null;
		if (videoViewCallback != null) {
			videoViewCallback.onCustomViewHidden();
		}
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The WebView shows this view while a video loads; it is whatever view was passed to the
		// constructor.
		return loadingView;
	}

	/** 全屏时退出全屏并返回true, 否则返回false */
	public boolean onBackPressed() {
		// A true result tells the caller that the back press was used up by leaving full screen.
		if (videoView == null) {
			return false;
		}
		onHideCustomView();
		return true;
	}
}
