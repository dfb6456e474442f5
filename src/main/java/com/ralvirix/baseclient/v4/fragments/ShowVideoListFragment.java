/*
 * Lists the videos tagged "menu" for the current atcode, ordered by caption in descending order.
 * Setup first parses the cached JSON in shared preferences so a list can show at once, then asks
 * the API; a successful response is cached and parsed again, replacing the adapter. On creation it
 * may offer to install a video player package, unless the user opted out for this atcode.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.WebisodioListViewAdapter;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ShowVideoListFragment extends BaseFragment {

	View mView;

	public String getFragmentTag() {
		return "fragmentVideoList";
	}

	@Override
	public String getFragmentPageName() {
		return "videoPage";
	}

	protected void installMxPlayerDialog() {
		// The positive button opens the store listing, the negative one does nothing, and the
		// neutral one stores the per-atcode opt-out flag that onCreateView checks.
		new AlertDialog.Builder(getActivity()).setTitle("Reproducción de video óptima").setMessage("Si tiene problemas con la reproducción de los videos instale el siguiente reproductor.").setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
				startActivity(intent);
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setNeutralButton("No mostrar más", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utilities.saveBooleanToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "dontShowPlayerDialog", true);

			}
		}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {

			mView = inflater.inflate(R.layout.fragment_show_videoslist, container, false);
			findAndInitViews(mView);
			// The dialog needs a release not starting with "4.", neither player package installed,
			// and no opt-out: release "5.1" with no player and flag false shows it, while "4.4.2"
			// never does.
			if ((!Build.VERSION.RELEASE.startsWith("4.") && !Utilities.isPackageExists(getActivity(), "com.mxtech.videoplayer.ad") && !Utilities.isPackageExists(getActivity(), "com.mxtech.videoplayer.pro"))
					&& (!Utilities.loadBooleanFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "dontShowPlayerDialog", false))) {
				installMxPlayerDialog();
			}
			return mView;
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowVideoListFragment", e);
			return mView;
		}
	}

	/** Get json from api, that contains list of webisodios **/
	private void getDataFromApi() {
		// A failure is only logged, so any list built from the cache stays in place.
		ApiCalls.get("atcode/" + AtcodeManager.currentAtcode + "/medias?type=video", null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			@Override
			public void onFailure(String content, Throwable error) {
				Log.d("testeo", "falla=" + error.toString());
			}

			@Override
			public void onSuccess(String content) {

				if (content != null) {
					// Cached before parsing, so the next setup shows this response before the API
					// answers.
					Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "webisodios", content);
					// parse json to get all webisodios id's
					parseJSON(content);
				}
			}
		});
	}

	/** Parse JSON */
	private void parseJSON(String dataToParse) {
		ArrayList<Captions> list = new ArrayList<ShowVideoListFragment.Captions>();
		try {
			// A missing "type", "tags", "_id" or "caption" throws, which aborts the whole parse
			// and leaves the list as it was.
			JSONArray mediaJSON = new JSONArray(dataToParse);
			Log.d("testeo", "data to parse" + mediaJSON);
			for (int i = 0; i < mediaJSON.length(); i++) {
				JSONObject obj = mediaJSON.getJSONObject(i);
				// Objects of any other type are skipped even though the query already asks for
				// videos.
				if (obj.getString("type").equalsIgnoreCase("video")) {
					JSONArray tags = obj.getJSONArray("tags");
					for (int j = 0; j < tags.length(); j++) {
						// Each matching tag adds an entry, so a video tagged "menu" twice is
						// listed twice.
						if (tags.getString(j).equalsIgnoreCase("menu")) {
							String _id = obj.getString("_id");
							String caption = obj.getString("caption");

							// create an Object and set its caption and id.
							Captions cap = new Captions();
							cap.id = _id;
							cap.caption = caption;

							// put the element to the arraylist
							list.add(cap);
						}
					}
				}
			}

			// sort the arrayList using our comparator
			Collections.sort(list, new CaptionsComparator());

			// create an arrayList to send to the adapter
			ArrayList<String> idsList = new ArrayList<String>();
			for (Captions el : list) {
				idsList.add(el.id);
			}

			// Only the ids reach the adapter, in caption order.
			startListView(idsList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * set an adapter with the given ids on the webisodios list
	 * **/
	private void startListView(ArrayList<String> arrayList) {
		// Guards against a response arriving after the fragment was removed; the list is looked up
		// through the activity rather than mView.
		if (isAdded()) {
			ListView lv = (ListView) getActivity().findViewById(R.id.webisodios_listview);
			if (lv != null) {
				WebisodioListViewAdapter adapter = new WebisodioListViewAdapter(getActivity(), arrayList);
				lv.setAdapter(adapter);
			}
		}

	}

	/**
	 * first i try to load data from sharedPreferences, if there is data parse
	 * it. and then after get json from api
	 **/
	private void findAndInitViews(View v) {
		// first get webisodios from sharedPrefs

		String webisodios = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "webisodios");
		// Null means nothing was cached yet for this atcode, so only the API result can fill the
		// list.
		if (webisodios != null) {
			parseJSON(webisodios);
		}
		// Always runs, so with a cache present the adapter is set twice.
		getDataFromApi();
	}

	/** Comparator to sort the captions **/
	class CaptionsComparator implements Comparator<Captions> {
		@Override
		public int compare(Captions caption1, Captions caption2) {
			// Plain case-sensitive String.compareTo with the arguments swapped gives descending
			// order: "Episodio 2" sorts before "Episodio 10" because '2' is greater than '1'.
			String str1 = caption1.caption;
			String str2 = caption2.caption;
			// descending order
			return str2.compareTo(str1);
		}
	}

	/** Class to get id and caption from json */
	class Captions {
		String caption;
		String id;
	}

	@Override
	public void refreshFragment() {
		// Parses the cache and calls the API again, replacing the list adapter each time.
		findAndInitViews(mView);
		super.refreshFragment();
	}

}
