/*
 * Map fragment that, after the base class builds the map view, notifies the parent fragment given
 * at construction if that parent implements OnMapReadyListener. The parent is held in a static
 * field, so all instances share it and the most recent construction with a parent wins. The
 * no-argument constructor leaves any previously stored parent in place.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
	
	static Fragment mParentFragment; 
	
	public interface OnMapReadyListener {
		public void onMapReady();
	}
	
	public CustomMapFragment(){
	}
	
	public CustomMapFragment(Fragment parentFragment){
		mParentFragment = parentFragment;
	}
	
	public static CustomMapFragment newInstance(Fragment parentFragment){
		CustomMapFragment theFragment = new CustomMapFragment(parentFragment);
	    return theFragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(null != mParentFragment && mParentFragment instanceof OnMapReadyListener){
			((OnMapReadyListener) mParentFragment).onMapReady();
		}
		return v;
	}
}
