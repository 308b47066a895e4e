// Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks the app overrides. The
// stand-in ads never call them.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
