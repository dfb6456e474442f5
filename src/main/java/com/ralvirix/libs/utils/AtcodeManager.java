/*
 * Keeps the state of one event code ("atcode") in static fields that every caller shares: its raw
 * and parsed info, style colours, agenda, map point, poll answers and a media cache. Info is read
 * from shared preferences or, failing that, from the server through ApiCalls. getAndParseAtcode
 * and updateAtcodeFromServer then pass it to processAtcodeInfo, which builds the agenda at once
 * and loads styles and coordinates on a background thread. Media JSON is looked up in memory, then
 * in shared preferences, then on the server, and each fetched item is written back to both caches.
 * currentAtcode forms server paths and the namespace of stored keys, so it has to hold the right
 * code before media or settings calls.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.ralvirix.libs.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtcodeManager {

	/**
	 * In-memory cache from media id to that media's JSON string. getMediaJsonFromCache promotes
	 * stored entries into it, server fetches add every item they receive, and processMedia evicts
	 * entries whose timestamp changed.
	 */
	public static HashMap<String,String> medias = new HashMap<String,String>();

	/**
	 * Holds the same ten codes that createAtcodeHashMap maps to asset files, so a code added to
	 * one should be added to the other.
	 */
	public static String [] atcodeList={"lideres", "patagonik10a","aliados2013", "espn" , "tv" , "endeavor15a" , "movilforum", "teatrocolon", "wobi" , "lanave2014"};
	
	// atcode -> preload file in assets
	public static HashMap<String,String> atcodePreloadHash=createAtcodeHashMap();
	
	/*
	 * Atcode
	 */
	public static String currentEvent;
	/**
	 * Namespace for every shared-preference key read or written here, and the code placed in media
	 * and settings URLs. It starts as "UNDEFINED" until a preload, a cache load or a server load
	 * assigns a real code.
	 */
	public static String currentAtcode="UNDEFINED";
	/**
	 * These colour defaults hold until loadStyles overwrites them from an atcode's "style" object.
	 */
	public static String headerColor = "#000000";
	public static String menuColor = "#000000";
	public static String headerFontColor = "#FFFFFF";
	public static String menuFontColor = "#FFFFFF";
	public static String bodyTextColor = "#000000";
	public static String altTextColor = "#3F3F3F";
	public static Typeface fontFace = Typeface.DEFAULT;
	public static String backgroundColor="#FFFFFF";
	public static Bitmap logo= null;
	public static String textFont;
	public static String background="";
	public static String headerBackground="";
	/**
	 * Maps a poll id to the index of the chosen option. It stays null until the first answer is
	 * recorded.
	 */
	public static JSONObject pollAnsweredList=null;
	public static String widgets;
	/**
	 * Raw JSON text of the current atcode info, which is also what is stored under the
	 * "atcodeinfo" key.
	 */
	private static String mAtcodeInfo;
	/**
	 * Parsed form of mAtcodeInfo, built lazily by getAtcodeInfo. It is set back to null whenever
	 * loadAtcodeFromCache swaps in another code's text, which forces a reparse.
	 */
	private static JSONObject mAtcodeInfoJson;
	/*
	 * People
	 */
	public static HashMap<String, JSONArray> peopleByCategory = new HashMap<String, JSONArray>();
	public static String jsonfilename;
	
	public static JSONClasses.Atcode mAtcodeObj;

	/**
	 * Stays null until processCoordinates runs on the background thread that processAtcodeInfo
	 * starts.
	 */
	static LatLng mAtcodePoint;
	
	/**
	 * Runs once during static initialisation to fill atcodePreloadHash with code-to-asset-file
	 * pairs.
	 */
	private static HashMap<String, String> createAtcodeHashMap() {
		HashMap<String, String> atcodePreloadHash =new HashMap<String,String>();
		atcodePreloadHash.put("lideres", "preload_lideres.json");
		atcodePreloadHash.put("patagonik10a","preload_patagonik.json");
		atcodePreloadHash.put("aliados2013","preload_aliados.json");
		atcodePreloadHash.put("espn","preload_espn.json");
		atcodePreloadHash.put("tv","preload_tv.json");
		atcodePreloadHash.put("endeavor15a","preload_endeavor.json");
		atcodePreloadHash.put("movilforum","preload_movilforum.json");
		atcodePreloadHash.put("teatrocolon","preload_teatrocolon.json");
		atcodePreloadHash.put("wobi","preload_wobi.json");
		atcodePreloadHash.put("lanave2014","preload_lanave.json");
		return atcodePreloadHash;
	}
	
	/**
	 * A second answer for the same pollID replaces the earlier one, because JSONObject.put
	 * overwrites existing keys.
	 */
	public static void addPollAnswerToList(String pollID,int selected){
		if (pollAnsweredList==null)
			pollAnsweredList=new JSONObject();
		try {
			pollAnsweredList.put(pollID, selected);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -2 when no answer was recorded, when the list does not exist yet, or when the stored
	 * value is not an int. After addPollAnswerToList("p1", 3), a call for "p1" returns 3 and a
	 * call for "p2" returns -2.
	 */
	public static int checkIfPollAlreadyAnswered(String pollID){
		int value =-2;
		if(pollAnsweredList!=null){
			if(pollAnsweredList.has(pollID)){
				try {
				 value =pollAnsweredList.getInt(pollID);
				 } catch (JSONException ex)
				 {
					 Log.e("AtcodeManager", "checkIfPollAlreadyAnswered", ex);
				 }
			}
		}
		return value ;
	}
	
	/**
	 * optString yields "" for a missing key, which fails the "#" test, so both missing and
	 * unprefixed values fall back. For example, "ff0000" becomes the default, while "#ff0000" is
	 * kept.
	 */
	private static String getColor(JSONObject style, String key, String defaultValue) {
		String ret = style.optString(key);
		if (ret==null || ! ret.startsWith("#"))
			ret=defaultValue;
		return ret;
	}
	
	
	/**
	 * currentEvent becomes "" when the key is absent. The seven colours are reset only when
	 * "style" exists, and textFont, headerBackground and background keep their previous values
	 * when their keys are missing.
	 */
	private static void loadStyles(JSONObject fullatcode) {
		currentEvent = fullatcode.optString("current_event");
		if (fullatcode.has("style")) {
			JSONObject style = fullatcode.optJSONObject("style");
			headerColor = getColor(style,"header_color", "#000000");
			menuColor = getColor(style,"menu_color",     "#000000");
			headerFontColor = getColor(style,"header_font",  "#ffffff");
			menuFontColor = getColor(style,"menu_font",    "#ffffff");
			bodyTextColor = getColor(style, "body_text_color", "#000000");
			altTextColor = getColor(style, "alt_text_color", "#3f3f3f");
			backgroundColor = getColor(style, "background_color", "#ffffff");
			if(style.has("text_font")){
				textFont = style.optString("text_font");
			}
			if(style.has("header_background")){
				headerBackground = style.optString("header_background");
			}

			if(style.has("background")){
				background = style.optString("background");
			}
		}
		if (fullatcode.has("logo")) {
		}

	}
	
	
    /**
     * Reads the asset in 1024-byte chunks and turns each chunk into text with the platform default
     * charset. If an IOException occurs after opening, whatever was appended so far is returned.
     */
    public static String fileToString2(Context context, String filename)
    {
    	InputStream fis = null;
    	StringBuffer fileContent = null;
    	//loads de file as Bytes
    	try{
    		fis = context.getAssets().open(filename);
    		fileContent = new StringBuffer("");
    		byte[] buffer = new byte[1024];
    		int read;
    		//fis.read(buffer) returns -1 when there's no more file to read
    		while ((read = fis.read(buffer)) != -1) {
    			fileContent.append(new String(buffer, 0, read));
    		}
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
    	}
    	return fileContent.toString();
	}
	
	/**
	 * Decodes the asset as UTF-8 through a reader, taking up to 120*1024 = 122880 chars per read.
	 * preloadAtcodeFromAssets uses this reader.
	 */
	public static String fileToString3(Context context, String filename)
	{
		BufferedReader fis = null;
    	StringBuffer fileContent = null;
    	try{
    		fis = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
    		fileContent = new StringBuffer("");
    		char[] buffer = new char[120*1024];
    		int read;
    		//fis.read(buffer) returns -1 when there's no more file to read
    		while ((read = fis.read(buffer)) != -1) {
    			fileContent.append(new String(buffer, 0, read));
    		}
    	}
    	catch (IOException ioe)
    	{

    		Log.d("error",ioe.toString());
    	}
    	return fileContent.toString();
	}
	
	/**
	 * readLine strips line terminators, so lines are joined without newlines. That still parses as
	 * JSON, because whitespace between tokens is not significant. An IOException returns whatever
	 * text was collected, or "" if the open failed.
	 */
	public static String fileToString(Context context, String filename)
	{
		
		
	    StringBuilder fullString = new StringBuilder();
	    String line = null;
	    try {
	        BufferedReader reader = new BufferedReader(
	                                    new InputStreamReader(context.getAssets().open(
	                                        filename), "UTF-8"));
	        while ((line = reader.readLine()) != null) {
	             fullString.append(line);
	        }
	        reader.close();
	    } catch (IOException e) {
	    	Log.d("error",e.toString());
	    }
	    return fullString.toString();
	}
	
	/**
	 * Loads a bundled atcode file and stores its code, info and preloaded media in shared
	 * preferences. This lets later cache reads succeed without the network.
	 */
	public static void preloadAtcodeFromAssets(Context context, String atcode) {
			
			String filename =atcodePreloadHash.get(atcode);
			String fullString = fileToString3(context,filename);
			try {
				JSONObject res=new JSONObject(fullString);
				// currentAtcode comes from the file's own "atcode" field, not from the argument.
				currentAtcode=res.getString("atcode");
				
				// A mismatch is only logged, and the file's code stays current.
				if(!currentAtcode.equals(atcode)){
					Log.d("error","atcode not equal. Problem in preloadAtcodeFromAssets");
					}
				Utilities.saveStringToSharedPrefs(context,currentAtcode, "atcode",currentAtcode);
				
				//Save atcode info
				mAtcodeInfo=res.getJSONObject("atcodeinfo").toString();
				// mAtcodeInfo is replaced here, but mAtcodeInfoJson is left as it was.
				Utilities.saveStringToSharedPrefs(context,currentAtcode, "atcodeinfo",mAtcodeInfo);

				//save media
				Utilities.saveMediasToShared(context,currentAtcode, res.getJSONArray("preloaded_media").toString(), medias);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	

	/**
	 * Receives one media object's JSON text, or a JSON array text when comma-joined ids were
	 * fetched in one request.
	 */
	public interface MediaCallback {
		public abstract void onFinishRequest(String imgURL);
	}

	public interface BitmapCallback {
		public abstract void onFinishRequest(Bitmap bitmap);
	}

	/**
	 * onFinishRequest receives the atcode info JSON text, and onFailureRequest a message
	 * describing the failure.
	 */
	public interface StringCallback {
		public abstract void onFinishRequest(String status);
		public abstract void onFailureRequest(String status);
	}

	/**
	 * Resolves the media JSON, reads data.src and either decodes inline base64 into the view or
	 * hands a URL to the image loader. JSON errors are only logged, and the view is left
	 * unchanged.
	 */
	public static void getBitmapFromID(final Context context, String mediaIDreq,final ImageView imView) {
		
		getMedia(context, mediaIDreq, new AtcodeManager.MediaCallback() {

			@Override
			public void onFinishRequest(String mediaID) {
				try{
					JSONObject firstmedia = new JSONObject(mediaID);
					
					JSONObject jsonfirstmedia = firstmedia.getJSONObject("data");
									
					if(jsonfirstmedia.has("src")){
						String id=jsonfirstmedia.getString("src");
					
					int j=-1;
						
					// For a data URI such as "data:image/png;base64,AAAA", "base64" is found at
					// 15. substring(15 + 7) skips "base64," and leaves "AAAA".
					j=id.indexOf("base64");
					String imgSrc=null;
					// The test j>0 needs "base64" to appear after the first character. A src that
					// begins with it is treated as a URL.
					if(j>0){
						imgSrc=id.substring(j+7);
						try {
							byte[] imageByte=Base64.decode(imgSrc.getBytes());
							imView.setImageBitmap(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("base64","is base 64");
						}
					else{
						// Any src containing "http" anywhere counts as absolute. Others get the
						// media_base_url string resource prepended.
						if(! id.contains("http"))
							id = context.getString(R.string.media_base_url) + id;
					//Load and cache. Then execute the listener to mi callback
					
					DisplayImageOptions statusPhotoOption = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(false).cacheOnDisk(true).build();
					// The options built above decode at a power-of-two sample size and cache on
					// disk only, not in memory.
					ImageHelper.getImageLoader(context).displayImage(id, imView, statusPhotoOption );
					}
					}else
						Log.d("errores","no json src in getBitmapFromID");
					}
					catch(JSONException e){
						Log.d("testeo","mediaID="+mediaID);
						Log.d("errores",e.toString());
						e.printStackTrace();
					}
			}

		});
		
	}

	/**
	 * Same resolution as the ImageView overload, but the Bitmap goes to bitmapCallback. The
	 * callback is never called if the JSON is invalid, data.src is missing or base64 decoding
	 * throws.
	 */
	public static void getBitmapFromID(final Context context, String mediaIDreq,String size,final BitmapCallback bitmapCallback) {
		
		getMedia(context, mediaIDreq, new AtcodeManager.MediaCallback() {

			@Override
			public void onFinishRequest(String mediaID) {
				try{
					JSONObject firstmedia = new JSONObject(mediaID);
					
					JSONObject jsonfirstmedia = firstmedia.getJSONObject("data");
									
					if(jsonfirstmedia.has("src")){
						String id=jsonfirstmedia.getString("src");
					
					int j=-1;
						
					j=id.indexOf("base64");
					String imgSrc=null;
					if(j>0){
						imgSrc=id.substring(j+7);
						try {
							byte[] imageByte=Base64.decode(imgSrc.getBytes());
							bitmapCallback.onFinishRequest(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("base64","is base 64");
						}
					else{
						if(! id.contains("http"))
							id = context.getString(R.string.media_base_url) + id;
					//Load and cache. Then execute the listener to mi callback
						
						Log.d("getBitmapFromID", "id:"+id);
						
						// Replaces every "medium" in the URL with the requested size. For example,
						// ".../medium/a.jpg" with size "small" becomes ".../small/a.jpg". Inline
						// base64 images ignore size.
						if(size!=null && !size.equals("")){
							id=id.replace("medium", size);
							Log.d("getBitmapFromID", "id after replace:"+id);
						}
						
						// The fetched Bitmap is passed through to the caller's callback unchanged.
						ImageHelper.getImage(context, id, new AtcodeManager.BitmapCallback(){

							@Override
							public void onFinishRequest(Bitmap bitmap) {
								bitmapCallback.onFinishRequest(bitmap);
							}
						});
					}
					}else
						Log.d("errores","no json src in getBitmapFromID");
					}
					catch(JSONException e){
						Log.d("testeo","mediaID="+mediaID);
						Log.d("errores",e.toString());
						e.printStackTrace();
					}
			}

		});
		
	}
	
	
/**
 * Returns "" on a miss, and getMedia and processMedia test for that value. A hit in shared
 * preferences is copied into medias, so later lookups stay in memory.
 */
private static String getMediaJsonFromCache(Context context, String id) {
		
		String ret="";
		
		if(medias.containsKey(id))
			ret=medias.get(id);
		else{	//try to get media from cache shared
			
			// Stored media keys are "media_" + id inside the currentAtcode namespace.
			String mediaSH=Utilities.loadStringFromSharedPrefs(context, currentAtcode, "media_"+id);
			if(mediaSH!=null){
				medias.put(id, mediaSH);
				ret=mediaSH;
			}
		}
		
		return ret;
	}

		/**
		 * On a cache hit the callback runs at once on the caller's thread. On a miss it runs later
		 * from the HTTP handler, and not at all if the request fails.
		 */
		public static void getMedia(final Context context, String id,final MediaCallback mediaCallBack ) {
			
			String mediaJSON=getMediaJsonFromCache(context, id );
			
			if(!mediaJSON.equals(""))
				mediaCallBack.onFinishRequest(mediaJSON);
			else
				getMediaJsonFromServer(context, id, mediaCallBack);
		}
		
		/**
		 * Gets one media, or several for comma-separated ids, from the server and caches each one
		 * @param context
		 * @param id
		 * @param mediaCallBack
		 */

				private static void getMediaJsonFromServer(final Context context,final String id, final MediaCallback mediaCallBack) {
					
					// A response starting with "{" is cached under the requested id. Anything else
					// is parsed as an array and cached per element under its "_id". Either way the
					// callback receives the whole raw response, and it is skipped when the request
					// fails.
					ApiCalls.get("atcode/" + currentAtcode + "/media/" + id,null,
							new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

								@Override
								public void onFailure(String responseBody, Throwable error) {
									Log.d("error","falla="+error.toString());
									
								}

								@Override
								public void onSuccess(String mediaJson) {
									
									if(mediaJson!=null){
										if (mediaJson.startsWith("{")) {
											medias.put(id, mediaJson.toString());
											Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+id, mediaJson);
											mediaCallBack.onFinishRequest(mediaJson);
									
										} else
										{
											try {
												// If parsing fails part way, elements already stored
												// stay cached, but the callback is not called.
												JSONArray arrayMedia = new JSONArray(mediaJson);
												for (int i=0;i<arrayMedia.length();i++) {
													medias.put(arrayMedia.getJSONObject(i).getString("_id"), arrayMedia.getJSONObject(i).toString());
													Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+arrayMedia.getJSONObject(i).getString("_id"), arrayMedia.getJSONObject(i).toString());
												}
												mediaCallBack.onFinishRequest(mediaJson);
											} catch (Exception ex)
											{
												Log.e("getMediaJsonFromServer", "mediaJson " + mediaJson, ex);
											}
										}
									}
								}

							});
				}
		
		/**
		 * Fetches from the given atcode's media path, yet caches the results under the
		 * currentAtcode namespace. Request failures are ignored, so the callback never fires on
		 * failure.
		 */
		public static void getMediaJsonFromServer(final Context context, final String atcode,final String id, final MediaCallback mediaCallBack) {
			
			ApiCalls.get("atcode/" + atcode + "/media/" + id,null,
					new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

						@Override
						public void onFailure(String responseBody, Throwable error) {
							
						}

						@Override
						public void onSuccess(String mediaJson) {
							
							if(mediaJson!=null){
								if (mediaJson.startsWith("{")) {
									medias.put(id, mediaJson.toString());
									Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+id, mediaJson);
									mediaCallBack.onFinishRequest(mediaJson);
							
								} else
								{
									try {
										JSONArray arrayMedia = new JSONArray(mediaJson);
										for (int i=0;i<arrayMedia.length();i++) {
											medias.put(arrayMedia.getJSONObject(i).getString("_id"), arrayMedia.getJSONObject(i).toString());
											Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+arrayMedia.getJSONObject(i).getString("_id"), arrayMedia.getJSONObject(i).toString());
										}
										mediaCallBack.onFinishRequest(mediaJson);
									} catch (Exception ex)
									{
										Log.e("getMediaJsonFromServer", "mediaJson " + mediaJson, ex);
									}
								}
							}
						}

					});
		}
		
		/**
		 * Parses mAtcodeInfo once and reuses the object until loadAtcodeFromCache or
		 * getAtcodeFromServer replaces it. If parsing fails, the failure is logged and null is
		 * returned. The field stays null, so the next call tries again.
		 */
		public static JSONObject getAtcodeInfo(Context context) {
			if (mAtcodeInfoJson==null) {
				// The text is reloaded from shared preferences only when nothing is held in
				// memory.
				if (mAtcodeInfo==null)
					mAtcodeInfo = Utilities.loadStringFromSharedPrefs(context,currentAtcode,"atcodeinfo");
				try {
					mAtcodeInfoJson = new JSONObject(mAtcodeInfo);
				} catch (Exception ex)
				{
					Log.e("AtcodeManager.getAtcodeInfo", "mAtcodeInfo "+mAtcodeInfo, ex);
				}
			}
			return mAtcodeInfoJson;
		}
		
		
		/**
		 * Non-empty cached info goes to the callback synchronously. An empty or missing cache
		 * falls through to a server request.
		 */
		public static void getAtcode(final Context context,final String atcode,final StringCallback stringCallback ) {
			mAtcodeInfo = loadAtcodeFromCache(context, atcode);
			if (mAtcodeInfo!=null && !mAtcodeInfo.equals("")) {
				Log.i("lifecycle","AtcodeInfo From Shared");
				stringCallback.onFinishRequest(mAtcodeInfo);
			}
			else
				getAtcodeFromServer(context, atcode, stringCallback);
		}

		/**
		 * Reloads from shared prefs when nothing is held in memory or a different atcode is asked
		 * for. currentAtcode switches only if that atcode has stored info. Otherwise null is
		 * returned for a different atcode, and the held info is kept.
		 */
		private static String loadAtcodeFromCache(Context context, String atcode) {
			if (mAtcodeInfo==null || mAtcodeInfo.equals("") || !currentAtcode.equals(atcode)) {
				String atcodeInShared=Utilities.loadStringFromSharedPrefs(context, atcode, "atcodeinfo");
				if(atcodeInShared!=null && !atcodeInShared.equals("")){
					currentAtcode=atcode;
					mAtcodeInfo = atcodeInShared;
					mAtcodeInfoJson = null;
				}
			}
			// For example, if code A is held and B is requested with nothing stored for B,
			// currentAtcode stays A and null is returned.
			return currentAtcode.equals(atcode) ? mAtcodeInfo : null;
		}
		
		/**
		 * Delegates the staleness test to the per-code instance that AtcodeMultitone.getInstance
		 * returns.
		 */
		public static boolean atcodeIsOld (Context context, String atcode) {
			return AtcodeMultitone.getInstance(atcode).IsOld(context);
		}
		
		/**
		 * A null or empty status is turned into a failure. Otherwise the info is processed before
		 * the caller's callback, so the agenda is ready then, while styles and location may still
		 * be loading.
		 */
		public static void getAndParseAtcode(final Context context,final String atcode,final StringCallback stringCallback) {
			getAtcode(context, atcode, new StringCallback() {
				@Override
				public void onFinishRequest(String status) {
					if (status==null || status.equals("")) {
						stringCallback.onFailureRequest("Error, response is null");
					} else {
						processAtcodeInfo(context, AtcodeManager.getAtcodeInfo(context));
						stringCallback.onFinishRequest(status);
					}
				}

				@Override
				public void onFailureRequest(String status) {
					stringCallback.onFailureRequest(status);
				}
			});
		}
		
		/**
		 * Always tries the network first. Any failure falls back to getAndParseAtcode, which uses
		 * cached info if present or makes one more server request that reports its own failure.
		 */
		public static void updateAtcodeFromServer(final Context context, final String atcode, final StringCallback stringCallback) {

			Log.i("lifecycle","AtcodeInfo from Network " + atcode );
			// Assigned before the request, so media or settings calls made while it is pending
			// already use this code.
			currentAtcode=atcode;
			getAtcodeFromServer(context, atcode, new StringCallback() {

				@Override
				public void onFinishRequest(String status) {
					// getAtcodeInfo returns the object that getAtcodeFromServer stored just before
					// calling back.
					processAtcodeInfo(context, AtcodeManager.getAtcodeInfo(context));
					stringCallback.onFinishRequest(status);
				}

				@Override
				public void onFailureRequest(String status) {
					Log.e("updateAtcodeFromServer", "failure: "+status);
					getAndParseAtcode(context, atcode, stringCallback);
				}
			});
		}
		
		/**
		 * The response is parsed before any state changes. Empty or invalid JSON reports a failure
		 * and leaves currentAtcode, the held info and the stored copy untouched.
		 */
		private static void getAtcodeFromServer(final Context context,final String atcode,final StringCallback stringCallback) {
			ApiCalls.get("atcode/" + atcode ,null,
					new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String atcodeInfo) {
					Log.i("lifecycle","callback AtcodeInfo from Network");
					Log.d("getAtcodeDataFromServer", "response: " + atcodeInfo);
					if (atcodeInfo==null || atcodeInfo.equals("")) {
						stringCallback.onFailureRequest("Error, atcode response is null or empty");
					} else {
						JSONObject parsedInfo;
						try {
							parsedInfo = new JSONObject(atcodeInfo);
						} catch (JSONException ex) {
							Log.e("AtcodeManager", "getAtcodeFromServer", ex);
							stringCallback.onFailureRequest("Error, atcode response is not valid JSON");
							return;
						}
						currentAtcode = atcode;
						mAtcodeInfo = atcodeInfo;
						// The raw text is stored under this code's namespace, so a later getAtcode
						// can skip the network.
						Utilities.saveStringToSharedPrefs(context, atcode, "atcodeinfo", mAtcodeInfo);
						mAtcodeInfoJson = parsedInfo;
						// The version is checked, read and stored for `atcode`.
						if (MetadataManager.atcodeNewVersion.containsKey(atcode)) {
							Utilities.saveStringToSharedPrefs(context, atcode, "version",
									String.valueOf(MetadataManager.atcodeNewVersion.get(atcode)));
						}
						stringCallback.onFinishRequest(atcodeInfo);
					}
				}

				@Override
				public void onFailure(String responseBody,Throwable error) {
					// The message passed on may be null when the throwable carries none.
					stringCallback.onFailureRequest(error.getMessage());
				}
			});
		}
		
		
		
		/**
		 * Builds the agenda on the calling thread, then starts a thread for styles and
		 * coordinates. Those fields can therefore change after the caller's callback has run.
		 */
		private static void processAtcodeInfo(final Context context,final JSONObject atCode) {
			try {
				// The agenda is ready before the caller's callback, which checks isThereAgenda.
				if (atCode.has("agenda"))
					processAgenda(context, atCode.getJSONObject("agenda"));
			} catch (JSONException ex) {
				Log.e("processAtcodeInfo", "json error on agenda", ex);
			}
			// A JSONException in the thread, for example a malformed "location", is logged and
			// ends it. Styles loaded before that point stay applied.
			Thread processer = new Thread(new Runnable() {

				@Override
				public void run() {
					try{
						loadStyles(atCode);
						if (atCode.has("location")) {
							Log.d("processAtcodeInfo","processCoordinates");
							JSONArray jsonLocation=atCode.getJSONArray("location");
							processCoordinates(jsonLocation);
						}
						
					}catch (JSONException ex)
					{
						Log.e("processAtcodeInfo", "json error on process", ex);
					}
				}
			});
			processer.start();
		}
		
		/**
		 * Evicts cached media whose timestamp differs from the new list. It then fetches every
		 * entry flagged "preload" in one comma-joined request and downloads the images one after
		 * another.
		 */
		private static void processMedia(final Context context, JSONArray jsonMedia) throws JSONException {
			ArrayList<String> updates = new ArrayList<String>();
			for (int i = 0; i < jsonMedia.length(); ++i) {
				JSONObject jNewMedia = jsonMedia.getJSONObject(i);
				String id = jNewMedia.getString("id");
				String tsNew = jNewMedia.optString("timestamp");
				String mediaSavedStr = getMediaJsonFromCache(context, id);
				if (!mediaSavedStr.equals("")) {
					JSONObject mediaSaved = new JSONObject(mediaSavedStr);
					String tsOld = mediaSaved.optString("timestamp");
					// A missing timestamp reads as "", so a cached copy with a timestamp and a new
					// entry without one still count as different.
					if (!tsNew.equals(tsOld)) {
						Log.d("processMedia","el ts es diferente "+id);
						medias.remove(id);
						// Storing null under the media key clears the stored copy, so the next
						// lookup has to go to the server.
						Utilities.saveStringToSharedPrefs(context, currentAtcode, "media_"+id, null);
					}
				}
				
				// Preload ids are queued whether or not their cached copy was current.
				if (jNewMedia.has("preload") && 
						jNewMedia.getBoolean("preload")) {
					Log.d("processMedia","tiene preload "+id);
					updates.add(id);
					
				}
			}
			
			Log.d("processMedia","updates "+updates.size());
			if (updates.size() > 0) {
				String updateJoined = TextUtils.join(",", updates.toArray());
				getMediaJsonFromServer(context, updateJoined, new AtcodeManager.MediaCallback() {
					
					@Override
					public void onFinishRequest(String mediaJSON) {
						try {
							checkAndUpdateBitmaps(0);
						} catch (JSONException e) {
							Log.e("processMedia", "mediaJson " + mediaJSON, e);
						} 
					}
					
					// Recursion through the image callbacks keeps at most one download in flight.
					// With updates [a, b], if a is an image, its download finishes and moves to
					// index 1. If b is not an image, it moves straight to index 2 and stops.
					public void checkAndUpdateBitmaps(final int index) throws JSONException {
						Log.d("processMedia", "getting bitmap index "+index);
						if (updates.size() > index) {
							// Relies on the array response having put every requested id into
							// medias.
							JSONObject media = new JSONObject(medias.get(updates.get(index)));
							if (media.optString("type").equals("image")) {
								String url = media.getJSONObject("data").getString("src");
								ImageHelper.getImage(context, url, new AtcodeManager.BitmapCallback() {
									@Override
									public void onFinishRequest(Bitmap bitmap) {
										Log.d("processMedia", "downloaded bitmap index "+index);
										try {
											checkAndUpdateBitmaps(index + 1);
										} catch (Exception ex)
										{
											Log.e("processMedia", "error downloading bitmap "+index, ex);
										}
									}
								});
							} else {
								checkAndUpdateBitmaps(index + 1);
							}
						}
						
					}
				});
				
			}
		}
		
		/**
		 * Replaces the map on every call and groups people by "category" in input order. People
		 * with no category are dropped. For example, categories [A, B, A] give A two entries and B
		 * one.
		 */
		private static void processPeopleCategory(JSONArray jsonPeople) throws JSONException {
			peopleByCategory = new HashMap<String, JSONArray>();
			for (int i = 0; i < jsonPeople.length(); ++i) {
				JSONObject people = jsonPeople.getJSONObject(i);
				if (people.has("category")) {
					String category = people.getString("category");
					JSONArray newPC ;
					if(!peopleByCategory.containsKey(category)){
						newPC = new JSONArray();
						newPC.put(people);
						peopleByCategory.put(category, newPC);
					}
					else{
						JSONArray existentPC = peopleByCategory.get(category);
						existentPC.put(people);
					}
					
				}
			}
		}
		
		
		
		/**
		 * The location array is read as [longitude, latitude] and reordered for LatLng. For
		 * example, [10.0, 20.0] gives LatLng(20.0, 10.0).
		 */
		private static void processCoordinates(JSONArray jsonLocation)throws JSONException
		{ 
			Double longitude = jsonLocation.getDouble(0);
			Double latitude = jsonLocation.getDouble(1);
			LatLng atCodePoint = new LatLng(latitude, longitude);
	        setAtCodePoint(atCodePoint);
		}
		
		public static LatLng getAtCodePoint()
		{
			return mAtcodePoint;
		}
		
		public static void setAtCodePoint(LatLng atCodePoint) {
			mAtcodePoint = atCodePoint;
		}
		
	    //
	    // Agenda methods
	    //
	    
	    static boolean         mIsThereAgenda = false; 
	    /**
	     * None of these three flags is reset to false in this class except mIsThereTracks, which
	     * setTracks recomputes each time.
	     */
	    static boolean         mIsThereDays = false; 
	    static boolean         mIsThereTracks = false; 
	    private static ArrayList<AgendaExtraInfo> mDays; 
	    private static ArrayList<AgendaExtraInfo> mTracks;
	    private static ArrayList<AgendaClass> mAgenda; 

		/**
		 * Turns the agenda JSON into activities, days and tracks. Missing title, abstract and time
		 * become "", and a missing day or track becomes "0". Without an "activities" or "tracks"
		 * key, the previous list is kept.
		 */
		protected static void processAgenda(final Context context,final JSONObject jsonAgenda) throws JSONException {
			
			
			if (jsonAgenda.has("activities")) {
				JSONArray jsonActivities = jsonAgenda.getJSONArray("activities");
				int       nActivities = jsonActivities.length();
				JSONObject jsonAux;
				String   title, sintethized, day, track, time;
				ArrayList<AgendaClass> activities = new ArrayList<AgendaClass>();
				for(int i = 0; i < nActivities; i++){
					jsonAux = (JSONObject)jsonActivities.get(i);
					// get values from json
					title = "";
					sintethized = "";
					day = "";
					track = "";
					time = "";
					if(jsonAux.has("title"))
						title = jsonAux.getString("title");
					if(jsonAux.has("abstract"))
						sintethized = jsonAux.getString("abstract");
					if(jsonAux.has("track"))
						track = jsonAux.getString("track");
					else
						track = "0";
					if(jsonAux.has("day"))
						day = jsonAux.getString("day");
					else
						day = "0";
					ArrayList<Persona> personas = new ArrayList<Persona>();
					if(jsonAux.has("personids")){
						Log.d("agenda","has personids");
						JSONArray persons = jsonAux.getJSONArray("personids");
						Log.d("agenda","ids "+persons);
						for (int j=0; j<persons.length();j++){
							String personId = (String)persons.get(j);
							Log.d("agenda","personId "+personId);
							// findPersona reparses the whole people list for every id. Ids with no
							// matching person are dropped from the activity.
							JSONObject jPersona= findPersona(context,personId);
							if (jPersona!=null){
								Persona p = getPersonaFromJson(jPersona);
								personas.add(p);
							}
						}
					}
					if(jsonAux.has("time"))
						time = jsonAux.getString("time");
					AgendaClass agendaActivity = new AgendaClass(title, sintethized, day, track, time, personas);
					activities.add(agendaActivity);
				}
				setAgenda(activities);
			}
			if(jsonAgenda.has("days")){ 
				JSONArray jsonDays = jsonAgenda.getJSONArray("days");
				int       nDays = jsonDays.length();
				JSONObject jsonAux;
				ArrayList<AgendaExtraInfo> daysList = new ArrayList<AgendaExtraInfo>(nDays);
				AgendaExtraInfo extraInfo;
				String idDay, dayDay, orderDay;
				for(int i = 0; i < nDays; i++){
					jsonAux = (JSONObject)jsonDays.get(i);
					idDay = "";
					dayDay = "";
					orderDay = "";
					if(jsonAux.has("id"))
						idDay = jsonAux.getString("id");
					if(jsonAux.has("name"))
						dayDay = jsonAux.getString("name");
					if(jsonAux.has("order"))
						orderDay = jsonAux.getString("order");
					extraInfo = new AgendaExtraInfo(idDay, dayDay, orderDay);
					daysList.add(extraInfo);
				}
				// A placeholder day with id "0" is always appended. Activities that default to day
				// "0" therefore have a matching entry, and isThereDays becomes true even for an
				// agenda with no days.
				daysList.add(new AgendaExtraInfo("0", "01/01/1990", "-10"));
				setDays(daysList);
			}
			else{
				ArrayList<AgendaExtraInfo> daysList = new ArrayList<AgendaExtraInfo>(1);
				daysList.add(new AgendaExtraInfo("0", "01/01/1990", "-10"));
				setDays(daysList);
			}
			if(jsonAgenda.has("tracks")){ 
				JSONArray jsonTracks = jsonAgenda.getJSONArray("tracks");
				int       nTracks = jsonTracks.length();
				JSONObject jsonAux;
				ArrayList<AgendaExtraInfo> tracksList = new ArrayList<AgendaExtraInfo>(nTracks);
				AgendaExtraInfo extraInfo;
				String idTrack, nameTrack, colorTrack;
				for(int i = 0; i < nTracks; i++){
					jsonAux = (JSONObject)jsonTracks.get(i);
					idTrack = "";
					nameTrack = "";
					colorTrack = "";
					if(jsonAux.has("id"))
						idTrack = jsonAux.getString("id"); 
					if(jsonAux.has("title"))
						nameTrack = jsonAux.getString("title");
					// The default "FFFFFF" has no "#" prefix, unlike the colours read in
					// loadStyles.
					if(jsonAux.has("color"))
						colorTrack = jsonAux.getString("color");
					else
						colorTrack = "FFFFFF";
					extraInfo = new AgendaExtraInfo(idTrack, nameTrack, colorTrack);
					tracksList.add(extraInfo);
				}
				setTracks(tracksList);
			}
		}

		/**
		 * Reads "people" with getString and parses that text as an array, then returns the first
		 * element whose "id" equals personId. Returns null when there is no match or no "people"
		 * key.
		 */
		public static JSONObject findPersona(Context context,String personId) throws JSONException
		{
			JSONObject atcodeInfo = getAtcodeInfo(context);
			if (atcodeInfo.has("people")) 
			{
				String peopleArr = atcodeInfo.getString("people");
				JSONArray peopleArray = new JSONArray(peopleArr);
				for (int i=0;i<peopleArray.length();i++){
					JSONObject jsonObject = peopleArray.getJSONObject(i);
					if(jsonObject.has("id")&&jsonObject.getString("id").equals(personId)){
						return jsonObject;
					}
				}
			}
			return null;
		}
		
		/**
		 * optString gives "" for every missing field, so the Persona never receives null strings.
		 */
		public static Persona getPersonaFromJson(JSONObject people)
		{
			String personId= people.optString("id");
			String name= people.optString("name");
			String position= people.optString("position");
			String company= people.optString("company");
			String tweeter= people.optString("twitter");
			String photo= people.optString("photo");
			String bio= people.optString("bio");
			String category = people.optString("category");
			Persona p = new Persona(personId,name, position, company,tweeter, photo, bio,category);
			return p;
		}
		

	    public static ArrayList<AgendaClass> getAgenda(){
	    	return mAgenda;
	    }
	    /**
	     * Setting any list, even an empty one, marks the agenda as present.
	     */
	    public static void setAgenda(ArrayList<AgendaClass> activities){
	    	mAgenda = activities;
	    	mIsThereAgenda = true;
	    }
	    public static boolean isThereAgenda(){
	    	return mIsThereAgenda;
	    }
	    public static ArrayList<AgendaExtraInfo> getDays(){
	    	return mDays;
	    }
	    public static void setDays(ArrayList<AgendaExtraInfo> days){
	    	mDays = days;
	    	mIsThereDays = true;
	    }
	    public static ArrayList<AgendaExtraInfo> getTracks(){
	    	return mTracks;
	    }
	    /**
	     * Unlike the other flags, this one follows the list: an empty track list reads as no
	     * tracks.
	     */
	    public static void setTracks(ArrayList<AgendaExtraInfo> tracks){
	    	mTracks = tracks;
	    	if(tracks.isEmpty())
	    		mIsThereTracks = false;
	    	else
	    		mIsThereTracks = true;
	    }
	    public static boolean isThereDays(){
	    	return mIsThereDays;
	    }
	    public static boolean isThereTracks(){
	    	return mIsThereTracks;
	    }

		
		/**
		 * Posts {"value": value} as UTF-8 JSON to this user's settings key under currentAtcode. If
		 * building the body throws, the exception is only printed and callback is never invoked.
		 */
		public static void saveUserSettingsToServer(Context context,final String key, JSONArray value, AsyncHttpClientIamat.AsyncHttpResponseHandler callback){
				
				JSONObject json=new JSONObject();
				
				try {
					json.put("value",value);
					HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
					
					ApiCalls.post("user/atcode/"+currentAtcode+"/settings/"+key, entity, "application/json", callback);
					
				} catch (UnsupportedCharsetException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		
		/**
		 * Reads the same path that saveUserSettingsToServer writes, so both depend on
		 * currentAtcode being set first.
		 */
		public static void loadUserSettingsFromServer(final String key,AsyncHttpClientIamat.AsyncHttpResponseHandler callback){
			ApiCalls.get("user/atcode/"+currentAtcode+"/settings/"+key,null,callback);
		}

}
