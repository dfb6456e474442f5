/*
 * Builds the page for one content item. newInstance packs the content id (as a string), the page
 * position and the programme id into the arguments. onCreateView inflates the layout, parses that
 * id back to a long and asks GetControllers for the content, then returns the view before the
 * answer arrives. The callback fills in the texts, the first image sized to the screen width, and
 * a play button that opens ListVideoFullScreen with the 240p stream and every stream of the video.
 * A failure is only logged, leaving the layout as inflated.
 */
package com.ralvirix.eltrecetv.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvirix.eltrecetv.ListVideoFullScreen;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.models.ContenidoModel;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;

/**
 * One content of the contents pager: volanta, title, image, body and, when it has one, its video.
 */
public class ContenidoFragment extends Fragment {
    private static final String TAG = "ContenidoFragment";

    /**
     * nid must parse as a long, or Long.parseLong throws NumberFormatException in onCreateView;
     * position and programa_nid are stored here but never read in this class.
     */
    public static Fragment newInstance(String nid, int position, long programa_nid) {
        ContenidoFragment fragment = new ContenidoFragment();
        Bundle args = new Bundle();
        args.putString(Const.KEY_CONTENIDO_ID, nid);
        args.putInt(Const.KEY_PAGE_POSITION, position);
        args.putLong(Const.KEY_CONTENIDO_PROGRAMA_ID, programa_nid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contenido, container, false);
        // The arguments must hold KEY_CONTENIDO_ID as set by newInstance; a fragment built without
        // them fails here.
        long nid = Long.parseLong(getArguments().getString(Const.KEY_CONTENIDO_ID));
        GetControllers.getContenido(getActivity(), nid, new GetControllers.GetContenidoCallback() {
            @Override
            public void onSuccess(final ContenidoModel contenido) {
                // The answer can arrive after the fragment has been detached; getString and
                // getActivity below need an activity, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                ((TextView) view.findViewById(R.id.contenido_volanta)).setText(contenido.volanta);
                ((TextView) view.findViewById(R.id.contenido_titulo)).setText(contenido.title);
                // The body is HTML; when it is missing, the body view keeps whatever the layout
                // gives it.
                if (contenido.body != null && contenido.body.value != null) {
                    ((TextView) view.findViewById(R.id.contenido_cuerpo)).setText(Html.fromHtml(contenido.body.value));
                }
                if (contenido.images != null && !contenido.images.isEmpty()) {
                    String base = getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getDimension(getActivity(), (int) Util.get_screenWidth(getActivity())));
                    ImageLoader.getInstance().displayImage(contenido.images.get(0).uri.replace("public://", base), (ImageView) view.findViewById(R.id.contenido_imagen));
                }
                View play = view.findViewById(R.id.contenido_play);
                // The button is only ever made visible here; without a valid 240p stream it keeps
                // the layout's visibility.
                if (contenido.video != null && Util.videoStreamIsValid(contenido.video.p240)) {
                    play.setVisibility(View.VISIBLE);
                    play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ListVideoFullScreen.class);
                            // Playback starts from the 240p rtsp URL at position 0, since
                            // KEY_VIDEO_CURRENT is not set. The whole VideoModel goes along so the
                            // player can offer the other qualities.
                            intent.putExtra(Const.KEY_VIDEO_RTSP, contenido.video.p240.rtsp);
                            intent.putExtra(Const.KEY_VIDEO_URLS, contenido.video);
                            startActivity(intent);
                        }
                    });
                }
            }

            @Override
            public void onFail(String error) {
                Logger.error(TAG, "getContenido " + error, null, false);
            }
        });
        return view;
    }
}
