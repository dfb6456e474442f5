/*
 * Plays a live video for one program and shows that program's paged comments below it. The player
 * is either a VideoViewCustom fed by a stream address or a chosen quality, or a YouTube player
 * fragment. onCreate reads the stream, quality list, YouTube id, title, image and nid extras,
 * picks the first stream by connection type, starts the season request and the first comments
 * page, and builds the ad banner. Rotation goes through loadRotation, which switches between a
 * full-screen landscape layout and the portrait layout with toolbar, drawer and comments. Comment
 * actions that need a login go through Splash; requestLogin, requestLoginCid and
 * requestLoginBoolean hold the pending action until onActivityResult resumes it. A
 * STOP_VIDEO_RECEIVER_BROADCAST received while the activity is resumed stops playback and shows
 * the end-of-programming view.
 */
package com.ralvirix.eltrecetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.comscore.analytics.comScore;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.models.CommentModel;
import com.ralvirix.eltrecetv.models.QualitiesModel;
import com.ralvirix.eltrecetv.models.TemporadaModel;
import com.ralvirix.eltrecetv.models.Tracking;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;
import com.ralvirix.eltrecetv.view.CustomScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import eplanning.AdListener;
import eplanning.AdView;
import eplanning.BannerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.ElTreceApiManager;

import menu.Menu;

import videoPlayer.CustomMediaController;
import videoPlayer.VideoViewCustom;

public class Vivo extends AppCompatActivity {
    private static final String TAG = "Vivo";
    /**
     * Action for the stop broadcast. The receiver listens for it only between onResume and
     * onPause, so a broadcast sent while this activity is paused or stopped does not reach it.
     */
    public static final String STOP_VIDEO_RECEIVER_BROADCAST = "com.ralvirix.eltrecetv.STOP_VIDEO";
    /**
     * One final instance, so the object passed to registerReceiver in onResume is the same one
     * passed to unregisterReceiver in onPause.
     */
    private final StopVideoReceiver mStopReceiver = new StopVideoReceiver();

    private VideoViewCustom myVideoView;
    private MediaController mediaControls;
    /**
     * Portrait video height is the screen's minimum width divided by 1.77. For example, a 1080 px
     * minimum width gives (int)(1080 / 1.77) = 610.
     */
    private int video_height;
    private int video_width;
    /**
     * Landscape size uses the screen's maximum height as width and the portrait width as height,
     * so the video fills the rotated screen.
     */
    private int video_height_land;
    private int video_width_land;


    /**
     * Stream addresses in ascending quality order (240, 360, 480, 720), holding only the qualities
     * that passed Util.videoStreamIsValid. rtsp_list_title holds the matching label at the same
     * index.
     */
    private final List<String> rtsp_list = new ArrayList<>();
    private final List<String> rtsp_list_title = new ArrayList<>();
    /**
     * Comma-joined rtsp_list, or "" when no quality was valid. It is only compared against "" to
     * decide whether a native stream exists.
     */
    private String programa_rtsp_list;
    /**
     * Address handed to LoadVideoView. When rtsp_list has entries, onCreate overwrites the
     * "Show_Video_RTSP" extra with an entry from the list.
     */
    private String programa_rtsp;
    /**
     * YouTube video id from the "Show_Youtube" extra. "" selects the native VideoViewCustom path
     * instead of the YouTube fragment.
     */
    private String programa_youtube;

    /**
     * Count of fallbacks already tried by mOnErrorListener, also used as the offset into
     * rtsp_list. Once it reaches rtsp_list.size(), errors are no longer retried.
     */
    private int rtsp_list_position = 0;

    private BannerAdView bannerAdView;

    private DrawerLayout mVista;
    private Menu mMenu;
    private String base_url;
    private String programa_url=" ";
    private DisplayImageOptions options;
    private AQuery aq;

    /**
     * Pending action resumed by onActivityResult after a Splash login: 1 opens a new comment, 2
     * sends a like or unlike, and 3 opens a reply to requestLoginCid.
     */
    private int requestLogin = 0;
    /**
     * Numeric cid of the comment that the pending reply or like targets.
     */
    private int requestLoginCid = 0;
    /**
     * Direction of a pending like: true sends "up" and false sends "down" through CommentLike.
     */
    private boolean requestLoginBoolean = false;
    /**
     * Like layouts of the comment row clicked most recently. They are kept in fields so a like
     * deferred by login can update the same row.
     */
    private View contenido_comment_liked;
    private View contenido_comment_not_liked;
    private boolean comment_bg = true;


    /**
     * Node id from the "nid" extra, 0 if the extra is absent. It keys the season, comment, vote
     * and Publicar requests.
     */
    private long nid;
    /**
     * 1 while the landscape full-screen layout is active, otherwise 0. loadRotation sets it; the
     * fullscreen button and the controller's hide callback read it.
     */
    private int orientation = 0;

