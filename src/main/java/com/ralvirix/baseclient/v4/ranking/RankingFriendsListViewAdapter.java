/*
 * Builds one list row per ranked friend from a JSON array whose elements carry a "data" object
 * plus "points" and "position" strings. getView reads those fields and picks the winner layout for
 * position "1" or the normal layout otherwise. It then fills the name, the rank label, the points
 * and the avatar. It draws a team logo only when the element's "data" holds an "atcodeTeam"
 * object, which ShowRankingFriendsFragment.preloadTeams adds before it builds this adapter.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingFriendsListViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Ranking entries in display order; getCount reports its length, so each element becomes
     * exactly one row.
     */
    private JSONArray mJSONUsers;

    public RankingFriendsListViewAdapter(Context context, JSONArray jsonUsers, String rankingString) {

        mContext = context;
        mJSONUsers = jsonUsers;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mJSONUsers.length();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a new row on every call and fills it from the element at itemPosition, so the row
     * always matches the current JSON.
     */
    public View getView(int itemPosition, View convertView, ViewGroup parent) {

        JSONObject jsonData = new JSONObject();
        String points = null;
        String position = null;

        try {
            JSONObject jsonContent = mJSONUsers.getJSONObject(itemPosition);
            jsonData = jsonContent.getJSONObject("data");
            points = jsonContent.getString("points");
            position = jsonContent.getString("position");
        } catch (JSONException e) {
            // On a parse failure the fields not read yet stay empty or null and the row is still
            // built; without "data" the second try block then throws on the missing name and is
            // logged.
            Log.e("ranking.friends", "puntos JSONException" + e.toString());
        }

        View hView = null;
        // The comparison is on the raw string, so only a "position" of exactly "1" gets the winner
        // layout; a missing position (null) falls to the normal layout.
        if (position != null && position.equals("1")) {
            hView = mInflater.inflate(R.layout.ranking_winner, null);
        } else {
            hView = mInflater.inflate(R.layout.ranking_item, null);
        }

        // The holder here only groups the view lookups for this one row.
        ViewHolder holder = new ViewHolder();

        holder.puesto = (TextView) hView.findViewById(R.id.puesto);
        holder.img = (ImageView) hView.findViewById(R.id.image);
        holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.name = (TextView) hView.findViewById(R.id.userName);
        holder.puntos = (TextView) hView.findViewById(R.id.puntos);
        holder.teamLogo = (ImageView) hView.findViewById(R.id.team_logo);

        try {
            holder.name.setText(jsonData.getString("name"));
            Log.d("ranking.general.adapter", "name " + jsonData.getString("name"));
            if (position != null && !position.equals("")) {
                // Pads single-digit ranks with a leading space: position "7" gives " #7", and "12"
                // gives "#12".
                holder.puesto.setText((Integer.parseInt(position) < 10 ? " #" : "#") + position);
            }
            holder.puntos.setText(points);
            // getString throws when "photo_url" is absent, so such a row also skips the avatar and
            // the team-logo steps below.
            String url = jsonData.getString("photo_url");

            ImageHelper.getImage(mContext, url, holder.img, R.drawable.avatar_usuario_anonimo);

            //TEAM LOGO
            JSONObject team = jsonData.optJSONObject("atcodeTeam");
            Log.d("ranking.friends.team", "adapter.atcodeTeam " + team);
            if(team != null){
                JSONObject teamlogo = team.optJSONObject("logo");
                if (teamlogo != null) {
                    // The logo is drawn only when the team carries a "logo" object, with the big
                    // team placeholder drawable and the "small" size name passed to the helper.
                    ImageHelper.loadBaseImage(mContext, teamlogo, holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder_teamlogo_big), "small");
                }
            }
        } catch (JSONException e) {
            Log.d("ranking.friends", "exception json" + e.toString());
        }

        return hView;
    }

    /**
     * Groups the five views of one row so they are looked up once per inflation.
     */
    class ViewHolder {
        TextView puesto;
        ImageView img;
        TextView name;
        TextView puntos;
        ImageView teamLogo;
    }
}
