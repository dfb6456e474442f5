/*
 * Static helpers used across the app: unit and screen-size conversions, connection and density
 * classification, image-size selection from configured dimension lists, date and duration
 * formatting, launching the screen for the content now on air, update-status bookkeeping and an
 * animated live button. Most methods read the application context from ElTreceApp or take a
 * context argument. Shared state lives in static fields and in the "eltrece_preferences" file. The
 * static fields hold cached screen sizes and three dimension lists that must be set before their
 * getters run. In the preferences file, setUpdate and setUpdateAlertLastChecked write the keys
 * that GetVersionStatus later reads.
 */
package com.ralvirix.eltrecetv.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.eltrecetv.ElTreceApp;
import com.ralvirix.eltrecetv.Interactivo;
import com.ralvirix.eltrecetv.MainActivity;
import com.ralvirix.eltrecetv.Programa;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.Vivo;
import com.ralvirix.eltrecetv.controllers.IamatController;
import com.ralvirix.eltrecetv.models.AhoraModel;
import com.ralvirix.eltrecetv.models.AppVersionStatus;
import com.ralvirix.eltrecetv.models.QualitiesModel;
import com.ralvirix.eltrecetv.models.Tracking;
import com.ralvirix.eltrecetv.models.VideoStreamModel;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import login.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

	public static int adLoaded=0;
	private final static String TAG="Util";
	/**
	 * Result of getConnectionType; UNKNOWN covers a missing connectivity service, no active
	 * connection and any mobile network type not listed in its switch.
	 */
	public enum CONNECTION_TYPE {
		UNKNOWN, WIFI, _2G, _3G, _4G
	};

	/**
	 * Result of getDeviceDensityGroup, one value per exact DisplayMetrics density bucket.
	 */
	public enum DISPLAY_DENSITY_GROUP {
		LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI
	};

	/**
	 * @return true if the package was built with the debug flag.
	 */
	public static boolean isDebugBuild() {
		Context context= ElTreceApp.getAppContext();
		// FLAG_DEBUGGABLE is a bit in the flags mask, so the AND is non-zero only when that bit is
		// set.
		return 0 != (context.getApplicationInfo().flags &
				ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * @param pxValue
	 * @return A value in dp instead of px appropiate for this device
	 */
	public static int dpFromPx(final float pxValue) {
		Context context=ElTreceApp.getAppContext();
		// Divides by the display density and truncates toward zero; with density 2.0, 33 px gives
		// 16.5, returned as 16 dp.
		return (int) (pxValue / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * @param dpValue
	 * @return A value in px instead of dp appropiate for this device
	 */
	public static int pxFromDp(final float dpValue) {
		Context context=ElTreceApp.getAppContext();
		// Multiplies by density and truncates; with density 1.5, 15 dp gives 22.5, returned as 22
		// px.
		return (int)(dpValue*context.getResources().getDisplayMetrics().density);
	}

	/**
	 * @param pxValue
	 * @return A value in sp instead of px appropiate for this device
	 */
	public static float spFromPx(final float pxValue) {
		Context context=ElTreceApp.getAppContext();
		// scaledDensity also includes the user's font-size setting, so the result changes when
		// that setting changes, unlike dpFromPx.
		return  (pxValue / context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * @param spValue
	 * @return A value in px instead of sp appropiate for this device
	 */
	public static float pxFromSp(final float spValue) {
		Context context=ElTreceApp.getAppContext();
		return (spValue * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Wi-Fi is checked first, so a device with both Wi-Fi and mobile data connected reports WIFI;
	 * mobile is classified only when Wi-Fi is absent or idle.
	 */
	public static CONNECTION_TYPE getConnectionType() {
		Context context=ElTreceApp.getAppContext();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo ninfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				return CONNECTION_TYPE.WIFI;
			} else {
				ninfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (ninfo != null && ninfo.isConnectedOrConnecting()) {
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);

					// The telephony network type sorts the active mobile link into a generation
					// bucket; LTE is the only type mapped to _4G.
					int networkType = tm.getNetworkType();
					switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_GPRS:
							return CONNECTION_TYPE._2G;

						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return CONNECTION_TYPE._3G;

						case TelephonyManager.NETWORK_TYPE_LTE:
							return CONNECTION_TYPE._4G;


						default:
							return CONNECTION_TYPE.UNKNOWN;
					}
				} else
					return CONNECTION_TYPE.UNKNOWN;
			}
		}
		return CONNECTION_TYPE.UNKNOWN;
	}

	/**
	 * Only the six exact bucket constants are recognised; any other densityDpi logs an error and
	 * keeps the LDPI default set below.
	 */
	public static DISPLAY_DENSITY_GROUP getDeviceDensityGroup() {
		int density = ElTreceApp.getAppContext().getResources().getDisplayMetrics().densityDpi;
		DISPLAY_DENSITY_GROUP density_group=DISPLAY_DENSITY_GROUP.LDPI;
		switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				density_group= DISPLAY_DENSITY_GROUP.LDPI;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				density_group= DISPLAY_DENSITY_GROUP.MDPI;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				density_group= DISPLAY_DENSITY_GROUP.HDPI;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				density_group= DISPLAY_DENSITY_GROUP.XHDPI;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				density_group= DISPLAY_DENSITY_GROUP.XXHDPI;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				density_group= DISPLAY_DENSITY_GROUP.XXXHDPI;
				break;
			default:
				Logger.error(TAG, "Error getting Screen Density, unknown density, returning default", null, true);
				break;
		}
		return density_group;
	}

	/**
	 * @param x The input number to map
	 * @param initBegin The initial minimum
	 * @param initEnd The initial maximum
	 * @param finalBegin The mapped minimum
	 * @param finalEnd The mapped maximum
	 * @return The mapped value of x
	 */
	public static float map(float x, float initBegin, float initEnd, float finalBegin, float finalEnd) {
		float initRange = initEnd - initBegin;
		float finalRange = finalEnd - finalBegin;
		// Linear interpolation: map(5, 0, 10, 0, 100) gives (5 - 0) / 10 * 100 + 0 = 50. Values
		// outside the first range extrapolate past the second, and when initBegin equals initEnd
		// the float division yields infinity or NaN instead of throwing.
		return (x - initBegin) / initRange * finalRange + finalBegin;
	}

	public static float get_screenWidth(Context contexto){
		// Zero marks "not measured yet", so the width is read once and then reused; it reflects
		// the orientation at the first call and is never refreshed after a rotation.
		if(screenWidth==0){
			screenWidth=set_screenWidth(contexto);
		}
		return screenWidth;
	}

	private static float set_screenWidth(Context contexto){
		Point size = new Point();
		WindowManager w = ((WindowManager)contexto.getSystemService(Context.WINDOW_SERVICE));
		float screen_width=0;

		// API 17 and later use getRealSize, which includes system decoration areas; API 13 to 16
		// use getSize; older releases fall back to Display.getWidth.
		if (Build.VERSION.SDK_INT >= 17){
			w.getDefaultDisplay().getRealSize(size);
			screen_width=size.x;
		}
		else if(Build.VERSION.SDK_INT >= 13){
			w.getDefaultDisplay().getSize(size);
			screen_width=size.x;
		}
		else{
			Display d = w.getDefaultDisplay();
			screen_width=d.getWidth();
		}

		return screen_width;
	}

	public static float get_screenMinWidth(Context contexto){
		// Cached like screenWidth. Because the shorter side is stored, the value does not depend
		// on orientation.
		if(MinWidth==0){
			MinWidth=set_screenMinWidth(contexto);
		}
		return MinWidth;
	}

	@SuppressLint("NewApi")
	public static float set_screenMinWidth(Context contexto){
		Point size = new Point();
		WindowManager w = ((WindowManager)contexto.getSystemService(Context.WINDOW_SERVICE));
		int width=0,height=0;

		if (Build.VERSION.SDK_INT >= 17){
			w.getDefaultDisplay().getRealSize(size);
			width=size.x;
			height=size.y;
		}
		else if(Build.VERSION.SDK_INT >= 13){
			w.getDefaultDisplay().getSize(size);
			width=size.x;
			height=size.y;
		}
		else{
			Display d = w.getDefaultDisplay();
			width=d.getWidth();
			height=d.getHeight();
		}

		// Keeps the shorter of the two sides, and also writes it to the cache field directly, so
		// calling this setter refreshes get_screenMinWidth.
		if(width<height)
			MinWidth=width;
		else
			MinWidth=height;

		return MinWidth;
	}

	/**
	 * Unlike the width getters, this is measured on every call with no cache, so it follows the
	 * current orientation.
	 */
	public static float get_screenHeight(Context contexto){
		Point size = new Point();
		WindowManager w = ((WindowManager)contexto.getSystemService(Context.WINDOW_SERVICE));
		float screenHeight=0;

		if (Build.VERSION.SDK_INT >= 17){
			w.getDefaultDisplay().getRealSize(size);
			screenHeight=size.y;
		}
		else if(Build.VERSION.SDK_INT >= 13){
			w.getDefaultDisplay().getSize(size);
			screenHeight=size.y;
		}
		else{
			Display d = w.getDefaultDisplay();
			screenHeight=d.getHeight();
		}

		return screenHeight;
	}

	public static float get_screenMaxHeight(Context contexto){
		if(MaxHeight==0){
			MaxHeight=set_screenMaxHeight(contexto);
		}
		return MaxHeight;
	}

	@SuppressLint("NewApi")
	public static float set_screenMaxHeight(Context contexto){
		Point size = new Point();
		WindowManager w = ((WindowManager)contexto.getSystemService(Context.WINDOW_SERVICE));
		int width=0,height=0;

		if (Build.VERSION.SDK_INT >= 17){
			w.getDefaultDisplay().getRealSize(size);
			height=size.y;
			width=size.x;
		}
		else if(Build.VERSION.SDK_INT >= 13){
			w.getDefaultDisplay().getSize(size);
			height=size.y;
			width=size.x;
		}
		else{
			Display d = w.getDefaultDisplay();
			height=d.getHeight();
			width=d.getWidth();
		}

		// Keeps the longer side, so a 1080x1920 screen gives 1920 in either orientation; the cache
		// field is written here as well.
		if(height>width)
			MaxHeight=height;
		else
			MaxHeight=width;

		return MaxHeight;
	}

	/**
	 * Lazy caches for the three screen measurements; 0 means not yet computed.
	 */
	private static float MinWidth = 0,MaxHeight = 0,screenWidth=0;

	/**
	 * Plain width/height pair describing one image size that can be requested.
	 */
	public static class Dimension {
		public int width;
		public int height;
		public Dimension(int width, int height){
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Candidate sizes for the three image kinds. Each setter stores the caller's list reference,
	 * and each getter needs its list to be set and non-empty.
	 */
	private static List<Dimension> dimensions;
	private static List<Dimension> commentImageDimensions;
	private static List<Dimension> interactivoDimensions;

	public static void setDimensions(List<Dimension> newDimensions) {
		dimensions = newDimensions;
	}

	public static void setCommentImageDimensions(List<Dimension> imageDimensions) { commentImageDimensions = imageDimensions; }

	public static void setInteractivoDimensions(List<Dimension> imageDimensions) { interactivoDimensions = imageDimensions; }

	public static String getDimension(Context context, int containerWidth) {
		// The first entry is the default and is the only one used when the connection is not fast.
		String respuesta = dimensions.get(0).width + "x" + dimensions.get(0).height;
		int comparison = 999;
		if(Connectivity.isConnectedFast(context)) {
			for (Dimension dimension : dimensions) {
				// Keeps the entry whose width is closest to containerWidth; ties keep the earlier
				// entry. A gap of 999 or more never replaces the default. Example widths 320, 640,
				// 1024 with container 700: the gaps are 380, 60 and 324, so 640 wins.
				if (Math.abs(dimension.width - containerWidth) < comparison) {
					comparison = Math.abs(dimension.width - containerWidth);
					respuesta = dimension.width + "x" + dimension.height;
				}
			}
		}
		return respuesta;
	}

	public static String getCommentImageDimension(Context context, int containerWidth) {
		// Same nearest-width selection as getDimension, applied to the comment image sizes.
		String respuesta = commentImageDimensions.get(0).width + "x" + commentImageDimensions.get(0).height;
		int comparison = 999;
		if(Connectivity.isConnectedFast(context)) {
			for (Dimension dimension : commentImageDimensions) {
				if (Math.abs(dimension.width - containerWidth) < comparison) {
					comparison = Math.abs(dimension.width - containerWidth);
					respuesta = dimension.width + "x" + dimension.height;
				}
			}
		}
		return respuesta;
	}

	public static String getInteractivoDimensions(Context context, int containerWidth) {
		// Same nearest-width selection as getDimension, applied to the interactive screen sizes.
		String respuesta = interactivoDimensions.get(0).width + "x" + interactivoDimensions.get(0).height;
		int comparison = 999;
		if(Connectivity.isConnectedFast(context)) {
			for (Dimension dimension : interactivoDimensions) {
				if (Math.abs(dimension.width - containerWidth) < comparison) {
					comparison = Math.abs(dimension.width - containerWidth);
					respuesta = dimension.width + "x" + dimension.height;
				}
			}
		}
		return respuesta;
	}

	/**
	 * Parses a date in the yyyy-MM-dd'T'HH:mm:ss format
	 * @param sDate
	 * @return the parsed date, or null if it can't be parsed
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date stringToDate(String sDate) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
		// parses in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(sDate);
		} catch (ParseException e) {
			Logger.error(TAG, "stringToDate", e, false);
		}
		return date;
	}

	/**
	 * function to show more friendly dated format(hours, days)
	 * @param timestamp
	 * @return
	 */
	public static String prettyDate(long timestamp) {

		long actualTime = System.currentTimeMillis();
		// The difference is in whole seconds. A timestamp in the future makes it negative, which
		// falls into the first branch.
		long diff = (actualTime - timestamp) / 1000;
		String day_diff_s;

		// Long division already truncates, so floor has no further effect; 200000 s gives 2 days.
		int day_diff = (int) Math.floor(diff / 86400);
		// Examples: 90 s gives "HACE UN MINUTO", 5000 s gives "HACE UNA HORA", 10000 s gives "HACE
		// 2 H." and 200000 s gives "HACE 2 DÍAS".
		if (diff <= 1)
			day_diff_s = "HACE UN SEGUNDO";
		else if (diff < 60)
			day_diff_s = "HACE " + diff + "SEG.";
		else if (diff < 120)
			day_diff_s = "HACE UN MINUTO";
		else if (diff < 3600) {
			day_diff_s = "HACE " + (int) Math.floor(diff / 60) + " MIN.";
		} else if (diff < 7200)
			day_diff_s = "HACE UNA HORA";
		else if (diff < 86400) {
			day_diff_s = "HACE " + (int) Math.floor(diff / 3600) + " H.";

		} else if (day_diff == 1)
			day_diff_s = "HACE UN DÍA";
		else
			day_diff_s = "HACE " + day_diff + " DÍAS";

		return day_diff_s;
	}

	/**
	 * function for format time from milliseconds
	 * @param milliSeconds
	 * @return
	 */
	public static String prettyTime(long milliSeconds) {
		// The cast applies to milliSeconds before the division, so the long is narrowed to int
		// first. Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s.
		int totalSeconds = (int) milliSeconds / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;

		// Hours appear only when non-zero: 3725000 ms prints "1:02:05", while 65000 ms prints
		// "01:05".
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	/**
	 * This will open the Interactive Content, and send nid, tracking and other attributes.
	 * If the content is not available will open as menu as usually
	 * @param currentActivity
	 */
	public static void openAhora(Activity currentActivity){
		String fromActivity=currentActivity.getLocalClassName();
		// The atcode context comes from IamatController. It supplies the "ahora" object for the
		// current broadcast and the "iamatEnabled" list of atcodes that have interactive content.
		JSONObject atcode_context = IamatController.getAtcodeContext(currentActivity,currentActivity.getString(R.string.atcode));

		JSONObject ahora = null;
		JSONArray iamatEnable=atcode_context.optJSONArray("iamatEnabled");
		ahora = atcode_context.optJSONObject("ahora");

		Gson gson = new GsonBuilder().create();

		// If there are interactive content then open it
		if(ahora != null){
			// The "tracking" object is optional. If it is absent, programa_tracking stays null
			// and no tracking extra is passed.
			Tracking programa_tracking = ahora.optJSONObject("tracking") == null ? null : gson.fromJson(ahora.optJSONObject("tracking").toString(), Tracking.class);
			String currentAtcode=ahora.optString("atcode");
			boolean enableAtcode=false;
			// The loop runs no iterations when iamatEnable is null, so a missing list leaves the
			// content disabled. It does not stop at the first match, but the outcome is the same.
			for(int i=0;iamatEnable!=null && i<iamatEnable.length(); i++){
				if(currentAtcode.equals(iamatEnable.optString(i))){
					enableAtcode=true;
				}
			}
			if(enableAtcode){
				Intent intent=new Intent(currentActivity, Interactivo.class);
				intent.putExtra("From_Activity",fromActivity);
				intent.putExtra("nid",ahora.optLong("nid"));
				intent.putExtra("Show_Title",ahora.optString("title"));
				intent.putExtra("atcode",currentAtcode);
				if(programa_tracking !=null){
					intent.putExtra("tracking",programa_tracking);
				}
				// Every branch uses CLEAR_TOP, so an existing instance of the target activity has
				// the activities above it finished instead of being stacked again.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// REQUEST_CODE_AHORA is shared by every screen opened from here. ShowFAB uses 121.
				currentActivity.startActivityForResult(intent,Const.REQUEST_CODE_AHORA);
			}
			// Otherwise open the menu
			else{
				Intent intent=new Intent(currentActivity, MainActivity.class);
				intent.putExtra("From_Activity", fromActivity);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentActivity.startActivityForResult(intent,Const.REQUEST_CODE_AHORA);
			}
		}
		// Otherwise open the menu
		else{
			Intent intent=new Intent(currentActivity, MainActivity.class);
			intent.putExtra("From_Activity",fromActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.startActivityForResult(intent,Const.REQUEST_CODE_AHORA);
		}
	}
	/**
	 * Same decision as openAhora, but without interactive content it tries a live stream next,
	 * then the program page. If "ahora" has neither a usable "vivo" nor a "nid", no activity is
	 * started.
	 */
	public static void openAhoraMessage(Activity currentActivity){
		String fromActivity=currentActivity.getLocalClassName();
		JSONObject atcode_context = IamatController.getAtcodeContext(currentActivity,currentActivity.getString(R.string.atcode));
		JSONObject ahora = null;
		JSONArray iamatEnable=atcode_context.optJSONArray("iamatEnabled");
		ahora = atcode_context.optJSONObject("ahora");

		Gson gson = new GsonBuilder().create();
		if(ahora != null){
			Tracking programa_tracking = null;
			try {
				// When "tracking" is missing, optJSONObject returns null and toString throws; the
				// catch logs it and programa_tracking stays null.
				programa_tracking = gson.fromJson(ahora.optJSONObject("tracking").toString(), Tracking.class);
			}catch (Exception e){
				Logger.error(TAG,"openAhoraMessage",e, true);
			}
			String currentAtcode=ahora.optString("atcode");
			boolean enableAtcode=false;
			for(int i=0;iamatEnable!=null && i<iamatEnable.length(); i++){
				if(currentAtcode.equals(iamatEnable.optString(i))){
					enableAtcode=true;
				}
			}
			if(enableAtcode){
				Intent intent=new Intent(currentActivity, Interactivo.class);
				intent.putExtra("From_Activity",fromActivity);
				intent.putExtra("nid",ahora.optLong("nid"));
				intent.putExtra("Show_Title",ahora.optString("title"));
				intent.putExtra("atcode",currentAtcode);
				if(programa_tracking !=null){
					intent.putExtra("tracking",programa_tracking);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentActivity.startActivityForResult(intent,Const.REQUEST_CODE_AHORA);
			}
			else{
				/* First, we need if there are vivo. If there are vivo, we need to play the vivo video. Else if there are nid id, and we look for the content.
				 If neither works, we fail completely.*/
				boolean hasvivo=false;
				String ahora_vivo_rtsp="";
				String ahora_youtube="";
				/* Need to check if there is a vivo in the current nid
				 * Either a rtsp or a youtubeVideo appears (or both)
				 * */
				JSONObject vivo = ahora.optJSONObject("vivo");
				if(vivo != null){
					// org.json's optString turns a JSON null into the text "null", so both that
					// text and the empty string count as absent. Either stream alone is enough to
					// treat the content as live.
					if(!vivo.optString("youtubeVideo").equals("null") && !vivo.optString("youtubeVideo").equals("")){
						hasvivo=true;
						ahora_youtube = vivo.optString("youtubeVideo").trim();
					}
					if(!vivo.optString("rtsp").equals("null") && !vivo.optString("rtsp").equals("")){
						hasvivo=true;
						ahora_vivo_rtsp = vivo.optString("rtsp").trim();
					}
				}
				if(hasvivo){//We have a vivo content
					String programa_title = ahora.optString("title").trim();
					long programa_nid = ahora.optLong("nid");
					String programa_rtsp=ahora_vivo_rtsp;
					String programa_youtube=ahora_youtube;
					QualitiesModel qualities=null;
					try {
						// Qualities come from the Gson model of the whole "ahora" object. Any
						// parse failure, or a null vivo, is caught and a null qualities extra is
						// sent.
						qualities=gson.fromJson(ahora.toString(), AhoraModel.class).vivo.qualities;
					}catch (Exception e){
						Logger.error(TAG,"gson.fromJson(ahora.toString(), AhoraModel.class);",e, true);
					}
					Intent intent=new Intent(currentActivity, Vivo.class);
					intent.putExtra("Show_Title",programa_title);
					intent.putExtra("nid", programa_nid);
					intent.putExtra("Show_Video_RTSP", programa_rtsp);
					intent.putExtra("Show_Youtube", programa_youtube);
					if(programa_tracking != null){
						intent.putExtra("tracking",programa_tracking);
					}
					intent.putExtra("Video_RTSP_list_OBJECT",qualities);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentActivity.startActivityForResult(intent, Const.REQUEST_CODE_AHORA);
				}
				else if (ahora.has("nid")){// We have to open the current nid
					long nid=ahora.optLong("nid");
					JSONArray array=null;
					try {
						array=ahora.getJSONArray("contenido");
					}catch (Exception e ){
						Logger.error(TAG,"ahora.getJSONArray(\"contenido\")",e, true);
					}
					// getStringArray returns null when "contenido" was missing, and in that case
					// the Show_Content extra is skipped.
					String[] contenido_ahora=getStringArray(array);
					Intent intent=new Intent(currentActivity, Programa.class);
					intent.putExtra("From_Activity",fromActivity);
					intent.putExtra("Show_Title", ahora.optString("title"));
					intent.putExtra("nid", nid);

					if(programa_tracking !=null){
						intent.putExtra("tracking",programa_tracking);
					}
					if(contenido_ahora != null ){
						intent.putExtra("Show_Content", contenido_ahora);
					}
					String programa_uri ="";
					try{
						programa_uri = ahora.optJSONObject("background").optJSONObject("mobile").optString("uri").replace("public://", currentActivity.getString(R.string.image_base_url));
					}catch (Exception e){
						Logger.error(TAG,"ahora.optJSONObject(\"background\")",e, true);
					}
					intent.putExtra("Show_Image_Uri",programa_uri);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentActivity.startActivityForResult(intent,Const.REQUEST_CODE_AHORA);
				}
			}
		}
		// Otherwise open the menu
		else{
			Intent intent=new Intent(currentActivity, MainActivity.class);
			intent.putExtra("From_Activity", fromActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.startActivityForResult(intent, Const.REQUEST_CODE_AHORA);
		}
	}

	public static Drawable drawableFromUrl(String url) {
		Drawable d = null;
		try {
			// Opens the URL and decodes a Drawable on the calling thread. It needs to run off the
			// main thread, where the network access throws and null is returned.
			d = Drawable.createFromStream((InputStream) new URL(url).getContent(), null);
		} catch (Exception e) {
			//Could not load image
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Depth-first: each child is unbound before the group's removeAllViews, since after removal
	 * getChildCount is 0 and the children could no longer be reached.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * A null input gives a null result rather than an empty array; elements are read with
	 * optString, so a missing element becomes an empty string.
	 */
	public static String[] getStringArray(JSONArray jsonArray){
		String[] stringArray = null;
		if(jsonArray != null){
			int length = jsonArray.length();
			stringArray = new String[length];
			for (int i=0;i<stringArray.length;i++){
				stringArray[i]=jsonArray.optString(i);
			}
		}
		return stringArray;
	}

	/**
	 * Valid only when the model exists and has a non-empty rtsp address; the other fields are not
	 * checked.
	 */
	public static boolean videoStreamIsValid(VideoStreamModel videoStream){
		boolean _return=false;
		if(videoStream != null && videoStream.rtsp != null && !videoStream.rtsp.isEmpty())
			_return=true;
		return _return;
	}

	/**
	 * Asynchronous: the request goes onto the shared Volley queue and the result arrives through
	 * the callback. The current versionCode is sent as a query parameter.
	 */
	public static void getLastVersion(final Context context,final LastVersionCallback callback){
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {

				Gson gson = new GsonBuilder().create();
				try {
					// A parse failure reports onFail with the exception message. Because
					// callback.onSuccess runs inside this same try, an exception thrown by it also
					// reaches onFail.
					AppVersionStatus version=gson.fromJson(jsonObject.toString(), AppVersionStatus.class);
					callback.onSuccess(version);
				}catch (Exception e){
					callback.onFail(e.getMessage());
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFail(error.getMessage());
			}
		};
		try {
			int versionCode= context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
			String url=context.getString(R.string.base_url_eltrece)+"services/android/update.json?version="+versionCode;
			JsonObjectRequest arrReq = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
			VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// This path calls onFail synchronously, before getLastVersion returns; the
			// empty-string prefix turns a null message into "null".
			callback.onFail("" + e.getMessage());
		}

	}

	/**
	 * Returns 1 when status 1 was saved for this exact build and at least two days have passed
	 * since the last alert (or none was recorded). Returns 2 when status 2 was saved for this
	 * build. Returns 0 otherwise. A status saved by an older build no longer matches after an
	 * upgrade, so it reads as 0.
	 */
	public static int GetVersionStatus(Context context){
		SharedPreferences prefs = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);
		int _return=0;
		if(prefs.getInt("UPDATE_STATUS",0)==1 && versionCheck(context)){
			if(NeedVersionAlert(context))
				_return=1;
			else
				_return=0;
		}
		else if(prefs.getInt("UPDATE_STATUS",0)==2 && versionCheck(context)){
			_return=2;
		}
		else _return=0;
		return _return;
	}

	private static boolean NeedVersionAlert(Context context){
		SharedPreferences prefs = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);
		long lastValueSaved=prefs.getLong("UPDATE_STATUS_LAST_CHECK",0);
		long currentTime=System.currentTimeMillis();
		long timeInterval=(currentTime-lastValueSaved);
		int minute=60*1000;
		int hour=60*60*1000;
		// 2 * 24 * 3600000 = 172,800,000 ms, which still fits in an int.
		boolean avisado=timeInterval>=2*24*hour; // two days
		// No stored check time (the default 0) always counts as due.
		if(lastValueSaved==0){
			avisado=true;
		}
		return avisado;
	}

	private static boolean versionCheck(Context context){
		SharedPreferences prefs = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);
		int currentVersion=0;
		try {
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Compares the running versionCode with the one setUpdate stored. That stored value ties
		// each saved status to the build that saved it.
		return currentVersion==prefs.getInt("UPDATE_STATUS_VERSION",0);
	}

	/**
	 * Stores the update status; if value=0 the stored version is reset to 0
	 * @param context
	 * @param value
	 */
	public static void setUpdate(Context context,int value){
		SharedPreferences prefs = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("UPDATE_STATUS",value);
		// The current versionCode is stored with any non-zero status, which is what versionCheck
		// later compares against.
		if(value!=0) {

			int versionCode = 0;
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			edit.putInt("UPDATE_STATUS_VERSION", versionCode);
		}else{
			edit.putInt("UPDATE_STATUS_VERSION",0);
		}
		// apply writes to disk asynchronously, but later reads through SharedPreferences in this
		// process already see the new values.
		edit.apply();

	}

	public static void setUpdateAlertLastChecked(Context context){
		Calendar cal = Calendar.getInstance();
		// The time-of-day fields are cleared before reading, so the stored mark is not the exact
		// moment of the call. NeedVersionAlert measures its two-day interval from this value.
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		long currentTime=cal.getTimeInMillis();
		SharedPreferences prefs = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=prefs.edit();
		edit.putLong("UPDATE_STATUS_LAST_CHECK",currentTime);
		edit.apply();
	}

	/**
	 * Receives the outcome of getLastVersion. The error text passed to onFail comes from an
	 * exception or a Volley error and can be null.
	 */
	public interface LastVersionCallback{

		public void onSuccess(AppVersionStatus version);
		public void onFail(String error);
	}

	public static boolean getIsArtInUse(){
		boolean isArt=false;
		String vmVersion=System.getProperty("java.vm.version");
		// The VM version property starts with "2" under ART, while Dalvik reports 1.x.
		if(vmVersion != null && vmVersion.startsWith("2")){
			isArt=true;
		}
		return isArt;
	}

	public static boolean isTablet(Context context){
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * A live stream counts only when the parsed "ahora.vivo" has a non-empty youtubeVideo or rtsp.
	 * The click listener captures title, nid, tracking and qualities at the time of this call, so
	 * later changes to atcode_context need another call. ahora.title must be present, since it is
	 * trimmed unconditionally.
	 */
	public static void ShowFAB(final Activity activity, FloatingActionButton fab, JSONObject atcode_context) {
		boolean hasvivo = false;
		if (atcode_context != null && atcode_context.optJSONObject("ahora") != null && atcode_context.optJSONObject("ahora").optJSONObject("vivo") != null) {
			Gson gson = new Gson();
			AhoraModel ahora = gson.fromJson(atcode_context.optJSONObject("ahora").toString(), AhoraModel.class);

			if (ahora.vivo != null) {

				String _ahora_youtube = "";
				String _ahora_vivo_rtsp = "";
				if (ahora.vivo.youtubeVideo != null && !ahora.vivo.youtubeVideo.equals("")) {

					hasvivo = true;
					_ahora_youtube = ahora.vivo.youtubeVideo.trim();
				}
				if (ahora.vivo.rtsp != null && !ahora.vivo.rtsp.equals("")) {

					hasvivo = true;
					_ahora_vivo_rtsp = ahora.vivo.rtsp.trim();
				}

				if (hasvivo) {
					final String ahora_vivo_rtsp = _ahora_vivo_rtsp;
					final String ahora_youtube = _ahora_youtube;
					final String programa_title = ahora.title.trim();
					final long programa_nid = ahora.nid;
					final Tracking programa_tracking = ahora.tracking;
					final QualitiesModel qualities = ahora.vivo.qualities;
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, Vivo.class);
							intent.putExtra("Show_Title", programa_title);
							intent.putExtra("nid", programa_nid);
							intent.putExtra("Show_Video_RTSP", ahora_vivo_rtsp);
							intent.putExtra("Show_Youtube", ahora_youtube);
							if (programa_tracking != null) {
								intent.putExtra("tracking", programa_tracking);
							}
							intent.putExtra("Video_RTSP_list_OBJECT", qualities);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivityForResult(intent, 121);
						}
					});
				}
			}
		}
		// Runs in every case, so a context without live content hides the button.
		showVivoButton(hasvivo, fab);
	}

	public static void showVivoButton(boolean toShow,FloatingActionButton fab){
		if (toShow) {
			// Animates only when the button is not already visible, so repeated calls while shown
			// do nothing.
			if (fab.getVisibility() != View.VISIBLE) {

				// Resets to invisible at scale 0 first, so the scale-in always starts from
				// nothing.
				setViewsVisibility(false,fab);
				final Animator scaleX = ObjectAnimator.ofFloat(fab, "scaleX", 0.0f, 1.0f);
				final Animator scaleY = ObjectAnimator.ofFloat(fab, "scaleY", 0.0f, 1.0f);
				Animator _scaleFab = together(scaleX, scaleY);
				_scaleFab.setTarget(fab);
				_scaleFab.addListener(new SetVisibleAnimatorListener(fab));
				// The button is made VISIBLE right away but stays at scale 0 through the 500 ms
				// delay; the end listener then forces full scale.
				_scaleFab.setStartDelay(500);
				_scaleFab.start();
				fab.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding has no animation: INVISIBLE keeps the button's layout space and the scale
			// drops to 0.
			setViewsVisibility(false, fab);
		}
	}

	private static void setViewsVisibility(boolean toShow,FloatingActionButton fab) {
		fab.setVisibility(toShow ? View.VISIBLE : View.INVISIBLE);
		float scale = toShow ? 1.0f : 0.0f;
		fab.setScaleX(scale);
		fab.setScaleY(scale);
	}

	/**
	 * Wraps the animators in an AnimatorSet so they start and run together as one Animator.
	 */
	private static Animator together(Animator... animators) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		return set;
	}

	/**
	 * On the end callback the target is forced to visible at full scale, whatever values the
	 * animation reached. Cancel and repeat do nothing, so a cancelled animation leaves the scale
	 * where it stopped.
	 */
	static class SetVisibleAnimatorListener implements Animator.AnimatorListener {
		private final FloatingActionButton target;

		SetVisibleAnimatorListener(FloatingActionButton target) {
			this.target = target;
		}

		@Override public void onAnimationStart(Animator animation) {}

		@Override public void onAnimationEnd(Animator animation) {
			setViewsVisibility(true, target);
		}

		@Override public void onAnimationCancel(Animator animation) {}

		@Override public void onAnimationRepeat(Animator animation) {}
	}

}
