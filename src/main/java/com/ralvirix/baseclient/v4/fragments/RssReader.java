/*
 * Downloads an RSS feed from the URL given at construction, parses its items into RssItem objects,
 * and caches the raw feed text in shared preferences under AtcodeManager.currentAtcode, keyed by
 * the feed URL. parseRss(Context) opens an uncached connection, reads the stream into a string,
 * parses it with parseRss(String) and then stores that string. getCachedItems returns the stored
 * text, or an empty string, which a caller can pass to parseRss(String) without going to the
 * network.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssReader {

	String mFeedURL;

	public RssReader(String feedUrl) {

		this.mFeedURL = feedUrl;
	}

	/**
	 * Returns raw feed text, not parsed items. An empty string means nothing is stored for this
	 * feed URL under the current atcode.
	 */
	public String getCachedItems(Context context){
		String ret = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, mFeedURL);
		if(null == ret){
			ret = "";
		}
		return ret;
	}

	private String inputStream2String(InputStream is) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		// is.available() only sets the builder's starting capacity; the builder grows as lines are
		// added. Every line is followed by a newline and then a carriage return.
		StringBuilder total = new StringBuilder(is.available());
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line).append('\n');
			total.append('\r');

		}
		return total.toString();
	}

	/**
	 * Returns null when opening the connection or getting its stream throws an IOException,
	 * because the exception is swallowed here.
	 */
	public InputStream getInputStream(URL url) {
		InputStream stream =null;
		try {
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			stream = urlConnection.getInputStream();
		} catch (IOException e) {
		}
		return stream;
	}

	/**
	 * Inner class, so each item belongs to a reader instance. Only parseRss(String) fills its
	 * fields; any tag an item lacks leaves the matching field null, except youtubeIDS, which
	 * always starts as an empty list.
	 */
	public class RssItem {

		String tittle,link, contentEncoded;

		//ids of youtube videos taken from the item's media:content urls
		List<String> youtubeIDS;

		String comments;
		String pubDate; 
		String imageUrl;

		String description;

		public String getTitle(){
			return tittle;
		}

		public String getLink(){
			return link;
		}

		public String getComments(){
			return comments;
		}

		public String getDescription(){
			return description;
		}

		public String getPubDate(){
			return pubDate;
		}

		public String getImageURL(){
			return imageUrl;
		}
		
		public String getContentEncoded(){
			return contentEncoded;
		}
		
		public List<String> getYoutubeIDS(){
			return youtubeIDS;
		}

	}

	/**
	 * Makes a single pass over the parser events. Field tags outside an item are ignored, and an
	 * item joins the list only when its closing item tag is reached. A parse or read error is
	 * printed and the items gathered so far are returned, so bad input gives a partial or empty
	 * list instead of an exception.
	 */
	public ArrayList<RssItem> parseRss(String rssData)
	{
		ArrayList<RssItem> itemsList = new  ArrayList<RssItem>();
		boolean insideItem = false;
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			// With namespaces off, prefixed names such as content:encoded and media:content arrive
			// as plain tag names, which is what the name checks below compare against.
			factory.setNamespaceAware(false);

			XmlPullParser xpp = factory.newPullParser();
			InputStream is = new ByteArrayInputStream(rssData.getBytes("UTF-8"));

			xpp.setInput(is, "UTF_8");

			int eventType = xpp.getEventType();
			// Starting item, so rssItem is never null. It is replaced at each opening item tag and
			// is added to the list only when an item closes.
			RssItem rssItem = new RssItem();
			rssItem.youtubeIDS = new ArrayList<String>();
			
			while (eventType != XmlPullParser.END_DOCUMENT)  {
				if(eventType == XmlPullParser.START_TAG) {
					if(xpp.getName().equalsIgnoreCase("item")) {
						rssItem = new RssItem();
						rssItem.youtubeIDS = new ArrayList<String>();
						
						insideItem = true;
					}
					else if(xpp.getName().equalsIgnoreCase("title") ) {
						if (insideItem)
							rssItem.tittle = xpp.nextText();
					}
					else if(xpp.getName().equalsIgnoreCase("link")) { 
						if (insideItem)
							rssItem.link =  xpp.nextText();
					}
					else if(xpp.getName().equalsIgnoreCase("comments")) {
						if (insideItem)
							rssItem.comments =  xpp.nextText();
					}
					else if(xpp.getName().equalsIgnoreCase("description")) {
						// Takes the first <img .../> out of the description. When there is none,
						// the whole text is kept as the description.
						if (insideItem) {
							String descAndImage = xpp.nextText();
							int start = descAndImage.indexOf("<img");
							if (start < 0) {
								rssItem.description = descAndImage;
							} else {
							int end = descAndImage.indexOf("/>", start);
							String imageTag = descAndImage.substring(start, end + 2);
							rssItem.imageUrl = imageTag.replace("<img src", "");
							rssItem.imageUrl = rssItem.imageUrl.replace("/>", "");
							rssItem.imageUrl = rssItem.imageUrl.replace(" ", "");
							rssItem.imageUrl = rssItem.imageUrl.substring(2, rssItem.imageUrl.length() - 1);
							rssItem.imageUrl = rssItem.imageUrl.replace("http://", "");
							rssItem.imageUrl = "http://" + URLEncoder.encode(rssItem.imageUrl, "UTF-8");
							rssItem.imageUrl = rssItem.imageUrl.replace("%2F", "/");
							rssItem.description = descAndImage.replace(imageTag, "");
							Log.d("rss.imageurl", rssItem.imageUrl);
							}
						}
					}
					else if(xpp.getName().equalsIgnoreCase("pubDate")) {
						if (insideItem)
							rssItem.pubDate = xpp.nextText();
					}
					else if(xpp.getName().equalsIgnoreCase("content:encoded")) {
						if (insideItem)
							rssItem.contentEncoded =  xpp.nextText();
					}
					else if(xpp.getName().equalsIgnoreCase("media:content")) {
						if (insideItem){
							// The id is the v query parameter of the url attribute. A url without
							// one adds an empty string, so the list can hold empty entries.
							String youtubeUrl = xpp.getAttributeValue(null, "url");
							String youtubeID = this.getYoutubeID(youtubeUrl);
							
							Log.d("rss.youtubeUrl", "url: " +youtubeUrl);
							rssItem.youtubeIDS.add(youtubeID);	
						}
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					// The next opening item tag creates a fresh object, so items added here never
					// share fields.
					if(xpp.getName().equalsIgnoreCase("item")) {
						insideItem=false;
						itemsList.add(rssItem);
						Log.d("rss.item", "size" + itemsList.size());
						Log.d("rss.title", rssItem.tittle);
					}
				}

				eventType = xpp.next();
			} // End loop

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return itemsList;
	}
	
	private String getYoutubeID(String youtubeUrl){
		String youtubeID = "";
		Uri uri = Uri.parse(youtubeUrl);
		// For example, a url ending in watch?v=abc gives abc; a missing parameter comes back null
		// and becomes an empty string below.
		youtubeID = uri.getQueryParameter("v");
		
		if(null == youtubeID){
			youtubeID = "";
		}
		
		return youtubeID;
	}


	/**
	 * A malformed feed URL throws MalformedURLException, an IOException, to the caller. The text
	 * is cached only after parsing returns, and parseRss(String) catches its own errors, so text
	 * that fails to parse is still stored. A null context skips caching.
	 */
	public ArrayList<RssItem> parseRss(Context context) throws IOException 
	{
		URL url = new URL(mFeedURL);
		Log.d("rss.url", "parsing " + mFeedURL);
		// Create the connection.
		InputStream is = getInputStream(url);
		String output = inputStream2String(is);
		Log.d("rss.output",output );

		ArrayList<RssItem> itemList = parseRss(output);

		if(context != null){
			Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, mFeedURL, output);
		}
		return itemList;
	}


}
