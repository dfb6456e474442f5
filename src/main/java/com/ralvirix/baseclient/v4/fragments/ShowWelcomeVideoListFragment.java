/*
 * Shows a grid of welcome videos built from a cached media list. On view creation it saves the
 * embedded mediaIDs list through Utilities. findAndInitViews then reads the string stored under
 * "webisodios" for the current atcode, or an embedded default when nothing is stored. parseJSON
 * keeps the video entries tagged "menu", sorts them by caption in descending order and passes
 * their ids to a WellcomeGridAdapter. getDataFromApi writes a server response to that same key, so
 * later calls to findAndInitViews and refreshFragment show it; a per-atcode flag controls an offer
 * to install an external video player.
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
import android.widget.GridView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.WellcomeGridAdapter;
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

public class ShowWelcomeVideoListFragment extends BaseFragment
{
	View mView;
	/**
	 * JSON array of video media entries, each with an id, caption, data source, splash images,
	 * tags and type; onCreateView saves it with Utilities.saveMediasFromJSON each time the view is
	 * created, while the grid is built from the list read in findAndInitViews.
	 */
	String mediaIDs = "[{\"_id\":\"52e01ebeafe09f6809000c2f\",\"caption\":\"0001 Bienvenida Alba\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/0afc137a473dc76cd2668fafa137d051b77db7c3.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/0afc137a473dc76cd2668fafa137d051b77db7c3.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/0afc137a473dc76cd2668fafa137d051b77db7c3.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590982949,\"type\":\"video\"},{\"_id\":\"52e01ee3afe09f6809000c35\",\"caption\":\"0002 Bienvenida Berta\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/44aea596f6611dd8b17b05d40f628012383cae40.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/44aea596f6611dd8b17b05d40f628012383cae40.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/44aea596f6611dd8b17b05d40f628012383cae40.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590980421,\"type\":\"video\"},{\"_id\":\"52e01f2fafe09f6809000c39\",\"caption\":\"0003 Bienvenida Celia\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/1b92f836ddc00cfa532a563f0cdd4451bfb8810a.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/1b92f836ddc00cfa532a563f0cdd4451bfb8810a.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/1b92f836ddc00cfa532a563f0cdd4451bfb8810a.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590988662,\"type\":\"video\"}, {\"_id\":\"52e024d6afe09f6809000c6f\",\"caption\":\"0004 Bienvenida Dario\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/7c7035176e75bdd4d95f26a410ca35baf58548cf.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/7c7035176e75bdd4d95f26a410ca35baf58548cf.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/7c7035176e75bdd4d95f26a410ca35baf58548cf.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590986407,\"type\":\"video\"}, {\"_id\":\"52e024eaafe09f6809000c71\",\"caption\":\"0005 Bienvenida Emilio\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/ed0d2cefa5f2a56dc344176f399009aa0f3bbfcc.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/ed0d2cefa5f2a56dc344176f399009aa0f3bbfcc.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/ed0d2cefa5f2a56dc344176f399009aa0f3bbfcc.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590990655,\"type\":\"video\"}, {\"_id\":\"52e02505afe09f6809000c75\",\"caption\":\"0006 Bienvenida Fabio\",\"data\":{\"format\":\"url\",\"src\":\"http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4\"},\"splash\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/3175412aeba5e0b02ce548e69dd58059d3b300a9.medium.png\",\"small\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/3175412aeba5e0b02ce548e69dd58059d3b300a9.small.png\"},\"medium\":{\"format\":\"url\",\"src\":\"http://static.media.example/media/3175412aeba5e0b02ce548e69dd58059d3b300a9.medium.png\"}},\"tags\":[\"bienvenida\"],\"timestamp\":1390590995063,\"type\":\"video\"}]";

	public String getFragmentTag()
	{
		return "fragmentWelcomeVideoList";
	}

	@Override
	public String getFragmentPageName()
	{
		return "videoPage";
	}

	/**
	 * Offers an external video player through a three-button dialog: "Instalar" opens the store
	 * listing for that package, "Cancelar" only closes the dialog so the offer returns on the next
	 * onCreateView, and "No mostrar más" stores true under "dontShowPlayerDialog" for the current
	 * atcode, the flag onCreateView checks before calling this.
	 */
	protected void installMxPlayerDialog()
	{

		new AlertDialog.Builder(getActivity())
		.setTitle("Reproducción de video óptima")
		.setMessage("Si tiene problemas con la reproducción de los videos instale el siguiente reproductor.")
		.setPositiveButton("Instalar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Install
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A "market:" URI is resolved by the device's app store; if no app can handle it,
				// startActivity throws ActivityNotFoundException.
				intent.setData(Uri
						.parse("market://details?id=com.mxtech.videoplayer.ad"));
				startActivity(intent);

			}
		})
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing
			}
		})
		.setNeutralButton("No mostrar más", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Utilities.saveBooleanToSharedPrefs(
						ShowWelcomeVideoListFragment.this.getActivity(),
						AtcodeManager.currentAtcode, "dontShowPlayerDialog",
						true);

			}
		}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Any exception during inflation, media saving, parsing or the player check swaps in the
		// error layout, so the fragment still returns a view.
		try
		{
			mView = inflater.inflate(R.layout.fragment_show_wellcome_grid,
					container, false);

			// from hardcoded data
			Utilities.saveMediasFromJSON(this.getActivity(), mediaIDs);
			// mView must already be assigned here, because parseJSON ends in startListView, which
			// looks up the grid inside mView.
			findAndInitViews(mView);

			// Offer MX Player on non 4.x releases when it is not installed
			// and the dialog was not dismissed for good
			if (!Build.VERSION.RELEASE.startsWith("4.")
					&& !Utilities.isPackageExists(getActivity(),
							"com.mxtech.videoplayer.ad")
					&& !Utilities.isPackageExists(getActivity(),
							"com.mxtech.videoplayer.pro")
					&& !Utilities.loadBooleanFromSharedPrefs(getActivity(),
							AtcodeManager.currentAtcode,
							"dontShowPlayerDialog", false))
			{
				// For example, release "5.0" can reach this call but "4.4.2" cannot; the opt-out
				// flag reads as false until the dialog's neutral button has saved it.
				installMxPlayerDialog();
			}

		}
		catch (Exception e)
		{
			// With this layout in mView, later grid lookups in startListView find no
			// peopleGridView, so refreshes only log.
			mView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowWelcomeVideoListFragment", e);
		}
		return mView;
	}

	/**
	 * Requests the current atcode's video media tagged "bienvenida" asynchronously; on success the
	 * raw body replaces the "webisodios" string that findAndInitViews reads and is parsed at once,
	 * a null body is ignored, and a failure is only logged, leaving the stored string unchanged.
	 */
	private void getDataFromApi()
	{
		Log.d("videos", "getDataFromApi");
		ApiCalls.get("atcode/" + AtcodeManager.currentAtcode
				+ "/medias?type=video&tags=bienvenida", null,
				new AsyncHttpClientIamat.AsyncHttpResponseHandler()
				{

					@Override
					public void onFailure(String content, Throwable error)
					{
						Log.d("videos", "falla=" + error.toString());
					}

					@Override
					public void onSuccess(String content)
					{
						Log.d("videos", "video ok=" + content);
						if (content != null)
						{
							Utilities.saveStringToSharedPrefs(
									ShowWelcomeVideoListFragment.this
											.getActivity(),
									AtcodeManager.currentAtcode, "webisodios",
									content);
							parseJSON(content);

						}

					}
				});

	}

	/**
	 * Keeps each entry whose type equals "video" and that has a tag equal to "menu", both ignoring
	 * case; an entry that lists "menu" twice is added twice. Input that isn't a JSON array, or an
	 * entry missing "type", "tags", "_id" or "caption", throws JSONException, which abandons the
	 * whole list so the grid keeps its previous adapter. An empty result still builds an adapter
	 * with no ids.
	 */
	private void parseJSON(String dataToParse)
	{
		ArrayList<Captions> captionList = new ArrayList<Captions>();

		try
		{
			JSONArray mediaJSON = new JSONArray(dataToParse);//JSONArray

			Log.d("testeo", "data to parse" + mediaJSON);

			for (int i = 0; i < mediaJSON.length(); i++)
			{
				JSONObject obj = mediaJSON.getJSONObject(i);

				if (obj.getString("type").equalsIgnoreCase("video"))
				{
					JSONArray tags = obj.getJSONArray("tags");

					for (int j = 0; j < tags.length(); j++)
					{
						if (tags.getString(j).equalsIgnoreCase("menu"))
						{
							//es video de menu
							String id = obj.getString("_id");
							String caption = obj.getString("caption");


							Captions capt = new Captions();
							capt.id = id;
							capt.caption = caption;

							captionList.add(capt);
						};

					}
				}
			}
			//sort
			Collections.sort(captionList, new CaptionsComparator());

			// Ids keep the sorted order, e.g. captions "0001 …" and "0002 …" yield the id of "0002
			// …" first.
			ArrayList<String> idsList = new ArrayList<String>();
			for (Captions cap: captionList)
				idsList.add(cap.id);

			startListView (idsList);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing unless the fragment is attached, because the adapter needs the Activity as its
	 * context; each call replaces the grid's adapter with a new one.
	 */
	private void startListView(ArrayList<String> arrayList)
	{
		Log.d("videos", "startlist");
		if (isAdded())
		{
			GridView lv = (GridView) mView.findViewById(R.id.peopleGridView);
			// lv is null when the layout in mView has no view with this id.
			if (lv == null)
			{
				Log.d("videos", "lv es null");
			}
			else
			{
				WellcomeGridAdapter adapter = new WellcomeGridAdapter(getActivity(), arrayList);
				lv.setAdapter(adapter);
			}
		}
	}
	/**
	 * Prefers the list stored under "webisodios" for the current atcode; when nothing is stored it
	 * falls back to an embedded list in which every entry is tagged "menu", so a first launch
	 * still fills the grid.
	 */
	private void findAndInitViews(View v)
	{

		String savedData = Utilities.loadStringFromSharedPrefs(this.getActivity(), AtcodeManager.currentAtcode, "webisodios");
		if (savedData == null)
			savedData = "[{\"_id\":\"52e01ebeafe09f6809000c2f\",\"caption\":\"0001 Bienvenida Alba\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"},{\"_id\":\"52e01ee3afe09f6809000c35\",\"caption\":\"0002 Bienvenida Berta\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"},{\"_id\":\"52e01f2fafe09f6809000c39\",\"caption\":\"0003 Bienvenida Celia\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"},{\"_id\":\"52e024d6afe09f6809000c6f\",\"caption\":\"0004 Bienvenida Dario\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"},{\"_id\":\"52e024eaafe09f6809000c71\",\"caption\":\"0005 Bienvenida Emilio\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"},{\"_id\":\"52e02505afe09f6809000c75\",\"caption\":\"0006 Bienvenida Fabio\",\"tags\":[\"bienvenida\",\"menu\"],\"type\":\"video\"}]";
		parseJSON(savedData);


	}

	/**
	 * Rebuilds the grid from the stored list before the base refresh, so a response saved by
	 * getDataFromApi after creation appears.
	 */
	@Override
	public void refreshFragment()
	{


		findAndInitViews(mView);
		super.refreshFragment();
	}

	/**
	 * Pairs a media id with its caption so that ids can be ordered by caption.
	 */
	class Captions
	{
		String id;
		String caption;
	}

	/**
	 * Orders captions in reverse lexicographic order, e.g. "0006 …" sorts before "0001 …".
	 */
	class CaptionsComparator implements Comparator<Captions>
	{

		@Override
		public int compare(Captions first, Captions second)
		{
			String firstValue = first.caption;
			String secondValue = second.caption;
			return secondValue.compareTo(firstValue);
		}

	}

}
