/*
 * Feeds a RecyclerView with a paged list of featured cards fetched through GetControllers,
 * inserting a banner ad after every six cards and letting cards that have video play inline. The
 * constructor shows one placeholder card and requests the first 20 items. Later, binding a row
 * near the end of the list requests 10 more, with the shared loading, last_reached and errorCount
 * flags deciding whether a request may start. Adapter positions include the ad slots, so binding
 * converts them back to list indexes before reading items. Only one card plays at a time:
 * videoActivePosition, mp and videoTimeRunning track it, and a Handler loop refreshes its time
 * label every half second.
 */
package com.ralvirix.eltrecetv.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.eltrecetv.ElTreceApp;
import com.ralvirix.eltrecetv.ListVideoFullScreen;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.interfaces.OnRecyclerViewItemClickListener;
import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.models.ListDestacadosModel;
import com.ralvirix.eltrecetv.util.CacheController;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import eplanning.BannerAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import videoPlayer.VideoViewCustom;

/**
 * Every inflated row gets this adapter as its click listener, but onClick does nothing; taps are
 * handled by the listeners attached to each card in onBindViewHolder.
 */
public class DestacadosRecyclerAdapter extends RecyclerView.Adapter<DestacadosRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "DestacadosRecycler";

    /**
     * Row count, ads included, captured just before a page is appended, so updateItems knows where
     * the insertions begin.
     */
    private int last = 0;
    /**
     * Banner size comes from integer resources in the constructor; a height of exactly 50 also
     * routes the banner into the tablet container when an ad row is bound.
     */
    private int ad_height = 0;
    private int ad_width = 0;
    /**
     * Ad placement ID, chosen per program in the constructor.
     */
    private String ad_destacados = "";

    private DisplayImageOptions options;
    private Activity activity;
    private OnRecyclerViewItemClickListener<DestacadosModel> itemClickListener;
    private List<DestacadosModel> items;
    /**
     * True until the first page arrives; while true, every bind draws the loading skeleton instead
     * of reading items.
     */
    private boolean placeHolder = true;
    /**
     * Set while a next-page request is in flight, so repeated binds near the end don't start
     * duplicate requests.
     */
    private boolean loading = false;
    /**
     * Once true, no further page requests are made; it is set when a page comes back empty or
     * after the third consecutive failure.
     */
    private boolean last_reached = false;
    private String types = "momento_culminante,capitulo_completo,articulo,contenido_exclusivo";
    private long timestamp = 0;
    /**
     * Counts consecutive failed requests, shared by the first load and by paging, and reset on any
     * success.
     */
    private int errorCount = 0;
    private String cacheID;
    private long program_id;

    private int image_dimension_width;
    private int image_dimension_height;

    private int image_background_color;
    private int mancheta_background;

    /**
     * MediaPlayer of the card that is playing, captured when its video is prepared and nulled
     * whenever playback moves to another card.
     */
    private MediaPlayer mp;

    private String image_dimension = "";


    /**
     * Only completion matters here: a loaded image clears the background color set in
     * onBindViewHolder, so the colored background stays behind pending or failed images.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null) {
                try {
                    view.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception ex) {
                    Logger.error(TAG, "onLoadingComplete", ex, false);
                }
            }
        }
    };


    /**
     * Time label of the playing card, written by setProgress.
     */
    private TextView item_video_time;
    /**
     * Keeps the setProgress loop rescheduling itself; clearing it stops the loop at its next tick.
     */
    private boolean videoTimeRunning;

    /**
     * Adapter position, ad slots included, of the card that owns the current video, or -1 when
     * none does.
     */
    private int videoActivePosition = -1;

    /**
     * Runs on the looper of the thread that creates the adapter; every message, whatever its what
     * value, triggers one setProgress pass.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setProgress();
        }
    };


    /**
     * Which fields get filled depends on the view type: ad rows get only the two ad containers,
     * and card rows leave those null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public int viewType;

        /**
         * Copied from the bound item so attach and bind can restore the play button without
         * looking the item up again.
         */
        public boolean item_has_video = false;

        public RelativeLayout card_relativeLayout;
        public ImageView programa_imagen;
        /**
         * Stores the URI last loaded into the image, which lets a rebind skip reloading the same
         * picture.
         */
        public TextView programa_imagen_uri;
        public TextView programa_texto;
        public TextView programa_texto2;
        public TextView programa_mancheta;
        public ImageView programa_loading_more;
        public LinearLayout item_card_detalle_layout;

        public ImageView item_video_play;
        public ImageView item_video_loading;
        public ImageView item_video_fullscreen;
        public ImageView item_video_pause;
        public TextView item_video_time;
        public RelativeLayout item_video_controller;
        public VideoViewCustom videoViewCustom;
        public RelativeLayout item_image_layout;

        // List Ad
        public LinearLayout ad_destacado;
        public LinearLayout ad_destacado_tablet;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            // View type 6 is the ad slot (see getItemViewType); every other type is a content
            // card.
            if (this.viewType != 6) {
                card_relativeLayout = (RelativeLayout) itemView.findViewById(R.id.card_relativeLayout);
                programa_imagen = (ImageView) itemView.findViewById(R.id.item_card_ImageView);
                programa_imagen_uri = (TextView) itemView.findViewById(R.id.item_card_ImageView_uri);
                programa_texto = (TextView) itemView.findViewById(R.id.item_card_detalle);
                programa_texto2 = (TextView) itemView.findViewById(R.id.item_card_detalle2);
                programa_mancheta = (TextView) itemView.findViewById(R.id.item_card_mancheta);
                programa_loading_more = (ImageView) itemView.findViewById(R.id.item_card_loading_more);
                item_card_detalle_layout = (LinearLayout) itemView.findViewById(R.id.item_card_detalle_layout);

                item_video_play = (ImageView) itemView.findViewById(R.id.item_video_play);
                item_video_loading = (ImageView) itemView.findViewById(R.id.list_item_spinner);
                item_video_fullscreen = (ImageView) itemView.findViewById(R.id.item_video_fullscreen);
                item_video_pause = (ImageView) itemView.findViewById(R.id.list_item_video_pause);
                item_video_time = (TextView) itemView.findViewById(R.id.item_video_time);
                item_video_controller = (RelativeLayout) itemView.findViewById(R.id.list_item_video_controller);

                videoViewCustom = (VideoViewCustom) itemView.findViewById(R.id.item_card_videoView);
                item_image_layout = (RelativeLayout) itemView.findViewById(R.id.item_card_ImageView_layout);
            } else {
                ad_destacado = (LinearLayout) itemView.findViewById(R.id.ad_destacado);
                ad_destacado_tablet = (LinearLayout) itemView.findViewById(R.id.ad_destacado_tablet);
            }
        }
    }


    /**
     * Sets up resources, shows one placeholder row and requests up to 20 items from offset 0; the
     * callback replaces the placeholder with the result.
     */
    public DestacadosRecyclerAdapter(final Activity context, long id_programa, String types) {

        this.activity = context;
        items = new ArrayList<DestacadosModel>();
        this.program_id = id_programa;

        ad_height = context.getResources().getInteger(R.integer.ad_height);
        ad_width = context.getResources().getInteger(R.integer.ad_width);

        // Pasapalabra uses its own ad placement, and every other program uses the shared one.
        if (id_programa != Const.ID_PASAPALABRA) {
            ad_destacados = context.getResources().getString(R.string.ad_destacados);
        } else {
            ad_destacados = context.getResources().getString(R.string.ad_pasapalabra_list);
        }

        this.types = types;

        if(timestamp == 0) {
            // Minutes since the epoch, rounded up to an even number: 1001 becomes 1002 while 1000
            // stays, so the value advances in two-minute steps. It is saved together with the
            // cache ID.
            timestamp = (int)(new Date().getTime() / 60000);
            timestamp = timestamp + (timestamp & 1);
        }

        // Any cache ID already saved for this program is sent with the requests below.
        cacheID = CacheController.getCacheID(String.valueOf(id_programa));

        // Images are cached on disk only. An empty URI shows the noimg_big drawable, and the view
        // is reset before each load so a recycled card doesn't keep the previous picture.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(ContextCompat.getDrawable(context, R.drawable.noimg_big))
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        image_dimension_width = (int) Util.get_screenWidth(context);
        // The height keeps roughly a 16:9 ratio: a 1080 px wide screen gives 1080 / 1.77 = 610 px.
        image_dimension_height = (int) (Util.get_screenWidth(context) / 1.77);

        // Token substituted for _dimension_ in the image base URL when card image URIs are built.
        image_dimension = Util.getDimension(activity, image_dimension_width);

        image_background_color = ContextCompat.getColor(activity, R.color.card_image_background);
        mancheta_background = ContextCompat.getColor(activity, R.color.card_item_mancheta_background);

        // A single empty model makes getItemCount return 1, so the placeholder row is drawn until
        // data arrives.
        items.add(new DestacadosModel());
        notifyDataSetChanged();

        final DestacadosRecyclerAdapter adapter = this;
        GetControllers.GetDestacadosV2Callback callback = new GetControllers.GetDestacadosV2Callback() {
            @Override
            public void onSuccess(ListDestacadosModel destacados) {

                // Whenever the server's idcache isn't "off", it becomes this program's cache ID
                // and is saved with the timestamp for later requests.
                if ((cacheID.isEmpty() || !cacheID.equals("")) && !destacados.pager.idcache.equals("off")) {
                    cacheID = destacados.pager.idcache;
                    CacheController.setCacheID(String.valueOf(program_id), cacheID, String.valueOf(timestamp));
                }

                // Delete Loading Item
                adapter.items.remove(0);
                adapter.notifyItemRemoved(0);

                // Add Items
                adapter.items = destacados.items;
                // The server's list replaces the array outright, and later pages append to that
                // same list.
                adapter.notifyDataSetChanged();

                // From here on, binds read real items, and errorCount restarts so paging gets its
                // own three attempts.
                placeHolder = false;
                errorCount = 0;
            }

            @Override
            public void onFail(String message) {
                // The first load is retried with this same callback. On the third consecutive
                // failure loading stops for good and the placeholder stays on screen.
                errorCount++;

                if (errorCount > 2) {
                    loading = false;
                    last_reached = true;
                } else {
                    GetControllers.getDestacadosV2(context, program_id, 0, 20, 0, cacheID, adapter.types, this);
                }
            }
        };

        GetControllers.getDestacadosV2(context, id_programa, 0, 20, 0, cacheID, this.types, callback);
    }

    @Override
    public DestacadosRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        switch (viewType) {
            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, parent, false);
                break;

            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
                break;
        }

        // Real taps go to the listeners set on each card while binding, not to this listener.
        v.setOnClickListener(this);

        return new ViewHolder(v, viewType);

    }

    @Override
    public int getItemViewType(int position) {
        // Every seventh position (6, 13, 20, ...) is an ad slot with view type 6; the other
        // results, 0 to 5, all inflate the same card layout.
        return position % 7;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Resets a card to its image state when it scrolls back into view, showing the play button
        // only for video items.
        clearViews(holder, holder.item_has_video);
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Ad rows have no video view, so only cards are reset. If the playing card leaves the
        // screen, its ownership of playback and the timer loop are released.
        if (holder.videoViewCustom != null) {
            clearViews(holder, false);

            if (holder.getAdapterPosition() == videoActivePosition) {
                videoActivePosition = -1;
                videoTimeRunning = false;
            }
        }

    }

    /**
     * Puts a card back into its still-image state and stops its video; hasVideo decides whether
     * the play button shows. Dropping mp when this holder owns the active video keeps a stale
     * player out of setProgress and the tap handlers. Any exception is logged instead of thrown.
     */
    private void clearViews(final ViewHolder holder, boolean hasVideo) {

        try {

            if (videoActivePosition == holder.getAdapterPosition()) {
                mp = null;
            }

            holder.programa_loading_more.setVisibility(View.GONE);

            holder.item_video_time.setText(R.string.item_video_time);
            holder.item_video_controller.setVisibility(View.GONE);
            holder.item_video_fullscreen.setVisibility(View.GONE);

            holder.programa_imagen.setVisibility(View.VISIBLE);
            holder.programa_mancheta.setVisibility(View.VISIBLE);
            holder.item_video_loading.setVisibility(View.GONE);

            if (hasVideo)
                holder.item_video_play.setVisibility(View.VISIBLE);
            else
                holder.item_video_play.setVisibility(View.GONE);


            // Stopping playback here ends an inline video whenever its card is rebound through
            // notifyItemChanged or detached.
            holder.videoViewCustom.destroyDrawingCache();
            holder.videoViewCustom.stopPlayback();
            holder.videoViewCustom.setVisibility(View.GONE);

        } catch (Exception ex) {
            Logger.error(TAG, "clearViews", ex, true);
        }
    }

    @Override
    public void onBindViewHolder(final DestacadosRecyclerAdapter.ViewHolder holder, final int position) {

        if (!placeHolder) {

            // Converts an adapter position to a list index by subtracting the ad slots before it:
            // position 7 gives 7 - 1 = 6, position 13 is itself an ad, and position 18 gives 18 -
            // 2 = 16.
            int no_ad_position = position - (position / 7);

            if (holder.viewType != 6) {

                // items is indexed with the ad-free index, which matches the row count
                // getItemCount reports.
                final DestacadosModel item = items.get(no_ad_position);
                holder.item_has_video = item.has_video;

                // Default Image
                holder.programa_imagen.setBackgroundColor(image_background_color);

                // clearViews below sets the final play-button visibility from the item.
                holder.item_video_play.setVisibility(View.GONE);
                clearViews(holder, holder.item_has_video);


                String programa_imageURI = "";


                try {

                    ViewGroup.LayoutParams params = holder.programa_imagen.getLayoutParams();
                    params.width = image_dimension_width;
                    params.height = image_dimension_height;
                    holder.programa_imagen.setLayoutParams(params);

                    params = holder.item_image_layout.getLayoutParams();
                    params.width = image_dimension_width;
                    params.height = image_dimension_height;
                    holder.item_image_layout.setLayoutParams(params);


                    programa_imageURI = (item.image.uri).replace("public://",
                            activity.getString(R.string.image_base_dimension_url).replace("_dimension_", image_dimension));

                } catch (Exception ex) {
                    Logger.error(TAG, "Get Card Image Error", ex, false);
                }

                // The image reloads only when the URI changed, so rebinding the same card, such as
                // after a video stops, doesn't fetch the picture again.
                if(!programa_imageURI.equals(holder.programa_imagen_uri.getText())){

                    holder.programa_imagen_uri.setText(programa_imageURI);
                    ImageLoader.getInstance().displayImage(programa_imageURI, holder.programa_imagen, options, imageLoadingListener);

                }

                holder.programa_texto.setText(item.title);

                holder.programa_mancheta.setText(item.mancheta.label);
                // Records the item's list index so the click handlers can pass it to the listener.
                item.row_position = no_ad_position;

                // Content rows carry their item as the row tag, while ad rows clear the tag to
                // null.
                holder.itemView.setTag(item);

                // On video cards, tapping the image or the play button plays the video inline,
                // while tapping the text area opens the item through the listener.
                if (item.has_video) {

                    final DestacadosRecyclerAdapter adapter = this;
                    View.OnClickListener video_click = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Rebinding the previously active card stops its playback through
                            // clearViews.
                            if (videoActivePosition != -1) {
                                adapter.notifyItemChanged(videoActivePosition);
                            }

                            mp = null;
                            videoTimeRunning = false;

                            // Passes the list index rather than the adapter position, because
                            // fullscreen reads the video URLs from items.
                            startVideo(holder, item.video.p240.rtsp, no_ad_position);

                        }
                    };

                    holder.programa_imagen.setClickable(true);
                    holder.item_video_play.setClickable(true);

                    holder.programa_imagen.setOnClickListener(video_click);
                    holder.item_video_play.setOnClickListener(video_click);

                    holder.item_card_detalle_layout.setClickable(true);

                    holder.item_card_detalle_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (videoActivePosition != -1) {
                                notifyItemChanged(videoActivePosition);
                            }

                            // Stops any inline video, then hands the item, the whole list and its
                            // index to the listener given to setOnItemClickListener.
                            itemClickListener.onItemClick(item, items, item.row_position);
                        }
                    });

                } else {

                    // Cards without video open the item from both the image and the text area.
                    holder.programa_imagen.setClickable(true);
                    holder.programa_imagen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(item, items, item.row_position);
                        }
                    });

                    holder.item_card_detalle_layout.setClickable(true);
                    holder.item_card_detalle_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (videoActivePosition != -1) {
                                notifyItemChanged(videoActivePosition);
                            }

                            itemClickListener.onItemClick(item, items, item.row_position);
                        }
                    });

                }

                holder.programa_mancheta.setBackgroundColor(mancheta_background);
                holder.card_relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.programa_texto.setBackgroundColor(Color.TRANSPARENT);
                holder.programa_texto2.setVisibility(View.GONE);


            } else if ((ad_height != 50 ? holder.ad_destacado : holder.ad_destacado_tablet).getChildCount() == 0) {

                try {

                    // Builds a banner for this program's placement, and adds the program ID as a
                    // keyword whenever it isn't 0.
                    final BannerAdView bav = new BannerAdView(activity);
                    bav.setPlacementID(ad_destacados);
                    bav.setAdSize(ad_width, ad_height);
                    bav.setShouldServePSAs(true);
                    bav.setOpensNativeBrowser(true);
                    if (program_id != 0) {
                        bav.addCustomKeywords("kw_kw_c13prog", String.valueOf(program_id));
                    }

                    if (ad_height != 50) {
                        holder.ad_destacado.addView(bav);
                        holder.ad_destacado.setVisibility(View.VISIBLE);
                    } else {
                        holder.ad_destacado_tablet.addView(bav);
                        holder.ad_destacado_tablet.setVisibility(View.VISIBLE);
                    }

                    bav.loadAd();

                } catch (java.lang.OutOfMemoryError e) {
                    Logger.error(TAG, "OutOfMemoryError", null, false);
                }

                holder.itemView.setTag(null);

            }


            // Page trigger
            if (no_ad_position > items.size() - 5 && !loading && !last_reached) {

                // This fires when the bound row is within the last few items: with 20 items, list
                // index 16 (position 18) or later starts a request. The loading flag blocks
                // repeats until the answer comes back.
                loading = true;
                final DestacadosRecyclerAdapter adapter = this;

                // The last item's nid and the current item count serve as the paging cursor for
                // the next 10 items.
                long lastnid = items.get(items.size() - 1).nid;

                GetControllers.GetDestacadosV2Callback callback = new GetControllers.GetDestacadosV2Callback() {
                    @Override
                    public void onSuccess(ListDestacadosModel destacados) {

                        errorCount = 0;

                        loading = false;
                        boolean items_agregados = false;
                        // The count is taken before appending: 20 items give 23 rows, and after 10
                        // more are added, rows 23 to 34 are announced as inserted.
                        last = adapter.getItemCount();
                        for (DestacadosModel destacadosModel : destacados.items) {
                            adapter.items.add(destacadosModel);
                            items_agregados = true;
                        }

                        // A page with no items marks the end of the list.
                        if (!items_agregados || destacados.items.size() == 0) {
                            last_reached = true;
                        }

                        updateItems();
                    }

                    @Override
                    public void onFail(String message) {
                        // After a failure, paging may retry on a later bind; the third consecutive
                        // failure ends paging for good.
                        loading = false;
                        errorCount++;

                        if (errorCount > 2) {
                            loading = false;
                            last_reached = true;
                        }
                    }
                };

                GetControllers.getDestacadosV2(activity, program_id, items.size(), 10, lastnid, cacheID, this.types, callback);
            }

        } else {

            // Skeleton card: blank text gives the title and label some width, so their colored
            // backgrounds show as bars, while the spinner signals loading.
            holder.programa_loading_more.setVisibility(View.VISIBLE);
            holder.programa_texto.setText("                                         ");
            holder.programa_texto.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_image_background));
            holder.programa_texto2.setVisibility(View.VISIBLE);
            holder.programa_mancheta.setText("                                           ");
            holder.programa_mancheta.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_mancheta_background));
            holder.card_relativeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_relativeLayout));

            // The image area already takes the final card size, so the layout keeps its size when
            // data arrives.
            ViewGroup.LayoutParams params = holder.programa_imagen.getLayoutParams();
            params.width = image_dimension_width;
            params.height = image_dimension_height;
            holder.programa_imagen.setLayoutParams(params);
        }
    }

    /**
     * Announces each row from last up to the new count, ad slots included, as inserted, so only
     * the new page animates in.
     */
    private void updateItems() {

        for (int i=last; i < getItemCount(); i++) {
            notifyItemInserted(i);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one ad slot per six items: 12 items give 12 + 2 = 14 rows, with ads at positions 6
        // and 13.
        return items.size() + (items.size() / 6);
    }

    @Override
    public void onClick(final View view) {

    }

    /**
     * Turns a card into an inline player for the given stream, first rebinding any other active
     * card so only one plays at a time. The card's adapter position becomes videoActivePosition,
     * while pos is its list index and is used to look up the video URLs for fullscreen.
     */
    private void startVideo(final ViewHolder holder, String rtsp, int pos) {

        mp = null;

        if (videoActivePosition != -1) {
            notifyItemChanged(videoActivePosition);
        }

        videoActivePosition = holder.getAdapterPosition();

        holder.programa_imagen.setVisibility(View.GONE);
        holder.programa_mancheta.setVisibility(View.GONE);
        holder.item_video_play.setVisibility(View.GONE);
        holder.videoViewCustom.setVisibility(View.VISIBLE);

        // The spinner animation comes from the loading_anim background and stays visible until the
        // player is prepared.
        holder.item_video_loading.setBackgroundResource(R.drawable.loading_anim);
        AnimationDrawable anim2 = (AnimationDrawable) holder.item_video_loading.getBackground();
        anim2.start();

        holder.item_video_loading.setVisibility(View.VISIBLE);

        final String uri = rtsp;
        final int position = pos;

        // When the video ends, the card is rebound, which restores its image, and the timer loop
        // and active position are released.
        holder.videoViewCustom.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyItemChanged(videoActivePosition);
                videoTimeRunning = false;
                videoActivePosition = -1;

            }
        });

        try {

            holder.videoViewCustom.setVideoURI(Uri.parse(uri));
            holder.videoViewCustom.requestFocus();

            holder.videoViewCustom.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // Preparation is asynchronous. If another card became active in the meantime,
                    // this prepared player is ignored.
                    if (videoActivePosition == holder.getAdapterPosition()) {

                        mp = mediaPlayer;
                        item_video_time = holder.item_video_time;
                        videoTimeRunning = true;
                        // Starts the setProgress loop, which then reschedules itself every 500 ms.
                        mHandler.sendEmptyMessage(1);

                        holder.item_video_play.setClickable(true);
                        // From now on, play resumes the paused player. If that throws, or if this
                        // card no longer owns playback, the stream is started again from scratch.
                        holder.item_video_play.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (mp != null && holder.getAdapterPosition() == videoActivePosition) {
                                    try {
                                        mp.start();
                                        ElTreceApp.EventAnalytics(activity, "Video", "Resume", "ListadoOnTap");
                                    } catch (Exception ex) {
                                        Logger.error(TAG, "item_video_play.OnClick", ex, true);
                                        try {
                                            startVideo(holder, uri, position);
                                        } catch (Exception ignored) {

                                        }
                                    }
                                } else {
                                    startVideo(holder, uri, position);
                                }

                                holder.item_video_pause.setVisibility(View.VISIBLE);
                                holder.item_video_play.setVisibility(View.GONE);
                            }
                        });

                        // The position read when the video is prepared is used only if it cannot
                        // be read again at tap time.
                        int _video_current = 0;

                        try{
                            _video_current = mp.getCurrentPosition();
                        } catch(Exception ex) {
                            Logger.error(TAG, "mp.getCurrentPosition()", ex, true);
                        }

                        final int video_current = _video_current;

                        // Opens the fullscreen player with the stream URI in all three URL extras
                        // and the playback position, read again at tap time when possible. The
                        // card is then rebound, which stops inline playback.
                        holder.item_video_fullscreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent fsVideo = new Intent(activity, ListVideoFullScreen.class);
                                fsVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                fsVideo.putExtra("Video_Rtsp", uri);
                                fsVideo.putExtra("Video_Url", uri);
                                fsVideo.putExtra("Video_Hrls", uri);
                                int current = video_current;
                                try {
                                    if (mp != null) {
                                        current = mp.getCurrentPosition();
                                    }
                                } catch (Exception ex) {
                                    Logger.error(TAG, "mp.getCurrentPosition()", ex, true);
                                }
                                fsVideo.putExtra("Video_Current", current);
                                notifyItemChanged(holder.getAdapterPosition());
                                // Uses the list index captured at bind time, not the adapter
                                // position, to fetch the video URLs from items.
                                fsVideo.putExtra("Video_Urls", items.get(position).video);

                                // The result returns to the hosting activity under request code
                                // 1231.
                                activity.startActivityForResult(fsVideo, 1231);

                            }
                        });

                        holder.item_video_loading.setVisibility(View.GONE);

                        holder.item_video_pause.setClickable(true);
                        // Pause only pauses the player and swaps in the play button, which then
                        // resumes it.
                        holder.item_video_pause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try{

                                    if (mp != null) {
                                        mp.pause();
                                    }

                                } catch (Exception ex) {
                                    Logger.error(TAG, "item_video_pause.click", ex, true);
                                }

                                holder.item_video_pause.setVisibility(View.GONE);
                                holder.item_video_play.setVisibility(View.VISIBLE);
                            }
                        });

                        holder.item_video_controller.setVisibility(View.VISIBLE);
                        holder.item_video_fullscreen.setVisibility(View.VISIBLE);

                        // Playback always starts from the beginning.
                        holder.videoViewCustom.seekTo(0);

                        holder.videoViewCustom.start();

                        ElTreceApp.EventAnalytics(activity, "Video", "Start", "ListadoOnTap");
                    }
                }
            });

        } catch (Exception ex) {
        }

    }

    /**
     * Every open handler calls this listener directly, so it has to be set before the user taps a
     * card.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener<DestacadosModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    /**
     * One tick of the timer loop. While a video is marked as running, it writes current position
     * and duration to the playing card's label and schedules the next tick 500 ms later. Ticks
     * while paused skip the update but keep the loop going, and clearing videoTimeRunning ends it.
     */
    private void setProgress() {

        if (videoTimeRunning) {

            try {

                if (mp != null && mp.isPlaying()) {
                    String time = Util.prettyTime(mp.getCurrentPosition());
                    time += " / " + Util.prettyTime(mp.getDuration());

                    if (item_video_time != null) {
                        item_video_time.setText(time);
                    }
                }

            } catch (Exception ex) {
                Logger.error(TAG, "setProgress", ex, true);
            }

            mHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

}
