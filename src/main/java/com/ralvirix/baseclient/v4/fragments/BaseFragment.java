/*
 * Abstract base for the app's support-library fragments: it keeps a title string, forwards
 * analytics events using the hosting activity, and supplies default hooks for refresh, search and
 * sharing that subclasses override. The defaults report false or return an empty string, so a
 * fragment appears to offer no search or sharing until a subclass overrides these methods.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;

/* Common functionality shared by the app's fragments */

public abstract class BaseFragment extends Fragment  {
	protected String mTitle = "";
	float yPosition = 0;
	float xPosition = 0;
	
	
	public static interface OnFragmentAttached{
		public void onFragmentAttached(String fragmentPage);
	}
	
	
	/**
	 * Name of the page shown by this fragment
	 * @return
	 */
	public abstract String getFragmentPageName();
	

	
	//used only to refresh, The params are Items ID that might be used to specify which item the refresh should do something.
	public void refreshFragment(){}
	/**
	 * The overload takes an item id string. Both overloads are empty here, so a subclass overrides
	 * whichever form its callers use.
	 */
	public void refreshFragment(String params){}
	
	public String getFragmentTitle(){

		Log.d("title", "getTitle."+ mTitle);
		
		return mTitle;
	}
	public void setFragmentTitle(String title){
		mTitle = title;
		Log.d("title", "setTitle."+ mTitle);
	}
	
	
	/**
	 * Passes getActivity() as the context, so call this only while the fragment is attached;
	 * before attach or after detach, getActivity() returns null.
	 */
	public void trackEvent(String category, String eventLocation, String actionRecord){
		GoogleAnalyticsManager.sendEventToAnalytics(getActivity(),category, eventLocation, actionRecord);
	}
	
	public boolean searchImplemented(){
		return false;
	}
	
	public String getSearchDeeplink(String searchTerm){
		return "";
	}
	
	
	public boolean canShareContent(){		
		return false;		
	}
	
	public String getShareURL(){		
		return "";		
	}
	
	public String getShareImageURL() {
		return "";
	}
	
	public String getShareCaption() {
		return "";
	}
	
	protected void makeMyScrollSmart(View scroll){
	}
	
		
		private void requestDisallowParentInterceptTouchEvent(View v, Boolean t){
			requestDisallowParentInterceptTouchEvent(v,t, 0);
		}
		
	    /**
	     * Climbs from v through each ancestor that is a View. For every ScrollView parent it sets
	     * whether that parent may intercept touch events, except when the current child's id
	     * equals ExceptionViewId. The two-argument overload passes 0 as that id.
	     */
	    private void requestDisallowParentInterceptTouchEvent(View v, Boolean disallow, int ExceptionViewId) {
	        while(v.getParent() != null && v.getParent() instanceof View) {
	            if(v.getParent() instanceof ScrollView && v.getId() != ExceptionViewId) {
	                ((ScrollView) v.getParent()).requestDisallowInterceptTouchEvent(disallow);
	            }
	            v = (View) v.getParent();
	        }
	    }
}
