/*
 * Turns a JSON array of feed posts into list rows. The constructor parses the text once, getCount
 * reports its length, and getView builds each row from the post at that index: author name and
 * avatar, text, an optional picture, and a tap action that opens the post. Images load through
 * ImageHelper into the row's views. markFacebookLinks is a static helper for any TextView.
 * publishFeedDialog opens a feed dialog on the active session and reports the outcome in a toast.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListViewAdapter extends BaseAdapter {
    /**
     * Parsed posts. This stays null when the constructor's text fails to parse; mCantidad then
     * stays 0, so the list never asks for a row.
     */
    private JSONArray mJArray;
    private LayoutInflater mInflater;
    /**
     * Post count, cached once from the parsed array and returned by getCount.
     */
    private int mCantidad;
    private Context mContext;
 
    public FacebookListViewAdapter(Context context, String data ) {
    	mContext=context;
        
        try {
        	
        	mJArray=new JSONArray(data);
        	mCantidad=mJArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInflater = LayoutInflater.from(mContext); 
    }
 
    public static void markFacebookLinks(TextView tv)
    {
    	tv.setLinksClickable(true);
        tv.setLinkTextColor(Color.GRAY);
        
    	Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
    	        public final String transformUrl(final Matcher match, String url) {
    	            return (!url.contains("http")) ? "": url;
    	        }
    	    };

        
        String urlRegex="\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        
        Pattern urls = Pattern.compile(urlRegex);
        String scheme="";
        Linkify.addLinks(tv, urls, scheme ,null,mentionFilter);
    	
    }
    
    public int getCount() {
        return mCantidad;
    }
 
    /**
     * Items are not exposed: callers get null here, and every id is 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    /**
     * Inflates a new row on each call, fills it from the post and attaches a tap handler.
     * convertView is returned unchanged only when the post at position cannot be read. Any later
     * JSONException is printed, and the row is returned with whatever was filled in before it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View hView=convertView;
    	try {
    		JSONObject jsonObject=mJArray.getJSONObject(position);
            hView = mInflater.inflate(R.layout.facebook_list_item, null);
        	ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) hView.findViewById(R.id.facebook_icon);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	holder.name = (TextView) hView.findViewById(R.id.facebook_user_name);
        	holder.message = (TextView) hView.findViewById(R.id.facebook_message);
        	holder.picture= (ImageView) hView.findViewById(R.id.facebook_image);
        	// Both texts take the configured body color string, which Color.parseColor has to
        	// accept, for example "#333333".
        	int defColor=Color.parseColor(AtcodeManager.bodyTextColor);
        	holder.name.setTextColor(defColor);
        	holder.message.setTextColor(defColor);
        	// The web link comes from the post's own "link", or else from the "link" of the first
        	// entry in "actions"; it stays null if neither exists. An empty "actions" array makes
        	// getJSONObject(0) throw, which ends the row build through the outer catch.
        	String link=null;
        	if (jsonObject.has("link")){
        		link=jsonObject.getString("link");
        	}
        	else if (jsonObject.has("actions")){
        		JSONArray actions=jsonObject.getJSONArray("actions");
        		if (actions!=null){
        			JSONObject linkObj=actions.getJSONObject(0);
        			if (linkObj.has("link"))
        				link=linkObj.getString("link");
        		}
        	}
        	final String finalLink=link;
        	
        	if (jsonObject.has("type")){
        		jsonObject.getString("type");
        	}
        	
        	String id=null;
        	if (jsonObject.has("id")){
        		id=jsonObject.getString("id");
        	}
        	
        	// A post without "from" throws here, so the row keeps the layout's default name,
        	// message and images.
        	JSONObject from=jsonObject.getJSONObject("from");
        
        	final String fromid=from.getString("id");
        	String iconURL="https://graph.facebook.com/"+fromid+"/picture?type=square";
        	ImageView iconFB=holder.icon;
        	Log.d("thread","URLFace="+iconURL);
        	
        	ImageHelper.getImage(mContext, iconURL, iconFB,R.drawable.placeholder);
        	String nameStr=from.getString("name");
        	holder.name.setText(nameStr);
        	
        	// Posts without "message" fall back to "story". If both are missing, getString throws
        	// and the row gets no text, picture or tap handler.
        	String message;
        	if (jsonObject.has("message"))
        		message=jsonObject.getString("message");
        	else{
            	message=jsonObject.getString("story");
        	}
        	
        	holder.message.setText(message);
        	
        	// The picture is loaded and shown only when both "picture" and "id" exist. With a
        	// picture but no id, the view keeps its layout visibility.
        	if (jsonObject.has("picture")){
	        	String pictureURL=jsonObject.getString("picture");
	        	if (jsonObject.has("id")){
		        	ImageView pictureFB=holder.picture;
		        	Log.d("fcbk.picture",""+pictureURL);
		        	ImageHelper.getImage(mContext, pictureURL, pictureFB);
		        	holder.picture.setVisibility(View.VISIBLE);
	        	}
	        	else
	        		Log.d("fcbk","no ID");
        	}
        	else{
        		holder.picture.setVisibility(View.GONE);
        	}
        	
        	
        	
        	final String finalID=id;
        	
            hView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String objectURL="fb://post/"+finalID +"?owner="+fromid;
    				Log.d("fcbk",objectURL);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(objectURL));
    				
    				try{
    					mContext.startActivity(i);
    			    }catch(Exception e){
    			    	// No app handles the fb:// link, open the web link instead
    			    	// Without a web link there is nothing to open, so the tap does nothing.
    			    	if (finalLink == null) return;
    			    	i = new Intent(Intent.ACTION_VIEW);
    					i.setData(Uri.parse(finalLink));
    					mContext.startActivity(i);
    			    }
    			}
    		});
        	
        	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
 
        return hView;
    }
 
    /**
     * Groups the row's four views. A new holder is made for each row and is not stored as the
     * view's tag.
     */
    class ViewHolder{
        ImageView icon;
        TextView name;
        TextView message;
        ImageView picture;
    }

    /**
     * Builds a feed dialog for the active session from name, caption and link, and shows it at
     * once. The listener maps the result to one of three toasts: a post id means success, a
     * missing id or a cancel exception means cancelled, and any other error is reported as a
     * failure.
     */
    private void publishFeedDialog(String name,String caption,String description,String link,String picture) {
    	
    	
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("link", link);

    WebDialog feedDialog = (
        new WebDialog.FeedDialogBuilder(mContext,
            Session.getActiveSession(),
            params))
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

        @Override
        public void onComplete(Bundle values,
            FacebookException error) {
            if (error == null) {
                // When the story is posted, echo the success
                // and the post Id.
                final String postId = values.getString("post_id");
                if (postId != null) {
                    Toast.makeText(mContext,
                        "Posted story, id: "+postId,
                        Toast.LENGTH_SHORT).show();
                } else {
                    // User clicked the Cancel button
                    Toast.makeText(mContext, 
                        "Publish cancelled", 
                        Toast.LENGTH_SHORT).show();
                }
            } else if (error instanceof FacebookOperationCanceledException) {
                // User clicked the "x" button
                Toast.makeText(mContext, 
                    "Publish cancelled", 
                    Toast.LENGTH_SHORT).show();
            } else {
                // Generic, ex: network error
                Toast.makeText(mContext, 
                    "Error posting story", 
                    Toast.LENGTH_SHORT).show();
            }
        }

        })
        .build();
    feedDialog.show();
}

    
}
