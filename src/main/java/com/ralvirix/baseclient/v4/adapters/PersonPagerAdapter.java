/*
 * Supplies ViewPager pages for a list of media ids. instantiateItem creates an ImageView per
 * position, adds it to the pager and returns that view as the page key. The image is filled in
 * when ImageHelper delivers the bitmap, and destroyItem removes the view again.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.ArrayList;

/**
 * Pager over a person's media ids, one image per page. ImageSliderAdapter does the same for the
 * home slider, with automatic scrolling.
 */
public class PersonPagerAdapter extends PagerAdapter {
	private Activity activity;
	private ArrayList<String> mImageIDs;

	public PersonPagerAdapter(Activity activity, ArrayList<String> imagesIDs) {
		this.activity = activity;
		mImageIDs = imagesIDs;
	}

	@Override
	public int getCount() {
		return mImageIDs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		final ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The bitmap arrives later through the callback; a null bitmap leaves the page empty.
		ImageHelper.getBitmapFromID(activity, mImageIDs.get(position), new AtcodeManager.BitmapCallback() {
			@Override
			public void onFinishRequest(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		collection.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so identity is enough to match a view to its
		// page.
		return view == object;
	}
}
