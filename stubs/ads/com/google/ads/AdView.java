/*
 * Stand-in for the old AdMob SDK, which no registry serves. There is no ad service here:
 * a load tells its listener that no ad was received. Not a defect.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setMinimumWidth(size.width);
		setMinimumHeight(size.height);
	}

	/** No listener is set on a banner, so there is nobody to tell that no ad came. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
