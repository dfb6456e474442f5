/*
 * Fills a tablet grid of featured items: rows of three cards, with every fourth row an ad banner.
 * The constructor sizes image URLs from the screen width and seeds a one-item placeholder list. It
 * then requests up to 50 items through GetControllers with a callback, and until that callback
 * succeeds, binding draws nothing. On success the callback swaps in the result list and later
 * stores the cache id the server returns. Binding maps each adapter position back to a run of
 * three list items and loads their images with ImageLoader.
 */
package com.ralvirix.eltrecetv.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.interfaces.OnRecyclerViewItemClickListener;
import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.models.ListDestacadosModel;
import com.ralvirix.eltrecetv.util.CacheController;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import eplanning.AdListener;
import eplanning.AdView;
import eplanning.BannerAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DestacadosRecyclerAdapterTablet extends RecyclerView.Adapter<DestacadosRecyclerAdapterTablet.ViewHolder> {

    private static final String TAG = "DestacadosRecycler";


    /**
     * Finds views by row kind. Types 0 to 2 get the three card containers and their mancheta and
     * detalle text views, while type 3 gets only the ad container. Fields that don't apply to a
     * holder's type stay null, so binding must check viewType before touching them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout item1, item2, item3;
        public TextView item1_mancheta, item2_mancheta, item3_mancheta;
        public TextView item1_detalle, item2_detalle, item3_detalle;
        public LinearLayout ad_destacado_tablet;
        public int viewType;


        public ViewHolder(View itemView, int _viewType) {
            super(itemView);
            viewType = _viewType;


            switch (viewType){
                case 0:
                case 1:
                case 2:
                    item1 = (RelativeLayout) itemView.findViewById(R.id.item_1);
                    item2 = (RelativeLayout) itemView.findViewById(R.id.item_2);
                    item3 = (RelativeLayout) itemView.findViewById(R.id.item_3);

                    item1_mancheta = (TextView) itemView.findViewById(R.id.item_card_mancheta_1);
                    item2_mancheta = (TextView) itemView.findViewById(R.id.item_card_mancheta_2);
                    item3_mancheta = (TextView) itemView.findViewById(R.id.item_card_mancheta_3);
                    item1_detalle = (TextView) itemView.findViewById(R.id.item_card_detalle_1);
                    item2_detalle = (TextView) itemView.findViewById(R.id.item_card_detalle_2);
                    item3_detalle = (TextView) itemView.findViewById(R.id.item_card_detalle_3);

                    break;
                case 3:
                    ad_destacado_tablet = (LinearLayout) itemView.findViewById(R.id.ad_destacado_tablet);
                default:
                    break;
            }
        }




    }

    /**
     * Flat list of featured items; every three consecutive entries fill one card row.
     */
    private List<DestacadosModel> items;
    private Activity activity;


    /**
     * Set back to false once fetching gives up after repeated failures.
     */
    private boolean loading = false;
    private int screenSize;
    /**
     * Compared with 0 when an ad is bound; only a nonzero value adds a program keyword to the
     * banner request.
     */
    private long programa_nid;
    private OnRecyclerViewItemClickListener<DestacadosModel> itemClickListener;
    private ImageLoadingListener imageListener;

    private String image_dimension_large = "";
    private String image_dimension_medium = "";
    private String image_dimension_small = "";

    // Ads
    private int ad_height = 0;
    private int ad_width = 0;
    private String ad_destacados = "";

    // CACHE
    private String cacheID;
    /**
     * True until the first successful fetch; while set, onBindViewHolder leaves every row unbound.
     */
    private boolean placeHolder = true;
    private DisplayImageOptions options;

    /**
     * Minutes since the epoch, rounded up to an even number, passed to CacheController with the
     * cache id.
     */
    private long timestamp = 0;
    /**
     * Consecutive failed fetches; reset to 0 on success.
     */
    private int errorCount = 0;


    /**
     * Cycles 0,1,2,3 by position, so positions 3, 7, 11, … are ad rows (type 3) and the rest are
     * card rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position % 4;
    }


    public DestacadosRecyclerAdapterTablet(final Activity _activity){
        activity = _activity;
        items = new ArrayList<DestacadosModel>();
        programa_nid = 0;
        ad_height = _activity.getResources().getInteger(R.integer.ad_height);
        ad_width = _activity.getResources().getInteger(R.integer.ad_width);
        ad_destacados = _activity.getResources().getString(R.string.ad_destacados);

        // Screen width in pixels; drives both image URL dimensions and row heights.
        screenSize = (int) Util.get_screenWidth(activity);

        float testSize = 1;
        // Integer division runs left to right. For a 1200 px screen that gives 800 for large, 600
        // for medium and 400 for small, each passed to Util.getDimension.
        image_dimension_large = Util.getDimension(activity, (int) (screenSize/3*2/testSize));
        image_dimension_medium = Util.getDimension(activity, (int) (screenSize/2/testSize));
        image_dimension_small = Util.getDimension(activity, (int) (screenSize/3/testSize));

        image_dimension_large = activity.getString(R.string.image_base_dimension_url).replace("_dimension_", image_dimension_large);
        image_dimension_medium = activity.getString(R.string.image_base_dimension_url).replace("_dimension_", image_dimension_medium);
        image_dimension_small = activity.getString(R.string.image_base_dimension_url).replace("_dimension_", image_dimension_small);

        if (timestamp == 0){
            // Example: 101 minutes becomes 102 after adding its low bit, while an even value like
            // 100 stays unchanged.
            int now = (int) (new Date().getTime()/60000L); // minutos
            now += now & 1; // se redondea a un nro par
            timestamp = now;
        }
        cacheID = CacheController.getCacheID(String.valueOf(0));


        // Images use neither memory nor disk cache, and the view is not reset before loading, so a
        // recycled card keeps its old image until the new one arrives.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(ContextCompat.getDrawable(_activity, R.drawable.noimg_big))
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();

        // A single placeholder entry keeps getItemCount at 0 (1/3 = 0) until real data arrives;
        // onSuccess removes it before swapping the list.
        items.add(new DestacadosModel());
        this.notifyDataSetChanged();

        imageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Clears any background behind the image once it has loaded; errors are only
                // logged.
                if (view != null) {
                    try {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    } catch (Exception e) {
                        Logger.error(TAG, "onLoadingComplete", e, false);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        // Captured so the anonymous callback can reach this adapter's fields and notify methods.
        final DestacadosRecyclerAdapterTablet tablet = this;

        GetControllers.GetDestacadosV2Callback destacadosCallback = new GetControllers.GetDestacadosV2Callback() {
            @Override
            public void onSuccess(ListDestacadosModel result) {
                if ((cacheID.isEmpty() || !cacheID.equals("")) && !result.pager.idcache.equals("off")) {
                    cacheID = result.pager.idcache;
                    CacheController.setCacheID(String.valueOf(0), cacheID, String.valueOf(timestamp));
                }

                // Drops the placeholder entry before the whole list is replaced by the server
                // result.
                tablet.items.remove(0);
                tablet.notifyItemRemoved(0);

                tablet.items = result.items;
                tablet.notifyDataSetChanged();
                // From here on, onBindViewHolder fills rows.
                placeHolder = false;
                errorCount = 0;
            }

            @Override
            public void onFail(String message) {
                errorCount = errorCount + 1;
                // Retries with the same arguments and the same callback. The first and second
                // failures each trigger another request, while the third stops retrying, so at
                // most three requests are made per construction.
                if (errorCount > 2) {
                    loading = false;
                } else {
                    GetControllers.getDestacadosV2(activity, 0, 0, 50, 0, cacheID, "momento_culminante,capitulo_completo,articulo,contenido_exclusivo", this);
                }
            }
        };

		// Initial fetch of up to 50 items of the four listed content types; results arrive through
		// destacadosCallback.
		GetControllers.getDestacadosV2(activity, 0, 0, 50,
                0, cacheID,
                "momento_culminante,capitulo_completo,articulo,contenido_exclusivo",
                destacadosCallback);

    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = null;

        // Row heights keep a 16:9 ratio for the image width. In type 0 and type 2 that width is
        // two-thirds of the screen, so for 1200 px that is 800/16*9 = 450. In type 1 it is one
        // third, so 400/16*9 = 225. Ad rows keep their layout's own size.
        switch (viewType){
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_tablet_row_1, parent, false);

                ViewGroup.LayoutParams vP = v.getLayoutParams();
                vP.width = screenSize;
                vP.height = ((screenSize) / 3 * 2) / 16 * 9;
                v.setLayoutParams(vP);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_tablet_row_2, parent, false);

                vP = v.getLayoutParams();
                vP.width = screenSize;
                vP.height = ((screenSize) / 3) / 16 * 9;
                v.setLayoutParams(vP);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_tablet_row_3, parent, false);

                vP = v.getLayoutParams();
                vP.width = screenSize;
                vP.height = ((screenSize) / 3 * 2) / 16 * 9;
                v.setLayoutParams(vP);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_tablet_row_ad, parent, false);
                break;
        }

        ViewHolder vh = new ViewHolder(v, viewType);

        return vh;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        try {
            if (!placeHolder) {
                if (viewHolder.viewType != 3) {

                    // Removes the ad rows before this position, then multiplies by three. For
                    // example, position 4 has one ad row before it, giving (4-1)*3 = 9 and items
                    // 9, 10 and 11, while position 5 gives 12.
                    int arrayPosition = (position - (position / 4)) * 3;

                    ImageView item1 = (ImageView) viewHolder.item1.findViewById(R.id.item_card_ImageView_1);
                    ImageView item2 = (ImageView) viewHolder.item2.findViewById(R.id.item_card_ImageView_2);
                    ImageView item3 = (ImageView) viewHolder.item3.findViewById(R.id.item_card_ImageView_3);

                    final DestacadosModel item1Model = items.get(arrayPosition);
                    final DestacadosModel item2Model = items.get(arrayPosition + 1);
                    final DestacadosModel item3Model = items.get(arrayPosition + 2);

                    // Stores each item's index in the flat list so click listeners report where
                    // the item sits in items.
                    item1Model.row_position = arrayPosition;
                    item2Model.row_position = arrayPosition + 1;
                    item3Model.row_position = arrayPosition + 2;

                    // The first card uses the large prefix, and the other two use the small one.
                    String programa_imageURI_1 = item1Model.image.uri.replace("public://", image_dimension_large);

                    String programa_imageURI_2 = item2Model.image.uri.replace("public://", image_dimension_small);
                    String programa_imageURI_3 = item3Model.image.uri.replace("public://", image_dimension_small);

                    ImageLoader.getInstance().displayImage(programa_imageURI_1, item1, options, imageListener);
                    ImageLoader.getInstance().displayImage(programa_imageURI_2, item2, options, imageListener);
                    ImageLoader.getInstance().displayImage(programa_imageURI_3, item3, options, imageListener);

                    viewHolder.item1_mancheta.setText(item1Model.mancheta.label);
                    viewHolder.item2_mancheta.setText(item2Model.mancheta.label);
                    viewHolder.item3_mancheta.setText(item3Model.mancheta.label);
                    viewHolder.item1_detalle.setText(item1Model.title);
                    viewHolder.item2_detalle.setText(item2Model.title);
                    viewHolder.item3_detalle.setText(item3Model.title);


                    // Color de los manchetes
                    viewHolder.item1_mancheta.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_item_mancheta_background));
                    viewHolder.item2_mancheta.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_item_mancheta_background));
                    viewHolder.item3_mancheta.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_item_mancheta_background));

                    // Color del detalle
                    viewHolder.item1_detalle.setBackgroundColor(0x00000000);
                    viewHolder.item2_detalle.setBackgroundColor(0x00000000);
                    viewHolder.item3_detalle.setBackgroundColor(0x00000000);

                    viewHolder.item1.setClickable(true);
                    viewHolder.item2.setClickable(true);
                    viewHolder.item3.setClickable(true);

                    // Click listeners are attached only if a listener was set before this row was
                    // bound; rows already on screen keep whatever they had.
                    if (itemClickListener != null) {
                        View.OnClickListener onClickListener1 = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(item1Model, items, item1Model.row_position);
                            }
                        };
                        View.OnClickListener onClickListener2 = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(item2Model, items, item2Model.row_position);
                            }
                        };
                        View.OnClickListener onClickListener3 = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(item3Model, items, item3Model.row_position);
                            }
                        };

                        viewHolder.item1.setOnClickListener(onClickListener1);
                        viewHolder.item2.setOnClickListener(onClickListener2);
                        viewHolder.item3.setOnClickListener(onClickListener3);
                    }
                } else {

                    // Builds a banner only for an empty container. A recycled ad holder keeps its
                    // existing banner and is not reloaded.
                    if (viewHolder.ad_destacado_tablet.getChildCount() == 0) {

                        try {
                            BannerAdView bav = new BannerAdView(activity);
                            bav.setPlacementID(ad_destacados);
                            bav.setAdSize(ad_width, ad_height);
                            bav.setShouldServePSAs(true);
                            bav.setOpensNativeBrowser(true);
                            bav.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded(AdView adView) {
                                    String placementID = adView.getPlacementID();
                                    // The container is shown when an ad loads and hidden when the
                                    // request fails.
                                    viewHolder.ad_destacado_tablet.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdRequestFailed(AdView adView) {
                                    viewHolder.ad_destacado_tablet.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdClicked(AdView adView) {
                                }

                                @Override
                                public void onAdExpanded(AdView adView) {
                                }

                                @Override
                                public void onAdCollapsed(AdView adView) {
                                }

                            });

                            if (programa_nid != 0) {
                                bav.addCustomKeywords("kw_kw_c13prog", String.valueOf(programa_nid));
                            }

                            viewHolder.ad_destacado_tablet.addView(bav);
                            bav.loadAd();
                        } catch (OutOfMemoryError ee) {
                            Logger.error(TAG, "OutOfMemoryError", null, false);
                        }
                        viewHolder.itemView.setTag(null);
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount(){
        // One card row per full three items, plus one ad row per three card rows. For 50 items
        // that is 16 rows plus 5 ads, 21 positions in all. Leftover items beyond a multiple of
        // three are never shown, so every card row's three indexes exist in the list.
        int _v = items.size();
        int _vm3 = _v/3;
        int _vm = _vm3/3;

        return _vm3+ _vm;
    }




    /**
     * Takes effect for rows bound after this call.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener<DestacadosModel> listener){

        itemClickListener = listener;

    }


}
