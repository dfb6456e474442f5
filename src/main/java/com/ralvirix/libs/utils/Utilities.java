/*
 * Static helpers shared across the app: preference storage, connectivity checks, unit conversion,
 * relative time text, Twitter-style link styling, and measuring list and grid heights. Preference
 * data goes into a preferences file named by the atcode argument, under the label as key. The
 * media and feed savers build on the string save and load helpers. Two static lookup maps stay
 * null until their create methods run. Some helpers read or fill shared state in AtcodeManager
 * (medias, bodyTextColor, fontFace).
 */
package com.ralvirix.libs.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.libs.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	
	/**
	 * Maps side-menu keys to labels from string resources; null until createDefaultSideMenuTable
	 * runs.
	 */
	public static HashMap<String, String> mDefaultSideMenu;
	/**
	 * Maps side-menu keys to other key names; null until createAtcodeInfoLookUpHashTable runs.
	 */
	public static HashMap<String, String> mAtcodeInfoLookUpHashTable;
	
	/**
	 * Scans the installed applications in order and returns true at the first exact package-name
	 * match, false if none matches.
	 */
	public static boolean isPackageExists(Context ctx, String targetPackage){
	    PackageManager pm = ctx.getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(targetPackage)){
	        	return(true);
	        }
	    }
	    return(false);
	}
	
	public static void createDefaultSideMenuTable(Context context){
		// Each call replaces the whole map, so the labels come from the resources of the context
		// passed in.
		mDefaultSideMenu = new HashMap<String, String>();
		mDefaultSideMenu.put("home", context.getString(R.string.side_menu_home));
		mDefaultSideMenu.put("login", context.getString(R.string.side_menu_profile));
		mDefaultSideMenu.put("appInfo", context.getString(R.string.side_menu_appInfo));
		mDefaultSideMenu.put("live", context.getString(R.string.side_menu_live));
		mDefaultSideMenu.put("map", context.getString(R.string.side_menu_map));
		mDefaultSideMenu.put("people", context.getString(R.string.side_menu_people));
		mDefaultSideMenu.put("plan", context.getString(R.string.side_menu_plan));
		mDefaultSideMenu.put("ranking", context.getString(R.string.side_menu_ranking));
		mDefaultSideMenu.put("twitterfeed", context.getString(R.string.side_menu_twitter));
		mDefaultSideMenu.put("facebookfeed", context.getString(R.string.side_menu_facebook));
		mDefaultSideMenu.put("feedback", context.getString(R.string.side_menu_feedback));
		// "userFeedback" shares the same label as "feedback".
		mDefaultSideMenu.put("userFeedback", context.getString(R.string.side_menu_feedback));
		mDefaultSideMenu.put("agenda", context.getString(R.string.side_menu_agenda));
		mDefaultSideMenu.put("uploadMedia", context.getString(R.string.side_menu_upload_media));
	}
	
	public static void createAtcodeInfoLookUpHashTable(Context context){
		mAtcodeInfoLookUpHashTable = new HashMap<String, String>();
		// Only four keys are mapped, and "appInfo" and "login" map to different names ("about",
		// "badge").
		mAtcodeInfoLookUpHashTable.put("appInfo", "about");
		mAtcodeInfoLookUpHashTable.put("login", "badge");
		mAtcodeInfoLookUpHashTable.put("map", "map");
		mAtcodeInfoLookUpHashTable.put("people", "people");
	}
	
	/**
	 * Builds an identifying string ending in the app's version code. For example, with the flag
	 * false, package "com.x" and version code 42 it gives "IamatApp/com.x.Android.42". With the
	 * flag true, the OS release and language part comes first.
	 */
	public static String getVersions(Context ctx, boolean androidBuildVersion){
		String packageName = ctx.getPackageName();
		String versions;
		
		if(androidBuildVersion){
			versions = " (Android OS " + Build.VERSION.RELEASE + "; " + Locale.getDefault().getLanguage() + ") ";
			versions += "IamatApp/" + packageName + ".Android.";
		}else{
			versions = "IamatApp/" + packageName + ".Android.";
		}
		
		// If the package lookup fails, the stack trace is printed and the string ends at
		// "Android." with no version code.
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			versions += pInfo.versionCode;
			
			List<ApplicationInfo> infos = ctx.getPackageManager().getInstalledApplications(0);
			infos.size();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		return(versions);
	}
	
	/**
	 * atcode names the preferences file and mode 0 keeps it private. commit writes synchronously.
	 * A null context silently saves nothing.
	 */
	public static void saveStringToSharedPrefs(Context ctx, String atcode, String label, String data){
		if (ctx != null) {
			SharedPreferences pref = ctx.getSharedPreferences(atcode, 0); 
			SharedPreferences.Editor editor = pref.edit(); 
			editor.putString(label, data);
			editor.commit();
		}
	}
	
	/**
	 * Returns null both when the context is null and when the label has never been saved.
	 */
	public static String loadStringFromSharedPrefs(Context ctx, String atcode, String label){
		String value = null;
		if (ctx != null) {
			SharedPreferences pref = ctx.getSharedPreferences(atcode, 0);
			value = pref.getString(label, null); // label is the key
		}
		
		return (value);
	}
	
	/**
	 * Unlike the string variants there is no null check, so ctx must be non-null.
	 */
	public static void saveBooleanToSharedPrefs(Context ctx, String atcode, String label, boolean data){
		SharedPreferences pref = ctx.getSharedPreferences(atcode, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(label, data);
		editor.commit();
	}
	
	/**
	 * defbool is returned when the label has never been saved.
	 */
	public static boolean loadBooleanFromSharedPrefs(Context ctx, String atcode, String label, boolean defbool){
		SharedPreferences pref = ctx.getSharedPreferences(atcode, 0);
		return pref.getBoolean(label, defbool);
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline density. At 320 dpi the factor is 2, so 100 px becomes 50 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	/**
	 * Inverse of convertPixelsToDp. At 480 dpi, 10 dp gives 30 px; a null context gives 0.
	 */
	public static float convertDpToPixel(float dp, Context context){
		float pixels = 0;
		if(context!=null){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    pixels = dp * (metrics.densityDpi / 160f);
		}
	    return pixels;
	}
	
	/**
	 * Every element must be an object with an "_id". It is stored in the map and in preferences
	 * under "media_" plus the id. A duplicate id overwrites the earlier entry. A JSON error stops
	 * the loop, but elements already handled stay saved.
	 */
	public static void saveMediasToShared(Context context, String atcode, String medias, HashMap<String, String> mediasHM){
		JSONArray mediasj;
		try {
			mediasj = new JSONArray(medias);
			for(int i=0; i<mediasj.length(); i++){
				String id = mediasj.getJSONObject(i).getString("_id");
				String idData = mediasj.getJSONObject(i).toString();
				mediasHM.put(id, idData);
				
				//save to shared preference
				saveStringToSharedPrefs(context, atcode, "media_"+id, idData);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean internetIsAvailable (Context context){
		// A null context reports no connection instead of throwing.
		if (context!=null) {
	        
	        ConnectivityManager cm = (ConnectivityManager)
	                context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static String addFontandColor2Webview(String htmlAsString, String color, String font){
		// indexOf returns -1 when there is no "<head>", which plus 6 gives 5, so the style is
		// inserted at the very start. With "<html><head>…" the index is 6 and insertion happens at
		// 12, just after the tag.
		int place = (htmlAsString.indexOf("<head>")+6);
		if(place==5){
			place = 0;
		}
		String pre = htmlAsString.substring(0, place);
		String post = htmlAsString.substring(place);
		
		// The font name is used both as the asset file name under fonts and as the CSS font-family
		// for every element.
		String outString = pre+"<style type=\"text/css\">@font-face {font-family: 'clanbook';src: url('file:///android_asset/fonts/"+font+".ttf');}* { font-family: "+font+"; color: "+color+"; }</style>"+post;
		
		return(outString);
	}
	

	/*
	 * Converts timestamp to a short relative date
	 * */
	public static String prettyDate(long timestamp, Context context) {
		long actualTime = System.currentTimeMillis();
		// diff is in whole seconds. A timestamp in the future gives a negative diff and lands in
		// the first branch.
		long diff = (actualTime - timestamp) / 1000;
		// Integer division already truncates, so day_diff is at least 1 exactly when diff reaches
		// 86400 and the last branch always catches the remaining cases.
		double day_diff = Math.floor(diff / 86400);
		
		String text = null;

		if (diff < 60) {
			text = context.getString(R.string.chat_when_now);
		} else if (diff < 120) {
			text = "1m";
		} else if (diff < 3600) {
			text = (int) Math.floor(diff / 60) + "m";
		} else if (diff < 7200) {
			text = "1h";
		} else if (diff < 86400){
			// Example: diff 7300 gives 7300 / 3600 = 2, so "2h"; diff 5400 falls in the previous
			// branch as "1h".
			text = (int) Math.floor(diff / 3600) + "h";
		} else if (day_diff >= 1) {
			// Formats a two-digit day of month followed by the abbreviated month name in the
			// default locale.
			text = String.format("%td %tb", timestamp,timestamp);
		}
		
		return(text);
	}
	
	/*
	 * Converts timestamp to a localized relative date
	 * */
	public static String prettyDateMarqueeze(Context context, long timestamp) {
		// Uses the same thresholds as prettyDate but builds localized phrases from string
		// resources.
		long actualTime = System.currentTimeMillis();
		long diff = (actualTime - timestamp) / 1000;
		double day_diff = Math.floor(diff / 86400);
		
		String text = null;

		if (diff < 60) {
			text = context.getString(R.string.less_than_a_minute);
		} else if (diff < 120) {
			text = context.getString(R.string.one_minute);
		} else if (diff < 3600) {
			String happened = context.getString(R.string.happened);
			// Example: diff 600 gives the "happened" text, then "10", then the "minutes" text.
			text = String.format(happened + " %s", (int) Math.floor(diff / 60) + " " + context.getString(R.string.minutes));
		} else if (diff < 7200) {
			text = context.getString(R.string.one_hour);
		} else if (diff < 86400){
			String happened = context.getString(R.string.happened);
			text = String.format(happened + " %s", (int) Math.floor(diff / 3600) + " " + context.getString(R.string.hours));
		} else if (day_diff >= 1) {
			Date date = new Date(timestamp);
			text = context.getString(R.string.happened_on) + " "+ date.toLocaleString();
		}
		
		return(text);
	}
	
	
	public static void linkyfyTweeter(TextView tv){
		tv.setLinksClickable(true);
		tv.setLinkTextColor(Color.GRAY);

		// Rewrites each matched span into a link target. The checks test whether the text contains
		// "@" or "#", in that order, and strip the first character for handles and tags. The hash
		// is sent URL-encoded as %23 in the search query. Text with none of these and no "http"
		// gets an empty target.
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
	        public final String transformUrl(final Matcher match, String url) {
	            if(url.contains("@")){
	            	return("http://twitter.com/"+url.substring(1));
	            }else if(url.contains("#")){
	            	return("https://twitter.com/search?q=%23"+url.substring(1));
	            }else if(!url.contains("http")){
	            	return("");
	            }else{
	            	return(url);
	            }
	            
	        }
	    };
	    
		
	    // Matches http, https, ftp and file URLs, requiring the last character to be one that is
	    // not usually trailing punctuation.
	    String regex = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

	    // Hashtags also accept accented vowels. Handles accept letters, digits, underscore and
	    // hyphen.
	    Pattern pattern = Pattern.compile( "(@([A-Za-z0-9_-]+))|(#([A-Za-z0-9_áéíóúÁÉÍÓÚ-]+))|"+regex );
	    
	    // An empty scheme means the filter's output is used as the link exactly as returned.
	    String scheme = "";
	    Linkify.addLinks(tv, pattern, scheme, null, mentionFilter);
	}
	
	public static void addTwitterTextViewToContainer(Context context, LinearLayout llo, String text, String bodyTextColor, Typeface fontFace){
		
		TextView tv = new TextView(context);
		// Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
		int defColor = Color.parseColor(bodyTextColor);
		tv.setTypeface(fontFace);
		tv.setTextColor(defColor);
		tv.setText(text);

		Utilities.linkyfyTweeter(tv);
		
		llo.addView(tv);
	}
	public static void addTwitterTextViewToContainer(Context context, LinearLayout llo, String text){
		
		TextView tv = new TextView(context);
		// Same as the overload above but takes color and font from AtcodeManager's shared fields,
		// so those must be set first.
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		tv.setTypeface(AtcodeManager.fontFace);
		tv.setTextColor(defColor);
		tv.setText(text);

		Utilities.linkyfyTweeter(tv);
		
		llo.addView(tv);
	}
	
	public static boolean validEmail(String email){
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// The whole string must match the platform email pattern, not just a part of it.
		return pattern.matcher(email).matches();
	}
	
	public static void saveFeedsToShared(Context context, String atcode, String dataName, JSONArray data){
		JSONArray oldData = null;
		// Keeps at most 20 entries, newest first. With 5 new items and 30 stored, it saves the 5
		// new then the first 15 old ones.
		JSONArray newData = new JSONArray();
		
		try {
			String oldDataString = loadStringFromSharedPrefs(context, atcode, dataName);
			
			if(oldDataString!=null) oldData = new JSONArray(oldDataString);
			
			// With null data nothing is copied, so an empty array replaces what was stored.
			if(data!=null) {
				int lenActual = data.length();
				lenActual = (lenActual>20)?20:lenActual;
				
				for(int i=0; i<lenActual; i++){
					newData.put(data.get(i));
				}
				int difLen = 20-lenActual;
				
				if(oldData!=null){
					// If the old array holds fewer than difLen items, get throws JSONException.
					// The catch below then lets the partly filled array be saved.
					for(int i=0; i<difLen; i++){
						newData.put(oldData.get(i));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even after an exception, saving whatever newData holds at that point.
		Utilities.saveStringToSharedPrefs(context, atcode, dataName, newData.toString());
	}

	/**
	 * Like saveMediasToShared but fills only AtcodeManager.medias and writes nothing to
	 * preferences.
	 */
	public static void saveMediasFromJSON(Context context, String medias) {
		JSONArray mediasj;
		try {
			mediasj = new JSONArray(medias);
			for(int i=0; i<mediasj.length(); i++){
				JSONObject jsonOBJ = mediasj.getJSONObject(i);
				String id = jsonOBJ.getString("_id");
				AtcodeManager.medias.put(id, jsonOBJ.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isOnline(Context context) {
        boolean online = false;

        // Unlike internetIsAvailable, context must be non-null; a missing manager is logged and
        // reported as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            if (manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected()) {
                online = true;
            }
        }
        else {
            Log.e("error","cManager is null");
        }

        return online;
    }
	
	/**
	 * Measures every row so the list's height fits all its items, plus dividers between them.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }

	    // UNSPECIFIED mode lets each row measure its natural size rather than being constrained.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // The previous row view is passed back as the convertView, so the adapter may reuse
	        // one view for measuring.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0) {
	            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        }
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers sit only between rows, so there is one fewer than the number of items.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	// GridView
	@SuppressLint("NewApi")
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int itemPerRow) {
		Log.d("setGridView", "no sms grid");
	    ListAdapter listAdapter = gridView.getAdapter();
	    // An empty adapter returns early because only item 0 is measured below.
	    if (listAdapter == null || listAdapter.getCount() == 0) {
	        return;
	    }

	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    int totalHeight = 0;
		// Splits the grid width among the columns so one cell can be measured.
		desiredWidth = desiredWidth/itemPerRow;
		
		View view = listAdapter.getView(0, null, gridView);
    	view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    	view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
    	// Only the first cell is measured, so the total is right only if all cells share its
    	// height.
    	int palpableHeight = view.getMeasuredHeight();
    	// Example: 7 items at 3 per row gives ceil(2.33) = 3 rows; with cells 100 high that is 300
    	// before spacing.
    	float totalRow = (float) Math.ceil((float)listAdapter.getCount()/(float)itemPerRow);
    	totalHeight = palpableHeight*(int)totalRow;

	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
		Log.d("setGridView", "api " + Build.VERSION.SDK_INT);
	    if(Build.VERSION.SDK_INT>=16){
	    	// Spacing is added once per gap between rows, so with 6 items in 2 rows of 3 it adds
	    	// 1 spacing.
	    	totalHeight += gridView.getVerticalSpacing() *  ((int)totalRow - 1);
	    }else{
	    	// Below API 16 the grid's vertical spacing is not read here, so a fixed 10 per row
	    	// gap is used instead.
	    	totalHeight += ((int)totalRow - 1)*10;
	    }
	    Log.d("setGridView", "total " + totalHeight);
	    params.height = totalHeight;
	    
	    gridView.setLayoutParams(params);
	    gridView.requestLayout();
	}
	
	// GridView -> SMS
	@SuppressLint("NewApi")
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int desiredWidth,int itemPerRow) {
		// Same as the overload above, but the caller supplies the full width. Only a null adapter
		// is checked, so the adapter must have at least one item.
		Log.d("setGridView", "sms grid");
	    ListAdapter listAdapter = gridView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }
	    int totalHeight = 0;
		desiredWidth = desiredWidth/itemPerRow;
		
		View view = listAdapter.getView(0, null, gridView);
    	view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    	view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
    	int palpableHeight = view.getMeasuredHeight();
    	float totalRow = (float) Math.ceil((float)listAdapter.getCount()/(float)itemPerRow);
    	totalHeight = palpableHeight*(int)totalRow;

	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
		Log.d("setGridView", "api " + Build.VERSION.SDK_INT);
	    if(Build.VERSION.SDK_INT>=16){
	    	totalHeight += gridView.getVerticalSpacing() *  ((int)totalRow - 1);
	    }else{
	    	totalHeight += ((int)totalRow - 1)*10;
	    }
	    Log.d("setGridView", "total " + totalHeight);
	    params.height = totalHeight;
	    
	    gridView.setLayoutParams(params);
	    gridView.requestLayout();
	}
	
	private static String Padding(String original, int total, char paddingChar, boolean left) {
        // Adds one character per pass until the length reaches total. For example, "7" padded left
        // to 3 with '0' gives "007". Strings already at or over total come back unchanged.
        int diff = total-original.length();
        if (diff > 0) {
        	for (int i = 0; i < diff; i++) {
        		if (left) {
        			original = paddingChar + original;
        		} else {
        			original = original + paddingChar;
        		}
        	}
        }
        return original;
	}
	
	public static String PaddingLeft(String original, int total, char paddingChar) {
		return Padding(original, total, paddingChar, true);
	}
	public static String PaddingRight(String original, int total, char paddingChar) {
		return Padding(original, total, paddingChar, false);
	}
	
	
	public static boolean isTablet(Context context){
		// The value comes from a boolean resource, so it depends on which resource qualifiers
		// match the device.
		return(context.getResources().getBoolean(R.bool.isTablet));
	}
}