    /**
     * Paging state. commentsFrom is the offset for the next page, commentsDraw counts rows built
     * by GenerarComentario, and commentsTotal comes from the season's comment_count. With 45 total
     * and pages of 20, 20 and 5, "ver más" shows after 20 and after 40 drawn, then hides at 45.
     */
    private long commentsFrom = 0;
    private long commentsDraw = 0;
    private long commentsTotal = 0;

    /**
     * Analytics ids from the "tracking" extra. When the extra is absent the field stays null and
     * onResume logs no view.
     */
    private Tracking programaTracking;

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregister in onPause, so registrations
        // never pile up.
        IntentFilter intentFilter = new IntentFilter(
                Vivo.STOP_VIDEO_RECEIVER_BROADCAST);
        registerReceiver(mStopReceiver, intentFilter);

        comScore.onEnterForeground();

        // A view is logged on every resume, not only the first, using the vivo ga and comscore
        // values.
        if (programaTracking != null) {
            ElTreceApp.logView(this, "Nombre", programaTracking.vivo.ga, programaTracking.vivo.comscore);
        }
    }

    /**
     * Overridden without calling super, so no view or fragment state is written to the bundle when
     * the activity is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
        // Must mirror the registration in onResume. Unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mStopReceiver);
    }

    private void stopVideo() {
        Log.d("ContextChanged", "called stoped");
        // Acts only on a video that is actively playing. A paused or still-preparing video is left
        // alone and the layout does not change.
        if (myVideoView!=null && myVideoView.isPlaying()) {
            myVideoView.stopPlayback();
            aq.id(R.id.vivo_video_layout).gone();
            aq.id(R.id.vivo_fin_programacion).visible();
        }
    }

    /**
     * Builds one comment row. cids2 holds the cids the user has already liked. Every call adds one
     * to commentsDraw, which loadComments compares with commentsTotal to decide whether "ver más"
     * stays visible.
     */
    private View GenerarComentario(final CommentModel comentario, final List<String> cids2) {
        commentsDraw++;
        // Decides which of the two like layouts starts visible. With an empty cids2, as after a
        // failed like check, every row starts as not liked.
        boolean liked = cids2.contains(comentario.cid);

        // Inflated without a parent; the caller's addView attaches it to the comments list.
        LinearLayout comment = (LinearLayout) getLayoutInflater().inflate(R.layout.comment, null);
        final AQuery aq_comment = new AQuery(comment);

        aq_comment.id(R.id.comment_responder).clickable(true).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users go straight to Publicar with the node id and this comment's cid
                // as "pid". comentario.cid is parsed with Integer.parseInt, so a non-numeric cid
                // throws inside the click handler.
                if (ElTreceApiManager.getInstance(Vivo.this).isLogged()) {
                    Intent intent = new Intent(Vivo.this, Publicar.class);
                    Bundle b = new Bundle();
                    b.putLong("id", nid);
                    b.putInt("pid", Integer.parseInt(comentario.cid));
                    intent.putExtras(b);
                    Log.d("Publicar", "id " + nid);
                    startActivityForResult(intent, Const.REQUEST_CODE_RESPONDER_COMMENT);
                } else {
                    // Without a login, Splash is opened in login mode. requestLogin 3 and the cid
                    // are saved so onActivityResult can open the reply afterwards.
                    Intent intent = new Intent(Vivo.this, Splash.class);
                    intent.putExtra("Splash_Login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    requestLogin = 3;
                    requestLoginCid = Integer.parseInt(comentario.cid);
                    startActivityForResult(intent, Const.SPLASH_REQUEST_CODE);
                }
            }
        });

        aq_comment.id(R.id.comment_usuario_nombre).text(comentario.user.name);

        if (comentario.user.picture != null) {
            int image_width = (int) getApplicationContext().getResources().getDimension(R.dimen.comment_imagen_width);
            String base_url = getApplicationContext().getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getCommentImageDimension(getApplicationContext(), image_width));
            aq_comment.id(R.id.comment_usuario_imagen).image(comentario.user.picture.replace("public://", base_url));
        }

        String tiempo = "";
        // A comment without a creation date shows an empty time label.
        if (comentario.getCreated() != null) {
            tiempo = Util.prettyDate(comentario.getCreated().getTime());
        }
        aq_comment.id(R.id.comment_tiempo).text(tiempo);

        // Only the text before the last newline is shown. If the comment has no newline,
        // the whole text is shown.
        final int corte = comentario.comment.lastIndexOf("\n");
        aq_comment.id(R.id.comment_texto).text(corte >= 0 ? comentario.comment.substring(0, corte) : comentario.comment);

        //LIKES

        int likes = 0;
        // Missing ratings or a negative count leave the like count at 0.
        if (comentario.ratings != null && comentario.ratings.count >= 0) {
            likes = comentario.ratings.count;
        }

        aq_comment.id(R.id.comment_not_liked_layout).clickable(false).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's two layouts are stored in fields before branching, so both the direct
                // like and the login round trip act on this row.
                contenido_comment_liked = aq_comment.id(R.id.comment_liked_layout).getView();
                contenido_comment_not_liked = aq_comment.id(R.id.comment_not_liked_layout).getView();

                if (ElTreceApiManager.getInstance(Vivo.this).isLogged()) {
                    CommentLike(contenido_comment_not_liked, contenido_comment_liked, comentario.cid, true);
                } else {
                    Intent intent = new Intent(Vivo.this, Splash.class);
                    intent.putExtra("Splash_Login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // requestLogin 2 marks a pending like, with requestLoginBoolean as its
                    // direction.
                    requestLogin=2;
                    requestLoginCid = Integer.parseInt(comentario.cid);
                    requestLoginBoolean = true;
                    contenido_comment_liked = aq_comment.id(R.id.comment_liked_layout).getView();
                    contenido_comment_not_liked = aq_comment.id(R.id.comment_not_liked_layout).getView();
                    startActivityForResult(intent, Const.SPLASH_REQUEST_CODE);
                }
            }
        });
        aq_comment.id(R.id.comment_liked_layout).clickable(false).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contenido_comment_liked = aq_comment.id(R.id.comment_liked_layout).getView();
                contenido_comment_not_liked = aq_comment.id(R.id.comment_not_liked_layout).getView();

                if (ElTreceApiManager.getInstance(Vivo.this).isLogged()) {
                    CommentLike(contenido_comment_not_liked, contenido_comment_liked, comentario.cid, false);
                } else {
                    Intent intent = new Intent(Vivo.this, Splash.class);
                    intent.putExtra("Splash_Login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    requestLogin=2;
                    requestLoginCid = Integer.parseInt(comentario.cid);
                    requestLoginBoolean = false;
                    contenido_comment_liked = aq_comment.id(R.id.comment_liked_layout).getView();
                    contenido_comment_not_liked = aq_comment.id(R.id.comment_not_liked_layout).getView();
                    startActivityForResult(intent, Const.SPLASH_REQUEST_CODE);
                }
            }
        });
        // Both labels get numbers for both states, so CommentLike only has to swap visibility.
        // With likes = 5 and not liked, the liked layout reads 6 and the not-liked one reads 5.
        // With likes = 5 and liked, they read 5 and 4.
        if (!liked) {
            aq_comment.id(R.id.comment_not_liked_layout).visible();
            aq_comment.id(R.id.comment_likes_liked).text(getString(R.string.te_gusta) + " (" + (likes + 1) + ")");
            aq_comment.id(R.id.comment_likes).text(getString(R.string.me_gusta) + " (" + likes + ")");
        } else {
            aq_comment.id(R.id.comment_liked_layout).visible();
            aq_comment.id(R.id.comment_likes_liked).text(getString(R.string.te_gusta) + " (" + (likes) + ")");
            aq_comment.id(R.id.comment_likes).text(getString(R.string.me_gusta) + " (" + (likes - 1) + ")");
        }

        // The replies link appears only when replies_count is above 0. It opens
        // ComentariosActivity with this cid and nid and waits for REQUEST_CODE_ANSWERS.
        if (comentario.replies_count > 0) {
            final String cid = comentario.cid;
            aq_comment.id(R.id.comment_ver_respuestas).text("Ver respuestas (" + comentario.replies_count + ")").visible();
            aq_comment.id(R.id.comment_ver_respuestas).clickable(true).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Vivo.this, ComentariosActivity.class);
                    intent.putExtra("Comentario_Cid", cid);
                    intent.putExtra("Contenido_ID_Key", nid);
                    startActivityForResult(intent, Const.REQUEST_CODE_ANSWERS);
                }
            });
        }
        return comment;
    }

    /**
     * Updates the row before the server answers by swapping which like layout is visible. On
     * success it sets clickability so only the now-visible layout takes clicks. On error both
     * branches leave the not-liked layout showing.
     */
    private void CommentLike(final View contenido_comment_not_liked, final View contenido_comment_liked, final String cid, boolean like) {
        if (like) {
            // The row shows liked at once; onErrorResponse puts back the not-liked layout if the
            // vote fails.
            contenido_comment_not_liked.setVisibility(View.GONE);
            contenido_comment_liked.setVisibility(View.VISIBLE);

            final Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    contenido_comment_liked.setClickable(true);
                    contenido_comment_not_liked.setClickable(false);
                }
            };

            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    contenido_comment_not_liked.setVisibility(View.VISIBLE);
                    contenido_comment_liked.setVisibility(View.GONE);
                }
            };

            // Sends an "up" vote for comment cid on node nid; the listeners above run when the
            // request finishes.
            ElTreceApiManager.getInstance(Vivo.this).voteComment( nid, cid, "up", listener, errorListener);
        } else {
            // The unliked state is shown at once. A failed "down" vote leaves that same state in
            // place rather than showing liked again.
            contenido_comment_not_liked.setVisibility(View.VISIBLE);
            contenido_comment_liked.setVisibility(View.GONE);

            final Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    contenido_comment_liked.setClickable(false);
                    contenido_comment_not_liked.setClickable(true);
                }
            };

            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    contenido_comment_not_liked.setVisibility(View.VISIBLE);
                    contenido_comment_liked.setVisibility(View.GONE);
                }
            };

            ElTreceApiManager.getInstance(Vivo.this).voteComment( nid, cid, "down", listener, errorListener);
        }
    }

    /**
     * Loads one page in two requests. It first fetches the comments from offset from, then asks
     * which of those cids the user liked, and only then draws the rows. The spinner shows and "ver
     * más" hides until one of the callbacks decides again.
     */
    private void loadComments(long from) {
        final ImageView loading = (ImageView) findViewById(R.id.comentarios_loading_more);
        loading.setVisibility(View.VISIBLE);

        final LinearLayout contenido_comentarios_verMas_layout = (LinearLayout) findViewById(R.id.contenido_comentarios_verMas_layout);
        contenido_comentarios_verMas_layout.setVisibility(View.GONE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().create();
                CommentModel[] pre_comments;
                try {
                    // A response that Gson cannot parse is treated as an empty page instead of
                    // failing the callback.
                    pre_comments = gson.fromJson(response, CommentModel[].class);
                } catch (Exception e) {
                    pre_comments = new CommentModel[0];
                }
                final CommentModel[] comments = pre_comments;
                final List<String> cids = new ArrayList<>();
                for (CommentModel comment : comments) {
                    cids.add(comment.cid);
                }

                // An empty page hides the spinner and "ver más" right away. The like check below
                // is still sent with an empty cid list.
                if (comments.length == 0) {
                    contenido_comentarios_verMas_layout.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                }

                final Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // The like-check body is turned into a plain cid list. Braces,
                            // brackets, quotes, colons and the text vote_up are removed, then the
                            // rest is split on commas. For example,
                            // [{"vote_up":"12"},{"vote_up":"15"}] becomes ["12", "15"]. Whitespace
                            // is not removed, so an entry with a leading space would not match a
                            // cid.
                            final List<String> cids2 = Arrays.asList(s.replaceAll("\\{|\\}|\\[|\\]|\"|:|vote_up", "").split(","));

                            try {
                                final LinearLayout comentarios = (LinearLayout) mVista.findViewById(R.id.contenido_comentarios_LinearLayout);
                                for(CommentModel comment : comments) {
                                    comentarios.addView(GenerarComentario(comment, cids2));
                                }
                                // The offset moves by the page length, so the next "ver más" asks
                                // for the rows after the ones just drawn.
                                commentsFrom+=comments.length;
                                loading.setVisibility(View.GONE);
                                // "ver más" shows only when fewer rows are drawn than the season's
                                // total and this page was not empty.
                                if (commentsDraw < commentsTotal && comments.length!=0) {
                                    contenido_comentarios_verMas_layout.setVisibility(View.VISIBLE);
                                }else {
                                    contenido_comentarios_verMas_layout.setVisibility(View.GONE);
                                }

                            } catch (Exception ex) {
                                Logger.error("Vivo", "loadComments", ex, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // When the like check fails, the page is still drawn with an empty liked list, so
                // every row starts as not liked.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        try {
                            List<String> cids2 = new ArrayList<>();
                            try {
                                final LinearLayout comentarios = (LinearLayout) mVista.findViewById(R.id.contenido_comentarios_LinearLayout);

                                for(CommentModel comment : comments) {
                                    comentarios.addView(GenerarComentario(comment, cids2));
                                }
                                commentsFrom+=comments.length;
                                loading.setVisibility(View.GONE);

                                // Unlike the success path, this check ignores the page length. An
                                // empty page with commentsDraw below commentsTotal shows "ver
                                // más".
                                if (commentsDraw >= commentsTotal) {
                                    contenido_comentarios_verMas_layout.setVisibility(View.GONE);
                                }else {
                                    contenido_comentarios_verMas_layout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                Logger.error("Vivo", "loadComments", ex, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // The like check covers only the cids of this page.
                ElTreceApiManager.getInstance(Vivo.this).checkLikeNodeComments(cids, responseListener, errorListener);
            }
        };

        // Comments are requested 20 per page, starting at offset from. A page that fails hides the
        // spinner and shows "ver más", which asks for it again.
        ElTreceApiManager.getInstance(Vivo.this).getNodeComments( nid, from, 20, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading.setVisibility(View.GONE);
                contenido_comentarios_verMas_layout.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Lays out the screen for the current orientation. The full-screen video layout is used only
     * in landscape when a native stream exists. A YouTube-only or stream-less screen keeps the
     * portrait layout even when the device is rotated.
     */
    private void loadRotation() {
        RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.apertura_con_foto);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // programa_rtsp and programa_rtsp_list must be non-null here; onCreate sets both to at
        // least "" before its first call.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (!programa_rtsp.equals("") || !programa_rtsp_list.equals(""))) {
            orientation = 1;
            if (actionBar != null) {
                actionBar.hide();
            }
            // The bars are hidden 250 ms later, and the orientation is checked again before
            // hiding. A fast rotation back to portrait therefore does not hide them.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (!programa_rtsp.equals("") || !programa_rtsp_list.equals(""))) {
                        HideBar(true);
                    }
                }
            }, 250);

            // The navigation drawer cannot be opened while the video fills the screen.
            mVista.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.container).setVisibility(View.GONE);
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoContainer.requestLayout();
            // Only the native player is resized; in YouTube mode the fragment container keeps its
            // own layout.
            if (programa_youtube.equals("")) {
                myVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                myVideoView.requestLayout();
                myVideoView.setDimensions(video_width_land, video_height_land);
                myVideoView.getHolder().setFixedSize(video_width_land, video_height_land);
            }
            ((ImageView) findViewById(R.id.fullscreen)).setImageResource(R.drawable.fullscreen_close);
            // The toolbar's top margin goes back to 0, undoing any negative margin set by the
            // scroll listener.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.view_toolbar);
            toolbar.setLayoutParams(lp);
        } else {
            orientation = 0;
            if (actionBar != null) {
                actionBar.show();
            }

            // Portrait undoes every landscape change: drawer unlocked, bars restored after 250 ms,
            // comments container shown and video height back to video_height.
            mVista.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        HideBar(false);
                    }
                }
            }, 250);
            ((ImageView) findViewById(R.id.fullscreen)).setImageResource(R.drawable.fullscreen_open);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, video_height));
            videoContainer.requestLayout();
            // In YouTube mode, or when LoadVideoView never ran, the native view is not resized.
            if (programa_youtube.equals("") && myVideoView != null) {
                myVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                myVideoView.requestLayout();
                myVideoView.setDimensions(video_width, video_height);
                myVideoView.getHolder().setFixedSize(video_width, video_height);
            }
        }
    }

    /**
     * uiOptions is combined with OR against the current visibility. If a flag is already on, as
     * after a second landscape call, it stays on. The portrait branch
     * clears every flag by setting the value to 0.
     */
    private void HideBar(boolean landscape) {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (landscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Each flag is added only on API levels that define it, so older devices get only
                // the flags they support.
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            //Change status bar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            uiOptions = 0;

            // Portrait does the reverse, clearing full screen and forcing the status bar back.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
    @Override
    public void onBackPressed() {
        // In landscape, back only asks for portrait. After this the requested orientation stays
        // portrait until the fullscreen button changes it again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // In portrait, back returns to MainActivity with CLEAR_TOP and ends this activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Codes 123 and 124 come back from Publicar after a reply or a new comment. The list is
     * cleared and reloaded from offset 0 after 1.2 s. Other OK results carrying Login_Response
     * come from the Splash login. There, requestLogin 3 reopens the reply with the saved cid and
     * requestLogin 1 reopens a new comment; requestLogin 2 sends the pending like.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The drawer's profile data is refreshed on every result, including canceled ones, so a
        // login done in Splash shows at once.
        mMenu.putProfileData();
        if (resultCode == RESULT_OK) {
            // After a posted comment or reply, the paging counters reset and the season is
            // requested again so commentsTotal includes the new comment.
            if (requestCode == Const.REQUEST_CODE_COMMENT || requestCode == Const.REQUEST_CODE_RESPONDER_COMMENT) {
                //Recargar Comentarios
                commentsFrom = 0;
                commentsDraw = 0;
                GetControllers.getTemporada(getApplicationContext(), nid, temporadaCallback);
                final LinearLayout comentarios = (LinearLayout) findViewById(R.id.contenido_comentarios_LinearLayout);
                comentarios.removeAllViews();
                final ImageView loading = (ImageView) findViewById(R.id.comentarios_loading_more);
                loading.setVisibility(View.VISIBLE);

                final LinearLayout contenido_comentarios_verMas_layout = (LinearLayout) findViewById(R.id.contenido_comentarios_verMas_layout);
                contenido_comentarios_verMas_layout.setVisibility(View.GONE);


                // The first page is reloaded from offset 0 only after 1.2 s, not right away.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadComments(0);
                    }
                }, 1200);
            }else if(data.hasExtra("Login_Response")){
                // A "Login_Anonimo" response drops the pending action; any other Login_Response
                // resumes it according to requestLogin.
                if(!data.getStringExtra("Login_Response").equals("Login_Anonimo")){
                    if (requestLogin == 3) {
                        Intent intent = new Intent(Vivo.this, Publicar.class);
                        Bundle b = new Bundle();
                        b.putLong("id", nid);
                        b.putInt("pid", requestLoginCid);
                        intent.putExtras(b);
                        startActivityForResult(intent, Const.REQUEST_CODE_RESPONDER_COMMENT);
                    } else if (requestLogin == 1) {
                        Intent intent = new Intent(Vivo.this, Publicar.class);
                        Bundle b = new Bundle();
                        b.putLong("id", nid);
                        intent.putExtras(b);
                        startActivityForResult(intent, Const.REQUEST_CODE_COMMENT);
                    } else if (requestLogin == 2) {
                        // Uses the layouts saved when the like was clicked, so the vote updates
                        // that same row.
                        CommentLike(contenido_comment_not_liked, contenido_comment_liked, String.valueOf(requestLoginCid), requestLoginBoolean);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("orientation", "orientation=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt for the new orientation; the stream and comments are not reloaded
        // here.
        loadRotation();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context contexto = getApplicationContext();
        setContentView(R.layout.activity_vivo);
        // Sizes are computed before any view work because LoadVideoView and loadRotation both read
        // them.
        video_width = (int) Util.get_screenMinWidth(getApplicationContext());
        video_height = (int) (Util.get_screenMinWidth(getApplicationContext()) / 1.77);
        video_width_land = (int) Util.get_screenMaxHeight(getApplicationContext());
        video_height_land = video_width;

        // Defaults of "" keep the equals checks in loadRotation and below from running on null
        // when an extra is missing.
        programa_rtsp = "";
        if (getIntent().hasExtra("Show_Video_RTSP")) {
            programa_rtsp = getIntent().getStringExtra("Show_Video_RTSP");
        }
        programa_youtube = "";
        if (getIntent().hasExtra("Show_Youtube")) {
            programa_youtube = getIntent().getStringExtra("Show_Youtube");
        }
        programa_rtsp_list = "";
        QualitiesModel qualities = (QualitiesModel) getIntent().getSerializableExtra("Video_RTSP_list_OBJECT");
        if (qualities != null) {
            try {
                // Qualities are checked from lowest to highest, so rtsp_list stays in ascending
                // order. An exception part way stops the checks but keeps the qualities already
                // added.
                if (Util.videoStreamIsValid(qualities.p240)) {
                    rtsp_list.add(qualities.p240.rtsp);
                    rtsp_list_title.add("240");
                }
                if (Util.videoStreamIsValid(qualities.p360)) {
                    rtsp_list.add(qualities.p360.rtsp);
                    rtsp_list_title.add("360");
                }
                if (Util.videoStreamIsValid(qualities.p480)) {
                    rtsp_list.add(qualities.p480.rtsp);
                    rtsp_list_title.add("480");
                }
                if (Util.videoStreamIsValid(qualities.p720)) {
                    rtsp_list.add(qualities.p720.rtsp);
                    rtsp_list_title.add("720");
                }
            }catch (Exception exception){
                Logger.error("Vivo", "Video qualities", exception, true);
            }
        }
        // The valid qualities' streams, so a quality list alone also plays.
        programa_rtsp_list = TextUtils.join(",", rtsp_list);

        if (getIntent().hasExtra("tracking")) {
            programaTracking = (Tracking) getIntent().getSerializableExtra("tracking");
        }


        mVista = (DrawerLayout) findViewById(R.id.drawer_layout);

        aq = new AQuery(findViewById(R.id.drawer_layout));
        // The button sets the requested orientation from the orientation field: full screen asks
        // for portrait, otherwise landscape. The resulting rotation reaches
        // onConfigurationChanged.
        aq.id(R.id.fullscreen).clickable(true).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        ImageView fullscreen = aq.id(R.id.fullscreen).getImageView();
        // The controller receives the fullscreen image. HideController applies the landscape bar
        // flags again whenever it hides while the full-screen layout is active.
        if (mediaControls == null) {
            mediaControls = new CustomMediaController(this, fullscreen,false, new CustomMediaController.MediaControllerCallback() {
                @Override
                public void OpenController() {

                }

                @Override
                public void HideController() {
                    if(orientation==1) {
                        HideBar(true);
                    }
                }
            });
        }

        if (aq.id(R.id.image_loading).getImageView() != null) {
            aq.id(R.id.image_loading).getImageView().setBackgroundResource(R.drawable.loading_anim);
        }
        // "ver más" continues from commentsFrom, the count of comments already loaded.
        aq.id(R.id.contenido_comentarios_verMas).clickable(true).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadComments(commentsFrom);
            }
        });
        // Without a login, requestLogin 1 makes onActivityResult open Publicar for a new comment
        // after Splash returns.
        aq.id(R.id.contenido_comentar).clickable(true).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ElTreceApiManager.getInstance(Vivo.this).isLogged()) {
                    Intent intent = new Intent(contexto, Publicar.class);
                    Bundle b = new Bundle();
                    b.putLong("id", nid);
                    intent.putExtras(b);
                    Log.d("Publicar", "id " + nid);
                    startActivityForResult(intent, Const.REQUEST_CODE_COMMENT);
                } else {
                    requestLogin = 1;
                    Intent intent = new Intent(Vivo.this, Splash.class);
                    intent.putExtra("Splash_Login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, Const.SPLASH_REQUEST_CODE);
                }
            }
        });

        // The spinner animates until the video's onPrepared hides it.
        aq.id(R.id.spinner).getImageView().setBackgroundResource(R.drawable.loading_anim);
        AnimationDrawable frameAnimation = (AnimationDrawable) aq.id(R.id.spinner).getImageView().getBackground();
        frameAnimation.start();

        // The activity title is used when no "Show_Title" extra is given.
        String programa = String.valueOf(getTitle());
        if (getIntent().hasExtra("Show_Title")) {
            programa = getIntent().getStringExtra("Show_Title");
        }

        programa_url = "";
        if (getIntent().hasExtra("Show_Image_Uri")) {
            programa_url = getIntent().getStringExtra("Show_Image_Uri");
        }

        if (getIntent().hasExtra("nid")) {
            nid = getIntent().getLongExtra("nid",0);
        }

        int width = (int) Util.get_screenWidth(getApplicationContext());
        base_url = getApplicationContext().getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getDimension(getApplicationContext(), width));
        programa_url = programa_url.replace("public://", base_url);

        //Actualizar Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(programa);
        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.toolbar_sol);

        //Actualizar Menu
        mMenu = (Menu) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mMenu.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), 4, toolbar);

        // Images show noimg_big while loading and for empty URIs, and are cached on disk only, not
        // in memory.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.noimg_big)
                .showImageForEmptyUri(R.drawable.noimg_big).resetViewBeforeLoading(true)
                .cacheInMemory(false).cacheOnDisk(true).build();

        if (!programa_url.equals("")) {
            ImageLoader.getInstance().displayImage(programa_url, aq.id(R.id.vivo_imagen_apertura).getImageView(), options);
        }

        // The native player is prepared only when there is no YouTube id and at least one stream,
        // either a direct address or a quality list.
        if (programa_youtube.equals("")) {
            if (!programa_rtsp.equals("") || !programa_rtsp_list.equals("")) {
                aq.id(R.id.vivo_imagen_apertura).invisible();
                aq.id(R.id.play_button).gone();
                aq.id(R.id.spinner).visible();


                // With a quality list, Wi-Fi starts at the last, highest quality and any other
                // connection starts at the first, lowest one. For [240, 480], Wi-Fi plays 480 and
                // mobile plays 240.
                if(rtsp_list.size()>0) {
                    if(Util.CONNECTION_TYPE.WIFI.equals(Util.getConnectionType())){
                        programa_rtsp = rtsp_list.get(rtsp_list.size()-1);
                    }else{
                        programa_rtsp = rtsp_list.get(0);
                    }
                }

                LoadVideoView(programa_rtsp);

                // The drawer menu receives the same controller that is attached to the video view.
                mMenu.setupMediaController(mediaControls);

            }
        }

        // The season request and the first comments page run independently. commentsTotal stays 0
        // until onSuccess sets it.
        GetControllers.getTemporada(getApplicationContext(), nid, temporadaCallback);
        final LinearLayout comentarios = (LinearLayout) findViewById(R.id.contenido_comentarios_LinearLayout);
        comentarios.removeAllViews();
        loadComments(0);

        // Applies the layout for the orientation at creation time; onConfigurationChanged handles
        // later changes.
        loadRotation();

        if (!programa_youtube.equals("")) {
            // In YouTube mode the native view is fetched and hidden, and the fragment container is
            // shown instead.
            myVideoView = (VideoViewCustom) aq.id(R.id.vivo_video).visible().getView();
            myVideoView.setVisibility(View.GONE);
            findViewById(R.id.youtube_fragment_container).setVisibility(View.VISIBLE);
            YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
            youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                    // The player's own full-screen controls are turned off, so rotation and full
                    // screen stay with this activity.
                    youTubePlayer.setFullscreenControlFlags(0);

                    youTubePlayer.setShowFullscreenButton(false);
                    // The video is cued only on a fresh start. cueVideo loads the video without
                    // playing it, and a restored player keeps its own state.
                    if (!wasRestored) {
                        youTubePlayer.cueVideo(programa_youtube);
                    }
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                }
            });
        }

        CustomScrollView scroll_view = (CustomScrollView) aq.id(R.id.scroll_view).getView();
        final LinearLayout _toolbar = (LinearLayout) aq.id(R.id.view_toolbar).getView();
        // Scrolling hides the media controller and moves the toolbar up by t / 1.5, up to the
        // action bar height. For example, t = 90 gives a -60 margin; t = 300 gives 200, which is
        // clamped to the bar height when the bar is shorter.
        scroll_view.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int t) {


                if(mediaControls!=null){
                    mediaControls.hide();
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if(t>=0) {
                    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
                    if(actionBar!=null) {
                        int new_t = (int) (t/1.5f);
                        if (new_t<=actionBar.getHeight()) {
                            lp.setMargins(0, -new_t, 0, 0);
                            _toolbar.setLayoutParams(lp);
                        }else{
                            lp.setMargins(0, -actionBar.getHeight(), 0, 0);
                            _toolbar.setLayoutParams(lp);
                        }
                    }
                }

            }
        });

        // Building the banner is guarded against OutOfMemoryError; the error is logged and the
        // banner is not added.
        final LinearLayout layout_ad = (LinearLayout) findViewById(R.id.vivo_ad_zocalo);
        try{
            // Crear instancia del ad creativo.
            bannerAdView = new BannerAdView(this);
            // Asignar ID de ad creativo.
            bannerAdView.setPlacementID(getString(R.string.ad_vivo));

            // Asignar tamaño de ad creativo.
            bannerAdView.setAdSize(getResources().getInteger(R.integer.ad_width),50);
            // Asignar soporte de Publi de Servicio Público.
            bannerAdView.setShouldServePSAs(true);
            // Asignar navegador
            bannerAdView.setOpensNativeBrowser(true);

            // The ad slot is shown only after an ad loads and is hidden when the request fails.
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(AdView adView) {
                    layout_ad.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAdExpanded(AdView adView) {
                }

                @Override
                public void onAdCollapsed(AdView adView) {
                }

                @Override
                public void onAdRequestFailed(AdView adView) {
                    layout_ad.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked(AdView adView) {
                }
            });
            layout_ad.addView(bannerAdView);
        } catch (OutOfMemoryError e) {
            Logger.error("Vivo", "OutOfMemoryError", null, false);
        }

        // The ad is requested 50 ms after onCreate finishes setting up, not during it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    bannerAdView.loadAd();
                } catch (OutOfMemoryError e) {
                    Logger.error("Vivo", "OutOfMemoryError", null, false);
                }
            }
        }, 50);

    }


    // On playback error, retry with the next quality in the list
    private final MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            boolean returnValue = false; // errors not handled
            // Retries walk rtsp_list from the starting end: from the top on Wi-Fi, from the bottom
            // otherwise. For [240, 360, 720] on Wi-Fi, the first error replays 720, then 360, then
            // 240, and the fourth error returns false. Returning false leaves the error to
            // VideoView's default handling. With only a direct address and no list, nothing is
            // retried.
            if(rtsp_list.size()>rtsp_list_position){
                String new_url;
                if(Util.CONNECTION_TYPE.WIFI.equals(Util.getConnectionType())) {
                    new_url = rtsp_list.get(rtsp_list.size()-1-rtsp_list_position);
                }else{
                    new_url = rtsp_list.get(rtsp_list_position);
                }
                rtsp_list_position++;
                LoadVideoView(new_url);
                returnValue = true;
            }
            return returnValue;
        }
    };
    /**
     * Reloads the same vivo_video view from the layout, so the controller, error listener, URI and
     * prepared listener are set again on that view each time.
     */
    private void LoadVideoView(String video_uri){
        if (myVideoView!=null){
            myVideoView.destroyDrawingCache();
            myVideoView = null;
        }
        myVideoView = (VideoViewCustom) aq.id(R.id.vivo_video).visible().getView();
        ViewGroup.LayoutParams params = myVideoView.getLayoutParams();
        // The height is set to the portrait value here; loadRotation changes it for landscape.
        params.height = video_height;
        myVideoView.setLayoutParams(params);
        try {
            myVideoView.setMediaController(mediaControls);
            myVideoView.setOnErrorListener(mOnErrorListener);
            // Preparation is asynchronous, so the listener set below is in place before onPrepared
            // can run on the main thread.
            myVideoView.setVideoURI(Uri.parse(video_uri));
            myVideoView.requestFocus();

            myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Once ready, the spinner hides and playback starts from position 0, and a
                // Video/Start event is logged on every prepare, retries included.
                public void onPrepared(MediaPlayer mediaPlayer) {
                    aq.id(R.id.spinner).gone();
                    myVideoView.seekTo(0);
                    myVideoView.start();
                    ElTreceApp.EventAnalytics(Vivo.this, "Video", "Start", "Vivo");

                }
            });
        }catch (Exception ex){
            Logger.error(TAG, "VIDEO vivo Error", ex, false);
        }

    }

    /**
     * An inner, non-static receiver so it can call stopVideo on this activity instance.
     */
    public class StopVideoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopVideo();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the banner's drawing cache is released here; the banner stays in layout_ad.
        if(bannerAdView!=null){
            bannerAdView.destroyDrawingCache();
        }
    }


    private final GetControllers.GetTemporadaCallback temporadaCallback = new GetControllers.GetTemporadaCallback() {

        @Override
        public void onSuccess(TemporadaModel temporada) {

            // The header image is replaced only when background_color is non-empty. Missing nested
            // background fields raise an exception, which is logged, and the current image stays.
            if (temporada.background_color != null && !temporada.background_color.equals("")) {
                try {
                    programa_url = temporada.background.mobile.uri.replace("public://", base_url);
                    ImageLoader.getInstance().displayImage(programa_url, aq.id(R.id.vivo_imagen_apertura).getImageView(), options);
                }catch (Exception ex){
                    Logger.error("Vivo", "Error VIVO: GetControllers.getTemporada", ex, false);
                }
            }

            // commentsTotal drives the "Comentarios (n)" label and the "ver más" checks in
            // loadComments.
            commentsTotal = temporada.comment_count;
            final TextView txtComentarios = (TextView) findViewById(R.id.contenido_comentarios);
            String comentarios = "Comentarios (" + commentsTotal  + ")";
            txtComentarios.setText(comentarios);
        }

        @Override
        public void onFail(String message) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
