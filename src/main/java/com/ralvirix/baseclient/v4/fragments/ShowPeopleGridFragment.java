/*
 * Shows people from the "people" array returned by AtcodeManager.getAtcodeInfo as an image grid,
 * with one tab label per category. findAndInitViews puts each element that has a "category" into a
 * per-category JSONArray in mCategoriesHashMap and adds a label for each category the first time
 * it appears. The grid first shows the first category found. Tapping a label rebuilds the adapter
 * from that category's array. onCreateView and refreshFragment both go through findAndInitViews,
 * and onCreateView returns an error layout if inflating or setup throws.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.PeopleImageGridAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPeopleGridFragment extends BaseFragment{
	
	protected GridView mPeopleGridView;
	public PeopleImageGridAdapter mImageGridAdapter;
	protected String mPregunta;
	protected String mRespuesta;
	/**
	 * Not cleared between calls: a category seen again gets a fresh array on its first sight,
	 * while categories that have disappeared keep their old entry.
	 */
	protected HashMap<String, JSONArray> mCategoriesHashMap= new HashMap<String, JSONArray>();
	private View mView;
	
	public ShowPeopleGridFragment() {
	}

	public ShowPeopleGridFragment(ActionBar mActionBar) {
	}
	
	/**
	 * Stores args in the arguments Bundle under the "args" key, which Fragment keeps when it
	 * re-creates itself.
	 */
	public static ShowPeopleGridFragment newInstance(String args, ActionBar mActionBar) {
		ShowPeopleGridFragment f = new ShowPeopleGridFragment(mActionBar);
		Bundle args_bundle = new Bundle();
		args_bundle.putString("args", args);
		f.setArguments(args_bundle);
		return f;
	}

	public String getFragmentTag() {
		return "fragmentPeopleGrid";
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
				
		
		try{
			mView = inflater.inflate(R.layout.fragment_show_people_grid, container, false);
			findAndInitViews(mView);
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPeopleGridFragment", e);
		}

		return mView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View view) {
			
		// The labels go into this layout, which replaces the labels of an earlier call above the
		// grid, so the click handlers only see the labels built in this call.
		final LinearLayout categoriesLLO=new LinearLayout(getActivity());
		ViewGroup categoriesHolder = (ViewGroup) view.findViewById(R.id.peopleCategories);
		// Clearing the holder first keeps a refresh from stacking a second row of labels under the
		// first.
		categoriesHolder.removeAllViews();
		categoriesHolder.addView(categoriesLLO);
		//armar un HasMap con todas las categorias.
		try {
			// The grid reads its data from the AtcodeManager info object, not from the fragment
			// arguments.
			JSONObject argsJSON= AtcodeManager.getAtcodeInfo(getActivity());
			if(argsJSON.has("people")){
			    JSONArray peopleArr= argsJSON.getJSONArray("people");
				ArrayList<String>  categories = new ArrayList<String>();
				// Example: people [{category:"A"},{category:""},{category:"A"}] gives labels "A"
				// (black) and "Speakers" (gray), with A mapped to two elements and Speakers to
				// one. Elements without a "category" key are skipped.
				for (int p=0; p<peopleArr.length(); p++){
					JSONObject element= peopleArr.getJSONObject(p);
					if (element.has("category")){
					    String category=element.getString("category");
					    // An empty category is grouped under "Speakers", so it still gets a label.
					    if (category.equals(""))
					    	category="Speakers";
					    //armar un array de categorias
						if (!categories.contains(category)){
							Log.d("category", category + " added");
							categories.add(category);
							JSONArray JACategory= new JSONArray();
							JACategory.put(element);
							mCategoriesHashMap.put(category, JACategory);
							
							//la lista de categorias tiene 1 elemento entonces es la primera vez
							final TextView tv= new TextView(getActivity());
							tv.setText(category);
							tv.setTextColor(Color.GRAY);
							// Only the first category's label starts black, matching the adapter
							// built from categories.get(0) after the loop. If no element has a
							// category, that get throws IndexOutOfBoundsException, which this
							// method does not catch.
							if (categories.size()==1)
								tv.setTextColor(Color.BLACK);
							
							tv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									//dejo todas las categorias grises
									for (int k=0; k<categoriesLLO.getChildCount(); k++){
										((TextView) categoriesLLO.getChildAt(k)).setTextColor(Color.GRAY);
									}
									// tv is the label this listener was made for, so its own label
									// is the only one left black.
									tv.setTextColor(Color.BLACK);
									String text=((TextView) v).getText().toString();
									Log.d("category", text+" pressed = "+mCategoriesHashMap.get(text).length());
									// Each tap builds a new adapter from the category array's JSON
									// text rather than filtering the current one.
									mImageGridAdapter=new PeopleImageGridAdapter((MainActivity)getActivity(), mCategoriesHashMap.get(text).toString());
									mPeopleGridView.setAdapter(mImageGridAdapter);
									
								}
							});
							// The 20dp horizontal padding is converted to pixels for the current
							// screen density.
							int padding=(int) Utilities.convertDpToPixel(20f, getActivity());
							tv.setPadding(padding, 0, padding, 0);
							categoriesLLO.addView(tv);
							
						} else {
							//si ya esta esa categoria, agrego el elemento a la categoria
							mCategoriesHashMap.get(category).put(element);
						}
					}
				}
				//ya tengo el hashmap con las categorias y su asociacion a un jsonarray
				mImageGridAdapter = new PeopleImageGridAdapter((MainActivity)getActivity(), mCategoriesHashMap.get(categories.get(0)).toString());

			} else {
				// Without a "people" key the adapter is cleared, so the grid is hidden below.
				// After a JSONException it keeps whatever value it held before.
				mImageGridAdapter = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mPeopleGridView = (GridView)view.findViewById(R.id.peopleGridView); 

		if (mImageGridAdapter!= null){
			mPeopleGridView.setAdapter(mImageGridAdapter);
		} else {
				mPeopleGridView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Rebuilds labels and adapter from the current info before the base refresh runs.
	 */
	@Override
	public void refreshFragment(){
		findAndInitViews(mView);
		super.refreshFragment();
	}
	
	@Override
	public boolean searchImplemented() {
		return true;
	}
}
