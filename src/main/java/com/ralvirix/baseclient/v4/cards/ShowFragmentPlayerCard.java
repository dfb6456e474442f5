/*
 * Shows a player card from the JSON string passed to newInstance. The payload's "fields" object
 * supplies position, number, team and name as text, a player photo with an anonymous avatar as
 * fallback, and two optional HTML blocks, player info and body, for WebViews. onCreateView keeps
 * the root in myView for later rebinding. refreshFragment binds that view again and logs any
 * failure before the base refresh runs.
 */
package com.ralvirix.baseclient.v4.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentPlayerCard extends BaseFragment {

        /**
         * Card or error layout returned by onCreateView.
         */
        private View    myView;

        /**
         * The class declares no constructor, so it relies on the implicit no-arg one. This factory
         * stores the payload under "args" for findAndInitViews to read.
         */
        public static ShowFragmentPlayerCard newInstance(String args1) {

            ShowFragmentPlayerCard f = new ShowFragmentPlayerCard();
            Bundle args = new Bundle();
            args.putString("args", args1);
            f.setArguments(args);
            Log.d("sh_card","newInstance");

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d("sh_card","onCreateView");
            // Only non-JSON failures reach this catch and switch to the error layout;
            // JSONException is handled inside findAndInitViews.
            try {
                View rootView = null;
                rootView = inflater.inflate(R.layout.card_player,
                        container, false);
                myView = rootView;
                findAndInitViews(rootView);
                return rootView;
            } catch (Exception e) {
                myView = inflater.inflate(R.layout.fragment_show_error, container, false);

                Log.e("CreateViewError", "ShowTextFragment", e);
                return myView;
            }
        }

        @Override
        public String getFragmentPageName() {
            return "";
        }

        protected void findAndInitViews(View v){

            // Read from the arguments on every bind, so a refresh repeats the original payload.
            String args = this.getArguments().getString("args");
            TextView position = (TextView)v.findViewById(R.id.position);
            TextView number = (TextView)v.findViewById(R.id.number);
            TextView name = (TextView) v.findViewById(R.id.name);

            TextView team = (TextView) v.findViewById(R.id.team);

            ImageView player = (ImageView)v.findViewById(R.id.player);

            WebView   playerInfo = (android.webkit.WebView)v.findViewById(R.id.player_info);
            WebView   cardBody = (android.webkit.WebView)v.findViewById(R.id.card_body);

            // The four text keys are required; the first one missing throws, which leaves the
            // photo and both HTML blocks unset.
            try {

                JSONObject dataText = new JSONObject(args);

                JSONObject fields = dataText.getJSONObject("fields");

                position.setText(fields.getString("position"));
                number.setText(fields.getString("number"));
                team.setText(fields.getString("team"));
                name.setText(fields.getString("name"));

                // A URL is passed along with the anonymous avatar drawable, and an empty URL gets
                // that avatar directly, so the photo view never keeps only its layout default.
                String url = fields.getString("image");
                if ((url != null) && (!url.equals(""))){
                    ImageHelper.getImage(getActivity(), url, player, R.drawable.avatar_usuario_anonimo);
                } else {
                    player.setImageResource(R.drawable.avatar_usuario_anonimo);
                }

                // Player info is optional: optString returns "" when the key is absent, and the
                // WebView is then hidden.
                String playerInfoHtml = fields.optString("playerInfo");
                if (!playerInfoHtml.equals("")) {
                    playerInfo.loadDataWithBaseURL(null, playerInfoHtml, "text/html", "utf-8", "");
                    } else {
                    playerInfo.setVisibility(View.GONE);
                }

                // The body follows the same rule: load it if present, otherwise hide its WebView.
                String bodyHtml = fields.optString("body");
                if (!bodyHtml.equals("")) {
                    cardBody.loadDataWithBaseURL(null, bodyHtml, "text/html", "utf-8", "");
                } else {
                    cardBody.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("sh_card", "json2=" + args);
        }


        @Override
        public void refreshFragment() {
            // Failures are logged and swallowed so that super.refreshFragment() still runs.
            try {
                this.findAndInitViews(myView);
            } catch (Exception e) {
                Log.e("RefreshError", "ShowTextFragment", e);
            }
            super.refreshFragment();
        }
    }
