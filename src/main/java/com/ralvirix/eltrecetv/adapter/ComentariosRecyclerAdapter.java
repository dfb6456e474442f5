/*
 * Shows the responses to one comment as a paged list of rows, and lets the user like or unlike
 * each one. The constructor puts one empty placeholder row in the list and fetches the first ten
 * responses. A second call then reports which of them the user already liked; the placeholder is
 * dropped and the responses are appended. Binding the last row asks for the next ten, using the
 * current row count as the offset, until a page comes back empty. The loading, placeHolder and
 * last_reached flags are shared between binding and the network callbacks, and they decide which
 * requests may start.
 */
package com.ralvirix.eltrecetv.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.interfaces.OnRecyclerViewItemClickListener;
import com.ralvirix.eltrecetv.models.CommentModel;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;
import com.ralvirix.eltrecetv.view.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.ElTreceApiManager;

/**
 * Each row holds a CommentModel from items. The adapter is also the click listener for every row
 * view and finds the clicked comment through the view tag set while binding.
 */
public class ComentariosRecyclerAdapter extends RecyclerView.Adapter<ComentariosRecyclerAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "AnswersAdapter";
    int adCounter = 0;

    private final Activity activity;
    private final int itemLayout;
    private final List<CommentModel> items;
    private OnRecyclerViewItemClickListener<CommentModel> itemClickListener;
    /**
     * Parsed with Long.parseLong for every page request, so it must hold numeric text.
     */
    private final String comentario_nid; // nid del padre del comentario
    /**
     * Sent with every like or unlike vote, together with the comment's cid.
     */
    private final long nid; // nid del nodo
    /**
     * True until the first page's like check returns, whether it succeeds or fails. While it is
     * true, items holds only the empty CommentModel added in the constructor, and that row binds
     * as a spinner.
     */
    private boolean placeHolder = true;
    /**
     * Guards against starting a second page request while one is in flight. It is cleared in the
     * like-check callbacks and when the page request fails, so an empty page leaves it true;
     * last_reached then stops any further requests.
     */
    private boolean loading = false;
    /**
     * Set once a follow-up page comes back empty and never cleared. It stops both the last-row
     * spinner and any further page requests.
     */
    private boolean last_reached = false;


    /**
     * The first request starts here, so loading begins as soon as the adapter is created. A
     * comentario_nid that is not numeric makes Long.parseLong throw NumberFormatException.
     */
    public ComentariosRecyclerAdapter(Activity _activity,String _comentario_nid, long _nid) {
        this.activity = _activity;
        this.itemLayout = R.layout.comment;
        this.items = new ArrayList<>();
        this.comentario_nid= _comentario_nid;
        this.nid=_nid;
        // The placeholder sits at index 0 so the list shows one spinner row before any data
        // arrives. Both like-check callbacks remove index 0 before appending.
        this.items.add(new CommentModel());
        this.notifyDataSetChanged();
        // Captured so the nested anonymous listeners can notify this adapter.
        final ComentariosRecyclerAdapter adapter = this;


        // Obtenemos  comentarios
        ElTreceApiManager.getInstance(_activity)
                .getNodeResponses(
                        Long.parseLong(_comentario_nid),
                        0,
                        10,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Gson gson = new GsonBuilder().create();
                                // The response is read as a JSON array of comments; the cids below
                                // are gathered in that order.
                                final CommentModel[] comments = gson.fromJson(response, CommentModel[].class);

                                // Obtenemos cids

                                List<String> cids = new ArrayList<String>();
                                for(CommentModel comment:comments)
                                {
                                    cids.add(comment.cid);
                                }




                                // Both outcomes of the like check show the page. The error path
                                // does so with no comment marked as liked.
                                ElTreceApiManager.getInstance(activity).checkLikeNodeComments(cids, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        try
                                        {
                                            // Strips braces, brackets, quotes, colons and the word
                                            // vote_up, then splits on commas. For example,
                                            // [{"vote_up":"7"},{"vote_up":"9"}] becomes 7,9 and
                                            // then the list 7 and 9. Entries are not trimmed, so
                                            // they match cids only as exact strings.
                                            final List<String> cidsLiked = Arrays.asList(s.replaceAll("\\{|\\}|\\[|\\]|\"|:|vote_up", "").split(","));
                                            // Quitamos el placeholder
                                            items.remove(0);
                                            // The removal is notified before addResponses notifies
                                            // its inserts, so the new rows start at index 0.
                                            adapter.notifyItemRemoved(0);
                                            // Cleared before the inserts, so the rows bound for
                                            // them take the normal branch instead of the
                                            // placeholder one.
                                            placeHolder = false;



                                            addResponses(cidsLiked, comments);
                                        }
                                        catch(Exception ex)
                                        {
                                            Logger.error(TAG,"checkLikeNodeComments checkLikeNodeComments",ex,true);
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        try {
                                            // Quitamos el placeholder
                                            items.remove(0);
                                            adapter.notifyItemRemoved(0);
                                            placeHolder = false;
                                            // An empty list means every response starts as not
                                            // liked.
                                            addResponses(new ArrayList<String>(), comments);
                                        }
                                        catch(Exception ex)
                                        {
                                            Logger.error(TAG,"checkLikeNodeComments onErrorResponse",ex,true);
                                        }

                                    }
                                });


                            }
                        }
                );

    }

    /**
     * Appends each response in order and sets liked when its cid is found in cids. One insert is
     * notified per row; for example, with 10 rows and 3 responses, inserts are notified at 10, 11
     * and 12.
     */
    private void addResponses(List<String> cids,final  CommentModel[] responses)
    {

        for (CommentModel respuesta : responses) {
            // si esta like el comentario
            if (cids.contains(respuesta.cid)) {
                respuesta.liked = true;
            }

            items.add(respuesta);
            notifyItemInserted(items.size() - 1);
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        // Clicks on any row reach onClick, which reads the comment from the view tag.
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final CommentModel item = items.get(position);
        // This AQuery wraps only this row's view, so each aq.id lookup below finds views inside
        // this row.
        final AQuery aq = new AQuery(holder.itemView);
        // The reply control is hidden on every row.
        holder.comment_responder.setVisibility(View.GONE);

        if(placeHolder==false)
        {
            holder.comment_layout.setVisibility(View.VISIBLE);
            // Verificamos si es el ultimo para mostrar el loading
            if(position == items.size()-1 && last_reached==false)
            {
                holder.comments_loading_more.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.comments_loading_more.setVisibility(View.GONE);
            }




                int likes = 0;
                // A missing rating or a negative count both show as zero; a count of 5 gives
                // "(5)". These plain texts are overwritten further down with labelled ones.
                if(item.ratings!=null && item.ratings.count >= 0)
                {
                    likes = item.ratings.count;
                }
                final String _likes = "(" + likes + ")";
                holder.comment_likes.setText(_likes);
                holder.comment_likes_liked.setText(_likes);

            if(item.liked==true)
            {
                holder.comment_liked_layout.setVisibility(View.VISIBLE);
                holder.comment_not_liked_layout.setVisibility(View.GONE);
            }
            else
            {
                holder.comment_liked_layout.setVisibility(View.GONE);
                holder.comment_not_liked_layout.setVisibility(View.VISIBLE);
            }

            // item.user and item.comment are read without checks, so each non-placeholder comment
            // must carry both.
            holder.comment_usuario_nombre.setText(item.user.name);

            if (item.user.picture != null) {
                final int image_width = (int) this.activity.getResources().getDimension(R.dimen.comment_imagen_width);

                String base_url = this.activity.getApplicationContext().getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getCommentImageDimension(this.activity.getApplicationContext(), image_width));
                aq.id(R.id.comment_usuario_imagen).image(item.user.picture.replace("public://", base_url));
            }
            String tiempo = "";
            if(item.getCreated()!=null)
            {
                // With no creation date, the time label is cleared to an empty string.
                tiempo = Util.prettyDate(item.getCreated().getTime());
            }
            aq.id(R.id.comment_tiempo).text(tiempo);
            // Drops everything from the last newline onward. If the text has no newline,
            // it is shown whole.
            final int corte = item.comment.lastIndexOf("\n");
            holder.comment_texto.setText(corte >= 0 ? item.comment.substring(0, corte) : item.comment);



            /**------ vote like comment ------*/

            aq.id(R.id.comment_not_liked_layout).clickable(false).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aq.id(R.id.comment_not_liked_layout).gone();
                    aq.id(R.id.comment_liked_layout).visible();

                    // Votes are sent with the node nid and this comment's cid.
                    ElTreceApiManager.getInstance(activity).voteComment(nid, item.cid,"up",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    aq.id(R.id.comment_liked_layout).clickable(true);
                                    aq.id(R.id.comment_not_liked_layout).clickable(false);
                                    item.liked = true;
                                    if (item.ratings != null) {
                                        // Only the model changes. The labels already show the
                                        // liked count worked out at bind time, and ratings.count
                                        // feeds the next bind. With no ratings object, the count
                                        // is left alone.
                                        item.ratings.count++;
                                    }

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    aq.id(R.id.comment_not_liked_layout).visible();
                                    aq.id(R.id.comment_liked_layout).gone();
                                }
                            });
                }
            });

            // Mirrors the like handler. It sends "down", clears liked and lowers the count on
            // success, and restores the liked layout on error.
            aq.id(R.id.comment_liked_layout).clickable(false).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aq.id(R.id.comment_not_liked_layout).visible();
                    aq.id(R.id.comment_liked_layout).gone();

                    ElTreceApiManager.getInstance(activity).voteComment(nid, item.cid,"down",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    aq.id(R.id.comment_liked_layout).clickable(false);
                                    aq.id(R.id.comment_not_liked_layout).clickable(true);
                                    item.liked = false;
                                    if (item.ratings != null) {
                                        item.ratings.count--;
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    aq.id(R.id.comment_not_liked_layout).gone();
                                    aq.id(R.id.comment_liked_layout).visible();
                                }
                            });
                }
            });

            /**------ vote like comment ------*/

            if(item.liked==false)
            {
                // Both labels hold the count for their own state, so swapping visibility during a
                // vote shows the right number without a rebind. For example, with 5 likes and not
                // liked, the liked label reads (6) and the other (5); when liked, they read (5)
                // and (4).
                aq.id(R.id.comment_not_liked_layout).visible();
                aq.id(R.id.comment_likes_liked).text(activity.getString(R.string.te_gusta) + " (" + (likes + 1) + ")");
                aq.id(R.id.comment_likes).text(activity.getString(R.string.me_gusta) + " (" + likes + ")");
            }
            else
            {
                aq.id(R.id.comment_liked_layout).visible();
                aq.id(R.id.comment_likes_liked).text(activity.getString(R.string.te_gusta) + " (" + likes + ")");
                aq.id(R.id.comment_likes).text(activity.getString(R.string.me_gusta) + " (" + (likes - 1) + ")");
            }



            // onClick reads this tag to know which comment was clicked.
            holder.itemView.setTag(item);

            // Si es el ultimo obtenemos los comentarios siguientes
            if(position > items.size()-2 && loading==false && last_reached==false)
            {
                // Reached only when the last row is bound, since position > size-2 means position
                // == size-1. The flag is set before the request so that rebinding this row cannot
                // start a second one.
                loading = true;
                // After the first page there is no placeholder, so items.size() is the count of
                // loaded comments. For example, with 10 comments loaded, the call passes 10 as the
                // offset and 10 as the page size.
                final ComentariosRecyclerAdapter adapter = this;
                // Obtenemos  comentarios
                ElTreceApiManager.getInstance(activity)
                        .getNodeResponses(
                                Long.parseLong(comentario_nid),
                                items.size(),
                                10,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Gson gson = new GsonBuilder().create();
                                        final CommentModel[] comments = gson.fromJson(response, CommentModel[].class);

                                        // Obtenemos cids

                                        List<String> cids = new ArrayList<String>();
                                        for(CommentModel comment:comments)
                                        {
                                            cids.add(comment.cid);
                                        }

                                        // An empty page ends paging. The current last row is
                                        // rebound so its spinner hides now that last_reached is
                                        // true.
                                        if(comments.length == 0)
                                        {
                                            last_reached = true;
                                            ComentariosRecyclerAdapter.this.notifyItemChanged(adapter.items.size() - 1);
                                        }
                                        else
                                        {
                                            ElTreceApiManager.getInstance(activity).checkLikeNodeComments(cids, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String s) {

                                                    loading = false;
                                                    // Captured before any insert, so it points at the
                                                    // row that was last before this page. Rebinding it
                                                    // hides its spinner, and the new rows are then
                                                    // inserted after it.
                                                    final int last = adapter.items.size()-1;
                                                    try
                                                    {


                                                        adapter.notifyItemChanged(last);

                                                        final List<String> cidsLiked = Arrays.asList(s.replaceAll("\\{|\\}|\\[|\\]|\"|:|vote_up", "").split(","));
                                                        addResponses(cidsLiked,  comments);


                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        Logger.error(TAG,"checkLikeNodeComments checkLikeNodeComments",ex,true);
                                                    }

                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    loading = false;
                                                    final int last = adapter.items.size()-1;
                                                    try
                                                    {


                                                        adapter.notifyItemChanged(last);


                                                    // On a failed like check the page is still shown,
                                                    // with nothing marked as liked.
                                                    addResponses(new ArrayList<String>(),comments);
                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        Logger.error(TAG,"checkLikeNodeComments ErrorListener",ex,true);
                                                    }

                                                }
                                            });
                                        }







                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // The page is asked for again when the last row is
                                        // bound next.
                                        loading = false;
                                    }
                                }
                        );

            }
        }
        else
        {
            // The placeholder row hides all comment content and shows only the spinner. The text
            // fields are overwritten so a recycled view does not keep an earlier comment's text.
            holder.comment_layout.setVisibility(View.GONE);
            holder.comment_liked_layout.setVisibility(View.GONE);
            holder.comment_not_liked_layout.setVisibility(View.GONE);
            holder.comments_loading_more.setVisibility(View.VISIBLE);
            holder.comment_texto.setText("  ");
            holder.comment_tiempo.setText(" ");
        }








    }

    @Override
    public int getItemCount() {
        // Includes the placeholder while it is present, so the list has one row before the first
        // page arrives.
        return items.size();
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            CommentModel comment = (CommentModel) v.getTag();
            if (comment != null) {
                // The position passed is the model's row_position field, not the clicked view's
                // adapter position.
                itemClickListener.onItemClick(comment, items, comment.row_position);
            }
        }
    }

    /**
     * Optional; with no listener set, row clicks are ignored.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener<CommentModel> listener) {
        itemClickListener = listener;
    }

    /**
     * Looks up each row's views once from R.layout.comment. The casts assume each id's view type
     * in that layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView comment_usuario_imagen;
        public final TextView comment_usuario_nombre;
        public final TextView comment_tiempo;
        public final TextView comment_texto;
        public final LinearLayout comment_responder;
        public final FontTextView comment_likes;
        public final TextView comment_likes_liked;
        public final LinearLayout comment_not_liked_layout;
        public final LinearLayout comment_liked_layout;
        public final LinearLayout comment_layout;
        public final ImageView comments_loading_more;

        public ViewHolder(View view) {
            super(view);
            comment_layout = (LinearLayout) view.findViewById(R.id.comment_layout);
            comment_usuario_imagen = (ImageView) view.findViewById(R.id.comment_usuario_imagen);
            comment_usuario_nombre = (TextView) view.findViewById(R.id.comment_usuario_nombre);
            comment_tiempo = (TextView) view.findViewById(R.id.comment_tiempo);
            comment_texto = (TextView) view.findViewById(R.id.comment_texto);
            comment_responder = (LinearLayout) view.findViewById(R.id.comment_responder);
            comment_not_liked_layout = (LinearLayout) view.findViewById(R.id.comment_not_liked_layout);
            comment_likes = (FontTextView) view.findViewById(R.id.comment_likes);
            comment_liked_layout = (LinearLayout) view.findViewById(R.id.comment_liked_layout);
            comment_likes_liked = (TextView) view.findViewById(R.id.comment_likes_liked);
            comments_loading_more = (ImageView) view.findViewById(R.id.comments_loading_more);
        }
    }
}
