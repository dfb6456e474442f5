/*
 * Backs a grid of poll options, one cell per option, each showing the option's image, its text
 * and, when results are supplied, a percentage. The options, images and results lists are read at
 * the same position, so images and results must hold at least as many entries as options. getView
 * reuses the recycled cell when one is passed in and inflates poll_image_list_item only otherwise.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;

public class PollImageGridAdapter extends BaseAdapter {

private Context mContext;
	
	ArrayList<String> mOptions;
    ArrayList<String> mImages;
    ArrayList<String> mResults;
	
	public PollImageGridAdapter(Context context, ArrayList<String> options, ArrayList<String> images, ArrayList<String> results){
		mContext = context;
        this.mOptions = options;
        this.mImages = images;
        this.mResults = results;
		
	}
	
	@Override
	public int getCount() {
		// The count comes only from the options list, so any extra images or results are never
		// shown.
		return mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create a new view of my layout and inflate it in the row
        LinearLayout resultView = (LinearLayout) ( (convertView == null) ? LayoutInflater.from(mContext).inflate(R.layout.poll_image_list_item, parent, false) : convertView);
        
        ImageView ivPoll = (ImageView) resultView.findViewById(R.id.roundedImage);
        ivPoll.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String url = mImages.get(position);
        
    	// The "/small" suffix is appended to the stored image id before it is handed to the loader
    	// together with the target view.
    	AtcodeManager.getBitmapFromID(mContext, url + "/small", ivPoll);

        TextView txtPoll = (TextView) resultView.findViewById(R.id.text);
        txtPoll.setText(mOptions.get(position));
        TextView txtPorc = (TextView) resultView.findViewById(R.id.percentage);
        // A null results list hides the percentage field entirely; otherwise the value at the same
        // position is shown with a suffix, e.g. "40" becomes "40 %".
        if (mResults != null) {
        	txtPorc.setText(mResults.get(position) + " %");
        	txtPorc.setVisibility(View.VISIBLE);
        }else{
        	// Visibility is set on both branches because a recycled cell keeps whatever visibility
        	// it was given for its previous position.
        	txtPorc.setVisibility(View.GONE);
        }

        return resultView;
	}

}
