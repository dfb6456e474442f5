/*
 * Feeds a list view with photo entries from a JSON array, mapping each position from the end of
 * the array so the last entry is shown first. Each row loads the entry's base image and, when
 * present, the posting user's avatar and name from its userData object.
 */
package com.ralvirix.baseclient.v4.photoaction;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActionAdapter extends BaseAdapter  {

    private Context mContext;
    /**
     * JSON array of entries, read in reverse order by position.
     */
    JSONArray mItems;

    public PhotoActionAdapter(Context context, JSONArray items) {
        this.mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length();
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        try {
            // Reversed index: with 3 items, position 0 reads index 2 and position 2 reads index 0.
            // A JSONException is logged and null is returned.
            obj = mItems.get(mItems.length() -(position + 1));
        } catch (JSONException exx) {
            Log.e("PhotoActionAdapter", "getItem",  exx);
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; a new row is inflated only when none is given.
        RelativeLayout view = (RelativeLayout) convertView;

        if (convertView == null) {
            view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.photo_action_picture, parent, false);
        }

        if (mItems.length() > position) {
            try {
                // Same reversed mapping as getItem.
                JSONObject jsonData = mItems.getJSONObject((mItems.length() -(position + 1)));
                if (jsonData != null) {
                    ImageView img = (ImageView)view.findViewById(R.id.photo_action_picture);
                    JSONObject jsonBase = jsonData.optJSONObject("base");
                    // The image is loaded only when both the image view and the base object exist,
                    // with the placeholder drawable passed to the helper.
                    if (img != null && jsonBase != null) {
                        ImageHelper.loadBaseImage(mContext, jsonBase, img, mContext.getResources().getDrawable(R.drawable.placeholder));
                    }

                    // Cargo la info de usuario

                    JSONObject jsonUserData = jsonData.optJSONObject("userData");

                    if(jsonUserData != null) {
                        TextView txtUserName = (TextView)view.findViewById(R.id.photo_action_friend_name);
                        ImageView friendPic = (ImageView)view.findViewById(R.id.photo_action_friend_picture);

                        String strPhotoUrl = jsonUserData.optString("photo_url");
                        // optString gives an empty string for a missing key, so an absent
                        // photo_url or name skips that field; the avatar is requested at 48 by 48.
                        if (!strPhotoUrl.equals("") && friendPic != null) {
                            ImageHelper.getImage(mContext, strPhotoUrl, friendPic, mContext.getDrawable(R.drawable.avatar_usuario_anonimo), 48, 48);
                        }

                        String strName = jsonUserData.optString("name");
                        if (!strName.equals("") && txtUserName != null) {
                            txtUserName.setText(strName);
                        }
                    }

                }
            } catch (Exception ex) {
                // Any exception while binding is logged, and the row is returned as far as it was
                // filled.
                Log.e("PhotoActionAdapter", "getView",  ex);
            }
        }

        return view;
    }
}
