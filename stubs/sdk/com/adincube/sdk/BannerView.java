// Stand-in for the AdinCube SDK's banner: an empty FrameLayout that loads no ad.
package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load() {
	}
}
