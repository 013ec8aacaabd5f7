/*
 * Stand-in for the old AdMob SDK, which no registry serves. There is no ad service here:
 * a load tells its listener that no ad was received. Not a defect.
 */
package com.google.ads;

public interface Ad {
}
