package com.ralvirix.baseclient.v4.customviews;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they slide away from the centre: a page one width away is drawn at
 * MIN_SCALE and MIN_ALPHA; pages further out are hidden.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		// Pages more than one width away are only hidden. They are reset fully once they come back
		// into range.
		if (position < -1 || position > 1) {
			page.setAlpha(0);
			return;
		}
		// The scale shrinks with distance and stops at MIN_SCALE. Position 0.1 gives 0.9, and 0.5
		// or more gives 0.85.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		// Scaling leaves a gap between pages; shifting each page toward the centre closes it.
		float gap = page.getWidth() * (1 - scale) / 2;
		page.setTranslationX(position < 0 ? gap : -gap);
		page.setScaleX(scale);
		page.setScaleY(scale);
		// Maps the scale range MIN_SCALE..1 linearly onto MIN_ALPHA..1. Scale 0.925 gives 0.75.
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
