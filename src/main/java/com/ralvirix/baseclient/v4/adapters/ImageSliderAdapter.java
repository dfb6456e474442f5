/*
 * Pages through a list of image ids in a ViewPager and advances it on its own every two seconds.
 * The constructor starts the timer and stops it at the first touch on the pager. mUpdateTimeTask
 * moves one page forward, wraps to the first page, and posts itself again. Each page is an
 * ImageView whose bitmap arrives through a callback, and that callback also resizes the pager to
 * the image's aspect ratio.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.ArrayList;

public class ImageSliderAdapter extends PagerAdapter {
	/**
	 * Page width in pixels: the display width times MainActivity.mWidthFactor.
	 */
	private int mWidth;
	private Activity activity;
	private ArrayList<String> mImageIDs;
	private ViewPager mViewPager;
	/**
	 * A Handler created with no arguments binds to the constructing thread's looper, so the scroll
	 * task runs on that thread.
	 */
	private Handler mTimer = new Handler();
	private static final int AUTOMATIC_SCROLL_TIME=2000;
	/**
	 * Once the task is removed, only setTimer posts it again, and setTimer is called only from the
	 * constructor.
	 */
	public void stopTimer(){
		mTimer.removeCallbacks(mUpdateTimeTask);
	}
	// Advances to the next page, wrapping to the first, and reschedules itself
	private Runnable mUpdateTimeTask = new Runnable() {
	      public void run() {
	    	    int currentPage=mViewPager.getCurrentItem()+1;
	    	    Log.d("pager","current item="+currentPage);
	    	    // With three images, page 2 gives 3, which equals the size and wraps to 0.
	    	    if (currentPage==mImageIDs.size())
	    	    	currentPage=0;
	    	    mViewPager.setCurrentItem(currentPage, true);
	    	    
	    	    mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
	      }
	   };
	private void setTimer(){
		// Removing first leaves at most one pending step, so a repeated call does not speed up
		// scrolling.
		mTimer.removeCallbacks(mUpdateTimeTask);
		mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
	}

	public ImageSliderAdapter(Activity activity, ArrayList<String> imagesIDs, ViewPager vp) {
		super();
		this.activity = activity;
		mImageIDs = imagesIDs;
		mViewPager=vp;
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		mWidth=(int)( display.getWidth()*MainActivity.mWidthFactor);
		setTimer();

		
		
		mViewPager.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	stopTimer();
	            // Returning false leaves the event to the pager, so swiping still works after the
	            // timer stops.
	            return false;
	        }
	    });
	}

	@Override
	public int getCount() {
		return mImageIDs.size();
	}
	
	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void
	restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * No page state is saved or restored.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	/**
	 * Creates the page view and requests its bitmap by id. The view joins the pager at once and is
	 * filled when the callback delivers a non-null bitmap.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {
		final ImageView imageView = new ImageView(activity);
		ImageHelper.getBitmapFromID(activity, mImageIDs.get(position), 
				new AtcodeManager.BitmapCallback() {
			
			@Override
			public void onFinishRequest(Bitmap bitmap) {
				if (bitmap!=null){
					
					// With mWidth 1000, padding is 20 and width is 960; an 800x400 bitmap has
					// ratio 2.0, so the pager height becomes 480. Every page that loads sets the
					// height again, so the last bitmap to arrive decides it.
					int padding=(int)(mWidth*0.02f);
					int width=mWidth-2*padding;
					float ratio=1.0f*bitmap.getWidth()/bitmap.getHeight();
					float height=width/ratio;
					LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)height);
					mViewPager.setLayoutParams(vp);
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	
	    ((ViewPager) collection).addView(imageView,0);
	    return imageView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((ImageView) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is its own key, because instantiateItem returns the ImageView it adds.
		return view==object;
	}
}
