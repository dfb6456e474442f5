package com.ralvirix.baseclient.v4.chat;

import android.content.Context;
import android.util.Log;

import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
	private static String attendees=null;
	private static String messages=null;
	
	public static HashMap<String,JSONObject> attendeesHashMap = new HashMap<String,JSONObject>();
	public static ArrayList<String> openedChatIDsList = new ArrayList<String>();
	public static ArrayList<String> unreadMessagesUserList = new ArrayList<String>();
	
	public static HashMap<String,String> userLastMessageHashMap = new HashMap<String,String>();
	public static HashMap<String,Long> userLastMessageTimestampHashMap = new HashMap<String,Long>();
	
	/**
	 * Returns the cached copy at once (prefs or last response, may be null) and delivers fresh
	 * data later through the callback; the callback runs before the cache is updated.
	 */
	public static String getMessages(final Context context,final MessagesCallback messagesCallback){
		if (messages == null) {
			messages = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, "messages");
		}
		String url = "atcode/"+AtcodeManager.currentAtcode+"/chat/messages";

		ApiCalls.get(url,null,new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
			@Override
			public void onFailure(String arg0, Throwable arg1) {
				Log.d("error","falla="+arg1.toString());
				super.onFailure(arg0, arg1);
			}
			@Override
			public void onSuccess(String s) {
				messagesCallback.onMessages(s);
				messages = s;
				super.onSuccess(s);
			}
		});
		return messages;
	}
	
	
	/**
	 * Returns cached attendees at once and refreshes from the server; on success the map is
	 * rebuilt before the callback runs, so callbacks can read attendeesHashMap.
	 */
	public static String getAttendees(final Context context,final AttendeesCallback attendeesCallback){
		if (attendees == null) {
			attendees = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, "attendies");
			if (attendees != null && !attendees.equals("")) {
				setAttendees(context, attendees);
			}
		}
		String url = "atcode/"+AtcodeManager.currentAtcode+"/attendees";

		ApiCalls.get(url,null,new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
			@Override
			public void onFailure(String arg0, Throwable arg1) {
				Log.d("error","falla="+arg1.toString());
				super.onFailure(arg0, arg1);
			}
			@Override
			public void onSuccess(String s) {

				Log.d("chat","respuesta="+s);

				if (s!=null) {
					Log.d("chat","respuesta="+s);
					setAttendees(context, s);
					attendeesCallback.onAtendees(s);
				}
				
				super.onSuccess(s);
			}
		});
		

		
		return attendees;
	}
	
	/**
	 * Entries are only added or overwritten, never removed, so attendees that disappear from the
	 * server stay in the map. Malformed JSON leaves the map unchanged but the string is still
	 * saved.
	 */
	public static void setAttendees(Context context,String attendeeslist){
		attendees = attendeeslist;
		Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, "attendies", attendeeslist);
		JSONArray jArray;
		try {
			jArray = new JSONArray(attendees);
			for (int i=0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				attendeesHashMap.put(jObj.getString("_id"), jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public interface AttendeesCallback{
		public void onAtendees(String atendeesJsonStr);
	}
	public interface MessagesCallback{
		public void onMessages(String messagesJsonStr);
	}
	
	/**
	 * When the id is still unknown after the refresh, attendeesHashMap.get(id) is null and the
	 * inner callback throws.
	 */
	public static void getAttendeeData(final Context context, final String id,final AttendeesCallback attendeesCallback){
		JSONObject attendeesJSON = attendeesHashMap.get(id);
		if (attendeesJSON != null) {
			attendeesCallback.onAtendees(attendeesJSON.toString());
		}else{
			getAttendees(context, new AttendeesCallback() {
				
				@Override
				public void onAtendees(String atendeesJsonStr) {
					attendeesCallback.onAtendees(attendeesHashMap.get(id).toString());
				}
			});
		}
	}
	
	public static void getAttendeeUserName(final Context context, final String id,final AttendeesCallback attendeesCallback){
		getAttendeeData(context, id,new AttendeesCallback() {
			@Override
			public void onAtendees(String atendeesJsonStr) {
				try {
					attendeesCallback.onAtendees(attendeesHashMap.get(id).getJSONObject("data").getString("name"));
				} catch (JSONException e) {
					attendeesCallback.onAtendees(null);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Messages are walked oldest first, so each user's last message and timestamp end as the
	 * newest. Only users found in attendeesHashMap become chats; fetch attendees first.
	 */
	public static ArrayList<String> getUserIDsListFromMessages(Context context,String messages){
		JSONObject jObject;
		ArrayList<String> userIds = new ArrayList<String>();
		try {
			
			JSONArray jArray = sortJsonArray(new JSONArray(messages));
			for (int i=0; i < jArray.length(); i++) {
				jObject = jArray.getJSONObject(i);
				String to = jObject.getString("to");
				String from = jObject.getString("from");
				
				String userID2Add = null;
				// Picks the other party: "to" unless it is the current user or already listed,
				// else "from".
				if (!to.equals(UserDataManager.userID) && !userIds.contains(to)){
					userID2Add = to;
				} else if(!from.equals(UserDataManager.userID) && !userIds.contains(from)){
					userID2Add = from;
				}
				if (userID2Add!=null && ChatManager.attendeesHashMap.get(userID2Add)!=null) {
					userIds.add(userID2Add);					
				}
				if (to.equals(UserDataManager.userID)) {
					userLastMessageHashMap.put(from, jObject.getString("message"));
					userLastMessageTimestampHashMap.put(from, jObject.getLong("time"));
				}else{
					userLastMessageHashMap.put(to, jObject.getString("message"));
					userLastMessageTimestampHashMap.put(to, jObject.getLong("time"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A user is unread when no "_TS" was saved for them or the saved time is older than their
		// newest message; e.g. saved 1000 and newest 1500 marks them unread. The list is only
		// added to here.
		openedChatIDsList = userIds;
		for (int i = 0; i < openedChatIDsList.size(); i++) {
			String idtest = openedChatIDsList.get(i);
			String tsSaved = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, idtest+"_TS");
			if (tsSaved!=null) {
				Long savedTS =  Long.parseLong(tsSaved);
				if (savedTS < userLastMessageTimestampHashMap.get(idtest)) {
					Log.d("chat_TS", "added="+idtest);
					if (!unreadMessagesUserList.contains(idtest)) {
						unreadMessagesUserList.add(idtest);
					}
				}
			}else{
				Log.d("chat_TS", "added="+idtest);
				if (!unreadMessagesUserList.contains(idtest)) {
					unreadMessagesUserList.add(idtest);
				}
			}
		}
		return userIds;
	}
	
	
	
	// sorts the messages by their "time" field, oldest first
	public static JSONArray sortJsonArray(JSONArray array) throws JSONException {
	     List<JSONObject> jsons = new ArrayList<JSONObject>();
	     for (int i = 0; i < array.length(); i++) {
	          jsons.add(array.getJSONObject(i));
	     }
	     
	     Collections.sort( jsons, new Comparator<JSONObject>() {
	         @Override
	       public int compare(JSONObject lhs, JSONObject rhs) {
	           int comp = -1;
	          try {
	        	  Long lid = lhs.getLong("time");
	        	  Long rid = rhs.getLong("time");
				  comp = lid.compareTo(rid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	          return comp;
	       }
	       
	  });
	     
	     return new JSONArray(jsons);
	}
}
