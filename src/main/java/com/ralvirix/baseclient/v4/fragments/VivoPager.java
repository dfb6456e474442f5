/*
 * A ViewPager that lays out pages with a zoom-out transformer and tells a listener when the user
 * drags past the first or last page. onInterceptTouchEvent records where a touch starts and
 * compares each move with it, while paging is left to the superclass.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ralvirix.baseclient.v4.customviews.ZoomOutPageTransformer;

public class VivoPager extends ViewPager
{
	OnSwipeOutListener mListener;
	/**
	 * X of the latest ACTION_DOWN, compared with every later move.
	 */
	float mStartDragX;

	public VivoPager(Context context)
	{
		super(context);
		setPageTransformer(true, new ZoomOutPageTransformer());

		Log.d("VivoPager", "constructor1");
	}

	public VivoPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPageTransformer(true, new ZoomOutPageTransformer());

		Log.d("VivoPager", "constructor2");
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener)
	{
		mListener = listener;
	}

	public interface OnSwipeOutListener
	{
		public void onSwipeOutAtStart();

		public void onSwipeOutAtEnd();
	}

	/**
	 * Exceptions while restoring saved state are logged and swallowed instead of propagating.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		try
		{
			super.onRestoreInstanceState(state);
		}
		catch (Exception ex)
		{
			Log.e("VivoPager", "onRestoreInstanceState", ex);
		}

	}

	/**
	 * Fires on every ACTION_MOVE, so one drag can call the listener many times: down at x=100 on
	 * page 0, then a move to x=140, calls onSwipeOutAtStart. A listener and an adapter must be set
	 * before touches arrive, since neither is checked for null.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		float x = ev.getX();
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mStartDragX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStartDragX < x && getCurrentItem() == 0)
			{
				mListener.onSwipeOutAtStart();

			}
			else if (mStartDragX > x
					&& getCurrentItem() == getAdapter().getCount() - 1)
			{
				mListener.onSwipeOutAtEnd();
			}
			break;
		default:
			break;
		}
		// Returns the superclass decision, so normal paging still works.
		return super.onInterceptTouchEvent(ev);
	}

}
