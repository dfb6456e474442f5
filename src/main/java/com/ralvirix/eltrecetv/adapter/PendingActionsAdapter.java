/*
 * Shows a list of season items as image cards. Tapping a card opens the Interactivo activity with
 * that item's title, code, id, tracking data and, when available, its full-size image URL.
 */
package com.ralvirix.eltrecetv.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.eltrecetv.Interactivo;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.models.TemporadasDestacadasModel;
import com.ralvirix.eltrecetv.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PendingActionsAdapter extends RecyclerView.Adapter<PendingActionsAdapter.ViewHolder> {
    ArrayList<TemporadasDestacadasModel> mDataset;
    Activity mActivity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mParent;
        public ImageView mImageView;
        public ViewHolder(View v) {
            super(v);
            mParent = v;
            mImageView = (ImageView) v.findViewById(R.id.pending_actions_image);
        }
    }

    public PendingActionsAdapter(ArrayList<TemporadasDestacadasModel> myDataset, Activity activity) {
        mDataset = myDataset;
        mActivity = activity;
    }

    @Override
    public PendingActionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_pending_actions, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Reads the item through getAdapterPosition at click time, so the data matches the card's
        // current position even after the list shifts.
        holder.mParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, Interactivo.class);
                intent.putExtra("Show_Title", mDataset.get(holder.getAdapterPosition()).title);
                intent.putExtra("atcode", mDataset.get(holder.getAdapterPosition()).atcode);
                intent.putExtra("pollsFilter", true);
                intent.putExtra("nid", mDataset.get(holder.getAdapterPosition()).nid);
                intent.putExtra("tracking", mDataset.get(holder.getAdapterPosition()).tracking);
                // Any failure building the image URL, such as a missing background, just leaves
                // out the Show_Image_Uri extra.
                try {
                    String programa_uri = mDataset.get(holder.getAdapterPosition()).background.mobile.uri.replace("public://", mActivity.getString(R.string.image_base_url));
                    intent.putExtra("Show_Image_Uri", programa_uri);
                } catch (Exception e) {
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Result code 121 identifies this launch to the activity's onActivityResult.
                mActivity.startActivityForResult(intent,121);
            }
        });

        String programa_uri;
        try {
            programa_uri = mDataset.get(position).background.mobile.uri.replace("public://", mActivity.getString(R.string.image_base_url));
            Log.d("pendingActions", "programa_url = " + programa_uri);

            int widthId = R.dimen.grilla_programas_item_imagen_width;

            // Loads a resized image whose width comes from the grilla_programas_item_imagen_width
            // dimension.
            ImageLoader.getInstance().displayImage(programa_uri.replace("public://", mActivity.getResources().getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getDimension(mActivity.getApplicationContext(), (int) (mActivity.getResources().getDimension(widthId))))), holder.mImageView);
        }catch (Exception e){
            // If any step above throws, the pending load is cancelled and the image cleared, so a
            // recycled view doesn't show the previous item's picture.
            ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
