/*
 * Wraps the Iamat library so the app can start a session for an atcode, pass context changes to
 * one app-wide listener, and turn a context into a short "new program" banner on the current
 * screen. IamatInit chains the steps: initByAtcode first, then, only on success, connect and
 * registration of the context listener. The Iamat listener looks up the static listener each time
 * an event fires, so whatever was set last receives it. contextChanged is rate-limited by a
 * timestamp in SharedPreferences. When the context's "ahora" has no usable rtsp stream, it
 * broadcasts a stop-video intent. It then fills and animates the banner, which hides itself after
 * four seconds.
 */
package com.ralvirix.eltrecetv.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GCMUtils;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;
import com.ralvirix.libs.utils.Iamat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class IamatController {
	private static final String TAG = "IamatController";
	private static final boolean isTest = false;
	/**
	 * Only one listener is held at a time. Each call to IamatInit or the setter replaces it, and
	 * null means events are dropped.
	 */
	private static OnIamatContextChangedListener mOnIamatContextChangedListener ;
	/**
	 * AHORA_HARDCODE reads this value once, when the class is initialised. Changing it afterwards
	 * does not alter that sample.
	 */
	public static String eltrece_demo = "eltrece-test";

	public static OnIamatContextChangedListener getOnIamatContextChangedListener(){
		return mOnIamatContextChangedListener;
	}
	public static void setOnIamatContextChangedListener(OnIamatContextChangedListener onIamatContextChangedListener){
		mOnIamatContextChangedListener = onIamatContextChangedListener;
	}
	/**
	 * A sample context in the shape contextChanged reads, with "iamatEnabled" and "ahora" at the
	 * top level. Its "ahora.atcode" equals the one entry in "iamatEnabled", so contextChanged
	 * would treat it as interactive.
	 */
	private static final String AHORA_HARDCODE = "{\"iamatEnabled\":[\""+eltrece_demo+"\"],"+
			"\"ahora\":{\"title\":\"Showmatch\"," +
				"\"status\":1,"+
				"\"comment\":2,"+
				"\"nid\":84193,"+
				"\"type\":\"temporada_competencia\","+
				"\"body\":[],"+
				"\"field_background_color\":[],"+
				"\"likes_count\":523,"+
				"\"c13_share_data\":"+
					"{\"bundle\":\"temporada_competencia\","+
					"\"entity_id\":84193,\"entity_type\":\"node\","+
					"\"facebook\":0,\"twitter\":12,\"gplus\":38,\"email\":0,"+
					"\"last_update_facebook\":1426801286,"+
					"\"last_update_twitter\":1430731750,"+
					"\"last_update_gplus\":1430731751,"+
					"\"total\":38,\"title\":\"Showmatch 2015\","+
					"\"url\":\"http://www.canaltv.example/showmatch-2015\","+
					"\"url_share\":\"http://www.canaltv.example/showmatch-2015\"},"+
				"\"comment_count\":123,"+
				"\"tracking\":{"+
					"\"inicio\":{\"ga\":\"/programas/showmatch-2015/inicio\",\"comscore\":\"programas.showmatch-2015.inicio\"},"+
					"\"articulos\":{\"ga\":\"/programas/showmatch-2015/articulos\",\"comscore\":\"programas.showmatch-2015.articulos\"},"+
					"\"encuestas\":{\"ga\":\"/programas/showmatch-2015/encuestas\",\"comscore\":\"programas.showmatch-2015.encuestas\"},"+
					"\"contenidos-exclusivos\":{\"ga\":\"/programas/showmatch-2015/contenidos-exclusivos\",\"comscore\":\"programas.showmatch-2015.contenidos-exclusivos\"},"+
					"\"momentos-culminantes\":{\"ga\":\"/programas/showmatch-2015/momentos-culminantes\",\"comscore\":\"programas.showmatch-2015.momentos-culminantes\"},"+
					"\"links-libres\":{\"ga\":\"/programas/showmatch-2015/links-libres\",\"comscore\":\"programas.showmatch-2015.links-libres\"},"+
					"\"interactivo\":{\"ga\":\"/programas/showmatch-2015/interactivo\",\"comscore\":\"programas.showmatch-2015.interactivo\"},"+
					"\"vivo\":{\"ga\":\"/programas/showmatch-2015/vivo\",\"comscore\":\"programas.showmatch-2015.vivo\"}"+
				"},"+
				"\"contenido\":[\"articulos\",\"encuestas\",\"contenidos-exclusivos\",\"momentos-culminantes\",\"links-libres\"],"+
				"\"image\":{\"fid\":724900,\"uid\":15,\"filename\":\"showmatch_programa.jpg\","+
					"\"uri\":\"public://2016/02/04/futbol2016.jpg\","+
					"\"filemime\":\"image/jpeg\",\"filesize\":850209,\"status\":1,\"timestamp\":1426279784,\"alt\":\"\",\"title\":\"\",\"width\":1280,\"height\":720},"+
				"\"lifetime\":{\"begin\":1426279500,\"end\":1451594700},"+
				"\"programa_nid\":234,"+
				"\"atcode\":\""+eltrece_demo+"\","+
				"\"vivo\":{"+
					"\"provider\":\"iframe\","+
					"\"rtmp\":\"rtmp://stream.canaltv.example/live13/13tv/13tv3\","+
					"\"rtsp\":\"rtsp://stream.canaltv.example/live13/13tv/13tv3\","+
					"\"hls\":\"http://stream.canaltv.example/live13/13tv/13tv1/playlist.m3u8\","+
					"\"akamai\":null,"+
					"\"iframe\":\"http://www.canaltv.example/cdn/vivo_cmd.html?v6\","+
					"\"image\":{\"fid\":508700,\"uid\":17,\"filename\":\"noticiero-trece_-_564x317.jpg\",\"uri\":\"public://2016/02/04/futbol2016.jpg\",\"filemime\":\"image/jpeg\",\"filesize\":163400,\"status\":1,\"timestamp\":1401914192,\"alt\":\"NoticieroTrece\",\"title\":\"NoticieroTrece\",\"width\":564,\"height\":317},"+
					"\"qualities\":{"+
						"\"240p\":{"+
							"\"rtsp\":\"rtsp://stream.canaltv.example/live13/13tv/13tv2\","+
							"\"rtmp\":\"rtmp://stream.canaltv.example/live13/13tv/13tv2\","+
							"\"hls\":\"http://stream.canaltv.example/live13/13tv/13tv2/playlist.m3u8\","+
							"\"width\":240,\"height\":320,\"bitrate\":300"+
						"},"+
						"\"360p\":{"+
							"\"rtsp\":\"rtsp://stream.canaltv.example/live13/13tv/13tv3\","+
							"\"rtmp\":\"rtmp://stream.canaltv.example/live13/13tv/13tv3\","+
							"\"hls\":\"http://stream.canaltv.example/live13/13tv/13tv3/playlist.m3u8\","+
							"\"width\":360,\"height\":480,\"bitrate\":500"+
						"},"+
						"\"480p\":{"+
							"\"rtsp\":\"rtsp://stream.canaltv.example/live13/13tv/13tv3\","+
							"\"rtmp\":\"rtmp://stream.canaltv.example/live13/13tv/13tv3\","+
							"\"hls\":\"http://stream.canaltv.example/live13/13tv/13tv3/playlist.m3u8\","+
							"\"width\":480,\"height\":640,\"bitrate\":900"+
						"},"+
						"\"720p\":{"+
							"\"rtsp\":\"rtsp://stream.canaltv.example/live13/13tv/13tv1\","+
							"\"rtmp\":\"rtmp://stream.canaltv.example/live13/13tv/13tv1\","+
							"\"hls\":\"http://stream.canaltv.example/live13/13tv/13tv1/playlist.m3u8\","+
							"\"width\":720,\"height\":960,\"bitrate\":1500"+
						"}"+
					"}"+
				"},"+
				"\"background\":{"+
					"\"desktop\":{"+
						"\"uid\":1,"+
						"\"uri\":\"public://temporada_competencia.jpg\","+
						"\"alt\":\"Temporada competencia\","+
						"\"title\":\"Temporada competencia\","+
						"\"filemime\":\"image/jpeg\","+
						"\"status\":1,"+
						"\"fid\":715142,"+
						"\"filename\":\"temporada_competencia.jpg\","+
						"\"timestamp\":1424977586,"+
						"\"filesize\":206064"+
					"},"+
					"\"mobile\":{"+
						"\"fid\":729268,"+
						"\"uid\":273176,"+
						"\"filename\":\"showmatch2015-3.jpg\","+
						"\"uri\":\"public://2016/02/04/futbol2016.jpg\","+
						"\"filemime\":\"image/jpeg\","+
						"\"filesize\":257772,"+
						"\"status\":1,\"timestamp\":1426801279,\"alt\":\"\",\"title\":\"\",\"width\":1080,\"height\":460"+
					"}"+
				"}"+
			"}"+
		"}";
	 
	/**
	 * Both listeners may be null. The connect listener gets the atcode reported by Iamat's connect
	 * callback, and the context listener is stored only after initialisation succeeds.
	 */
	public static void IamatInit(final Activity activity, final String initAtcode, final OnIamatContextChangedListener onIamatContextChangedListener, final OnIamatConnectAtcodeListener onIamatConnectAtcodeListener){
		Iamat.InitCallback iamatInitCallback =new Iamat.InitCallback() {
			@Override
			public void onFinish() {
				// Connecting is nested here so that it never runs before initByAtcode has finished
				// successfully.
				Iamat.getInstance(activity).connect(activity, initAtcode, "MainActivity", new Iamat.ConnectCallback() {
					@Override
					public void onFinish(String atcode) {
						if (onIamatConnectAtcodeListener!=null){
							onIamatConnectAtcodeListener.OnIamatConnectAtcode(atcode);
						}
					}
					@Override
					public void onFailure(String failure) {
						// Failures are only logged and there is no retry, so the connect listener
						// is never called in that case.
						Logger.error(TAG, "connect "+failure, null, false);
					}
				});	
				// The listener is stored before the Iamat callback is registered. The callback
				// reads the stored listener through the getter at event time, so a later
				// setOnIamatContextChangedListener redirects events without registering again.
				setOnIamatContextChangedListener(onIamatContextChangedListener);
				Iamat.getInstance(activity).setOnContextChangeListener(new Iamat.OnContextChangeListener() {
					@Override
					public void OnChange(String atcode, JSONObject context) {
						if (IamatController.getOnIamatContextChangedListener()!=null){
							IamatController.getOnIamatContextChangedListener().OnIamatContextChanged(context);
						}
					}
				});
				
			}
			
			@Override
			public void onFailure(String failure) {
				// If initialisation fails, neither connect nor the context listener is set up.
				Logger.error(TAG, "initByAtcode "+failure, null, false);
			}
		};
		Iamat.getInstance(activity).initByAtcode(activity, initAtcode, iamatInitCallback);
	}
	public static JSONObject getAtcodeContext(Context context, String atcode) {
		// Returns whatever context the Iamat instance currently holds for the atcode, with no
		// caching here.
		return Iamat.getInstance(context).getContext(atcode);
	}
	/**
	 * Must run on a thread with a Looper, normally the UI thread, because it touches views and
	 * creates a Handler. The activity's layout must contain the new_program views, or findViewById
	 * returns null and the view calls below fail.
	 */
	public static void contextChanged(final Activity currentActivity, JSONObject iamatContexto){
		Log.d("ContextChanged", "Main "+iamatContexto);
		
		if (iamatContexto==null){
			return;
		}
		JSONObject args = iamatContexto.optJSONObject("args");
		if (args == null) {
			args = iamatContexto;
		}
		// Mode 0 is Context.MODE_PRIVATE. The same preferences file and key hold the last alert
		// time across calls.
		SharedPreferences preferences = currentActivity.getSharedPreferences("eltrece_preferences", 0);
		long last_alert = preferences.getLong("Alert_CONTEXT_CHANGED_TimeStamp", 0);
		long date_now=new Date().getTime();
		// Integer division truncates to whole minutes. For example, 59,999 ms since the last alert
		// gives 0 and the call does nothing, while 60,000 ms gives 1 and it proceeds. A stored 0
		// means no alert has been recorded yet.
		int elapsedTime = (int) ((date_now - last_alert) / 60000); //minutes
		if (elapsedTime>0 || last_alert==0) {
			// A context lacking "args" is read from its top level, as in the sample above.
			JSONArray iamatEnable = args.optJSONArray("iamatEnabled");
			
				JSONObject ahora = args.optJSONObject("ahora"); 
				if (ahora != null) {
					// A stream counts as live only when "vivo" exists and its "rtsp" is neither
					// empty nor the text "null". Any other case sends the stop-video broadcast.
					if(ahora.optJSONObject("vivo") != null && !ahora.optJSONObject("vivo").optString("rtsp").equals("") && !ahora.optJSONObject("vivo").optString("rtsp").equals("null")){
						Log.d("ContextChanged","ahora true");
					}else{
						Log.d("ContextChanged","ahora false");
						Intent i = new Intent("com.ralvirix.eltrecetv.STOP_VIDEO");
						currentActivity.sendBroadcast(i);
					}
					Log.d("iamatContexto", "change iamatContexto ahora");
					// optString yields "" when "atcode" is missing, so such a context can match
					// only an empty entry in "iamatEnabled".
					String currentAtcode = ahora.optString("atcode");
					boolean interactivo = false;
					if (iamatEnable!=null){
						// The loop does not stop at the first match, and any one match is enough.
						// With atcode "eltrece-test" and iamatEnabled ["eltrece-test"],
						// interactivo becomes true.
						for (int i=0; i<iamatEnable.length(); i++){
							if (currentAtcode.equals(iamatEnable.optString(i))){
								interactivo=true;
							}
						}
					}
					final View v = currentActivity.findViewById(R.id.new_program_message_layout);
					ImageView newProgramImage = (ImageView) currentActivity.findViewById(R.id.new_program_image);
					TextView newProgramTitle = (TextView) currentActivity.findViewById(R.id.new_program_title);
				
					// Precedence of the title prefix: interactive first, then the live prefix if
					// "vivo" is present at all, otherwise the new-program prefix. Because
					// has("vivo") ignores the rtsp check above, the live prefix can appear in the
					// same call that sent the stop-video broadcast.
					String title = currentActivity.getResources().getString(R.string.IamatController_nuevo_programa) + ahora.optString("title");
				
					if (interactivo){
						title = currentActivity.getResources().getString(R.string.IamatController_nuevo_interactivo) + ahora.optString("title");
					}else{
						if (ahora.has("vivo")){
							title =currentActivity.getResources().getString(R.string.IamatController_nuevo_vivo) + ahora.optString("title");
						}
					
					}
					newProgramTitle.setText(title);
				
					JSONObject image = ahora.optJSONObject("image");
					if (image != null) {
						String imageURI = image.optString("uri").replace("public://", currentActivity.getString(R.string.image_base_url));
						if(!imageURI.equals("")){
							//Download image
							ImageLoader.getInstance().displayImage(imageURI, newProgramImage);
						}
					
					}
					View newProgramVer = currentActivity.findViewById(R.id.new_program_ver);
					// Replaces any click listener set by an earlier call, so the button always
					// opens the ahora message for this activity.
					newProgramVer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Util.openAhoraMessage(currentActivity);
						}
					});
					// The resource named slide_up is used for showing the banner. The paired hide
					// animation below uses slide_down.
					Animation slideDown = AnimationUtils.loadAnimation(currentActivity,R.anim.slide_up_show_friend);
					v.setVisibility(View.VISIBLE);
					v.setAnimation(slideDown);
					// The no-argument Handler binds to the calling thread's Looper, which is why
					// this method needs the UI thread.
					Handler hnd = new Handler();
					// Hides the banner after 4000 ms. The one-minute throttle normally keeps a
					// second banner from starting before this runs.
					hnd.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Uses the application context to load the animation, since the
							// activity may be finishing when this fires four seconds later.
							Animation slideUp = AnimationUtils.loadAnimation(currentActivity.getApplicationContext(), R.anim.slide_down_show_friend);
							v.setAnimation(slideUp);
							v.setVisibility(View.GONE);
						} }, 4000);
				}
			// The timestamp is written whenever the throttle lets the call through, even if
			// "ahora" was missing and nothing was shown. apply() saves it asynchronously.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putLong("Alert_CONTEXT_CHANGED_TimeStamp", date_now);
			edit.apply();
		}
	}
	/**
	 * Receives every Iamat context change through the static listener; the JSONObject comes from
	 * Iamat unchanged.
	 */
	public interface OnIamatContextChangedListener{
		public void OnIamatContextChanged(JSONObject context);
	}
	/**
	 * Called with the atcode from Iamat's connect callback once connect succeeds.
	 */
	public interface OnIamatConnectAtcodeListener{
		public void OnIamatConnectAtcode(String atcode);
	}
	/**
	 * Delegates push registration for the atcode to GCMUtils.
	 */
	static public void registerGCM(Activity activity,String atcode){
		GCMUtils.registerGCM(activity, atcode);
	}
	/**
	 * Delegates removal of the atcode's push registration on the server to GCMUtils.
	 */
	static public void unregisterGCM(Activity activity, String atcode){
		GCMUtils.unregisterPushInServer(activity, atcode);
	}
}
