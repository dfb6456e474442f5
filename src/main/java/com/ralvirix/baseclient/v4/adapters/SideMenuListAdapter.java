/*
 * Fills the side menu, where each list entry is a menu key. getView inflates a fresh row and works
 * out its label and icon. For "login", when stored user data exists, the row shows the user's name
 * and photo. Other keys look up a JSON config in mHashMap: the label comes from "title" or a
 * default label, and the icon comes from a "base" object, an "img_id" fetched asynchronously, or a
 * bundled drawable. The chat row shows a red dot while unread messages exist, the top divider
 * appears only on the first row, and the bottom divider only on the last.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SideMenuListAdapter extends ArrayAdapter<String> {

    protected final FragmentActivity mActivity;
    /**
     * This is the same list given to the superclass, so positions index into both.
     */
    protected ArrayList<String> mNames;
    /**
     * Maps a menu key to its JSON config string.
     */
    protected HashMap<String, String> mHashMap;
    /**
     * Read once at construction, so later changes to AtcodeManager.menuFontColor are not seen by
     * this adapter.
     */
    protected String mTextColor;

    public SideMenuListAdapter(FragmentActivity activity, ArrayList<String> names, HashMap<String, String> hashMap) {
        super(activity, R.layout.side_menu_list_item, names);
        mActivity = activity;
        mHashMap = hashMap;
        mNames = names;

        mTextColor = AtcodeManager.menuFontColor;
    }

    public View getRow(int position) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflating with a null parent means the root's layout_ attributes from the XML are
        // ignored.
        return inflater.inflate(R.layout.side_menu_list_item, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call and convertView is not reused, so an asynchronous image
        // callback always writes into its own row's ImageView.
        View rowView = getRow(position);
        final ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);

        // s starts as the key and is replaced by the display label when one is found.
        String s = mNames.get(position);

        try {
            String userData = UserDataManager.getUserData(mActivity);
            // When user data is null, "login" falls to the else branch and is looked up in
            // mHashMap like any other key.
            if (s.equals("login") && userData != null) {
                try {
                    JSONObject userJSON = new JSONObject(userData);
                    // Without "name", the label stays "login".
                    if (userJSON.has("name"))
                        s = userJSON.getString("name");

                    // optString returns "" when "photo_url" is absent, which leaves the layout's
                    // own image in place.
                    String url = userJSON.optString("photo_url");
                    if (!url.equals("")) {
                        ImageHelper.getImage(mActivity, url, viewHolder.image, R.drawable.menu_me);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Config that is not valid JSON throws JSONException, caught below; the row then
                // shows the raw key and gets no icon from this block.
                JSONObject jsonData = new JSONObject(mHashMap.get(s));

                // The label comes from "title" first, then the Utilities.mDefaultSideMenu entry,
                // and otherwise stays the key.
                if (jsonData.has("title")) {
                    s = jsonData.getString("title");
                } else if (Utilities.mDefaultSideMenu.get(s) != null)
                    s = Utilities.mDefaultSideMenu.get(s);

                // The icon comes from "base" first, then "img_id", then the bundled default.
                if (jsonData.has("base")) {
                    JSONObject base = jsonData.optJSONObject("base");

                    ImageHelper.loadBaseImage(mActivity, base,
                            viewHolder.image,
                            mActivity.getResources().getDrawable(R.drawable.placeholder), "small");
                } else if (jsonData.has("img_id")) {
                    String mediaIdString = jsonData.getString("img_id");
                    // The callback receives the media response as a JSON string and reads data.src
                    // from it.
                    AtcodeManager.getMedia(mActivity, mediaIdString, new AtcodeManager.MediaCallback() {
                        @Override
                        public void onFinishRequest(String mediaID) {
                            try {
                                JSONObject temp;
                                temp = new JSONObject(mediaID);
                                String id = temp.getJSONObject("data").getString("src");
                                // A src such as "img/a.png" gets media_base_url prepared before
                                // it, while any src containing "http" is used as is.
                                if (!id.contains("http")) {
                                    id = mActivity.getString(R.string.media_base_url) + id;
                                }

                                ImageHelper.getImage(mActivity, id, viewHolder.image);
                            } catch (JSONException e) {
                                Log.d("errores", e.toString());
                                e.printStackTrace();
                            }
                        }

                    });
                } else {
                    // The original key is passed here, not s, because s may already hold the
                    // display title.
                    setDefaultImageSideMenu(mNames.get(position), viewHolder.image);
                }
            }
        } catch (JSONException e) {
            Log.d("errores", e.toString());
            e.printStackTrace();
        }
        // The key is compared rather than the label, so a renamed chat entry still shows the
        // badge.
        if (mNames.get(position).equals("chat")) {
            if (ChatManager.unreadMessagesUserList.size() > 0) {
                rowView.findViewById(R.id.redCircle).setVisibility(View.VISIBLE);
            } else {
                rowView.findViewById(R.id.redCircle).setVisibility(View.GONE);
            }
        }

        viewHolder.text.setText(s);
        viewHolder.text.setTextColor(Color.parseColor(mTextColor));

        // findViewById returns null when the row layout lacks these divider views.
        if (viewHolder.topLine != null) {
            if (position > 0) {
                viewHolder.topLine.setVisibility(View.GONE);
            } else {
                viewHolder.topLine.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.botomLine != null) {
            // With five entries, only position 4 shows the bottom line.
            if (position == mNames.size() - 1) {
                viewHolder.botomLine.setVisibility(View.VISIBLE);
            } else {
                viewHolder.botomLine.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * Holds the row's views found once from the inflated layout; getView also stores it as the
     * row's tag.
     */
    static public class ViewHolder {
        public TextView text;
        public ImageView image;

        public View topLine;
        public View botomLine;

        public ViewHolder(View base) {
            text = (TextView) base.findViewById(R.id.sideMenuText);
            image = (ImageView) base.findViewById(R.id.sideMenuImage);

            topLine = base.findViewById(R.id.topLine);
            botomLine = base.findViewById(R.id.bottomLine);
        }
    }

    /**
     * Maps known keys to the side_menu_icon drawables. "change_atcode" shows AtcodeManager.logo or
     * clears the image, and unknown keys leave the image unchanged.
     */
    private void setDefaultImage(String menuName, ImageView imageView) {
        if (menuName.equals("login")) {
            imageView.setImageResource(R.drawable.side_menu_icon_login);
        } else if (menuName.equals("home")) {
            imageView.setImageResource(R.drawable.side_menu_icon_home);
        } else if (menuName.equals("map")) {
            imageView.setImageResource(R.drawable.side_menu_icon_map);
        } else if (menuName.equals("agenda")) {
            imageView.setImageResource(R.drawable.side_menu_icon_agenda);
        } else if (menuName.equals("people")) {
            imageView.setImageResource(R.drawable.side_menu_icon_people);
        } else if (menuName.equals("chat")) {
            imageView.setImageResource(R.drawable.side_menu_icon_chat);
        } else if (menuName.equals("live")) {
            imageView.setImageResource(R.drawable.side_menu_icon_live);
        } else if (menuName.equals("plan")) {
            imageView.setImageResource(R.drawable.side_menu_icon_plan);
        } else if (menuName.equals("ranking")) {
            imageView.setImageResource(R.drawable.side_menu_icon_ranking);
        } else if (menuName.equals("twitterfeed")) {
            imageView.setImageResource(R.drawable.side_menu_icon_twitterfeed);
        } else if (menuName.equals("facebookfeed")) {
            imageView.setImageResource(R.drawable.side_menu_icon_facebookfeed);
        } else if (menuName.equals("uploadMedia")) {
            imageView.setImageResource(R.drawable.side_menu_icon_uploadmedia);
        } else if (menuName.equals("videos")) {
            imageView.setImageResource(R.drawable.side_menu_icon_videos);
        } else if (menuName.equals("appInfo")) {
            imageView.setImageResource(R.drawable.side_menu_icon_appinfo);
        } else if (menuName.equals("change_atcode")) {
            if (AtcodeManager.logo != null) {
                imageView.setImageBitmap(AtcodeManager.logo);
            } else {
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Exact keys are checked first, then substring matches for youtube, iframe and userFeedback,
     * so a key like "youtube2" still gets an icon. Unmatched keys are only logged and keep the
     * layout's image. The method is protected, so subclasses can override it.
     */
    protected void setDefaultImageSideMenu(String menuName, ImageView imageView) {
        if (menuName.equals("login")) {
            imageView.setImageResource(R.drawable.menu_me);
        } else if (menuName.equals("home")) {
            imageView.setImageResource(R.drawable.menu_home);
        } else if (menuName.equals("people")) {
            imageView.setImageResource(R.drawable.menu_protagonistas);
        } else if (menuName.equals("attendees")) {
            imageView.setImageResource(R.drawable.menu_protagonistas);
        } else if (menuName.equals("chat")) {
            imageView.setImageResource(R.drawable.side_menu_icon_chat);
        } else if (menuName.equals("live")) {
            imageView.setImageResource(R.drawable.menu_vivo);
        } else if (menuName.equals("ranking")) {
            imageView.setImageResource(R.drawable.menu_ranking);
        } else if (menuName.equals("twitterfeed")) {
            imageView.setImageResource(R.drawable.menu_twitter);
        } else if (menuName.equals("facebookfeed")) {
            imageView.setImageResource(R.drawable.menu_facebook);
        } else if (menuName.equals("videos")) {
            imageView.setImageResource(R.drawable.menu_videos);
        } else if (menuName.equals("appInfo")) {
            imageView.setImageResource(R.drawable.menu_acercade);
        } else if (menuName.equals("uploadMedia")) {
            imageView.setImageResource(R.drawable.menu_subitusfotos);
        } else if (menuName.equals("agenda")) {
            imageView.setImageResource(R.drawable.side_menu_icon_agenda);
        } else if (menuName.equals("plan")) {
            imageView.setImageResource(R.drawable.side_menu_icon_plan);
        } else if (menuName.equals("map")) {
            imageView.setImageResource(R.drawable.side_menu_icon_map);
        } else if (menuName.contains("youtube")) {
            imageView.setImageResource(R.drawable.menu_youtube);
        } else if (menuName.contains("iframe")) {
            imageView.setImageResource(R.drawable.menu_iframe);
        } else if (menuName.contains("userFeedback")) {
            imageView.setImageResource(R.drawable.menu_userfeedback);
        } else {
            Log.d("menuName", "missing default icon " + menuName);
        }
    }
}
