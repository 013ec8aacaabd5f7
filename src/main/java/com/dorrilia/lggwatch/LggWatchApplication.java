/*
 * Runs once at app start: creates the cache directory from MyConfig.cachePath, including missing
 * parents, then initializes the shared image loader so its disk cache writes into that directory
 * with no size limit, before any screen loads images.
 */
package com.dorrilia.lggwatch;

import android.app.Application;

import com.dorrilia.lggwatch.model.MyConfig;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 启动时准备缓存目录和图片加载器
 */
public class LggWatchApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		File cacheDir = new File(MyConfig.cachePath);
		cacheDir.mkdirs();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(cacheDir)).build());
	}
}
