/*
 * Stand-in for the old AdMob SDK, which no registry serves. There is no ad service here:
 * a load tells its listener that no ad was received. Not a defect.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
