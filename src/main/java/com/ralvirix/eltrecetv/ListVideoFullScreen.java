/*
 * Plays a video fullscreen. onCreate reads the rtsp URL, the start position and an optional
 * VideoModel from the intent, then adds one quality button per valid stream to a row that appears
 * and disappears with the media controller. play shows the spinner until the player is prepared,
 * then seeks and starts. A quality button replays its stream from the current position, and back
 * answers RESULT_OK with the position reached.
 */
package com.ralvirix.eltrecetv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvirix.eltrecetv.models.VideoModel;
import com.ralvirix.eltrecetv.models.VideoStreamModel;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Util;

import videoPlayer.CustomMediaController;
import videoPlayer.VideoViewCustom;

/**
 * A list video in fullscreen: plays Video_Rtsp from Video_Current, offers the qualities in
 * Video_Urls and answers the position it reached.
 */
public class ListVideoFullScreen extends Activity {

    /**
     * video and spinner are shared by play, the quality buttons and onBackPressed.
     */
    private VideoViewCustom video;
    private ImageView spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.list_video_fullscreen);
        video = (VideoViewCustom) findViewById(R.id.list_video);
        spinner = (ImageView) findViewById(R.id.spinner);
        // The loading animation is started once here; play only toggles the spinner's visibility.
        spinner.setBackgroundResource(R.drawable.loading_anim);
        ((AnimationDrawable) spinner.getBackground()).start();

        final LinearLayout calidades = (LinearLayout) findViewById(R.id.list_video_calidades);
        // The quality row is shown and hidden together with the controller, through its two
        // callbacks.
        video.setMediaController(new CustomMediaController(this, null, true, new CustomMediaController.MediaControllerCallback() {
            @Override
            public void OpenController() {
                calidades.setVisibility(View.VISIBLE);
            }

            @Override
            public void HideController() {
                calidades.setVisibility(View.GONE);
            }
        }));
        // Without KEY_VIDEO_URLS no quality buttons are added, and only the given rtsp URL plays.
        VideoModel urls = (VideoModel) getIntent().getSerializableExtra(Const.KEY_VIDEO_URLS);
        if (urls != null) {
            addQuality(calidades, "240p", urls.p240);
            addQuality(calidades, "360p", urls.p360);
            addQuality(calidades, "480p", urls.p480);
            addQuality(calidades, "720p", urls.p720);
        }
        // The start position defaults to 0 when KEY_VIDEO_CURRENT is absent, as when
        // ContenidoFragment opens this screen.
        play(getIntent().getStringExtra(Const.KEY_VIDEO_RTSP), getIntent().getIntExtra(Const.KEY_VIDEO_CURRENT, 0));
    }

    private void addQuality(LinearLayout calidades, String title, final VideoStreamModel stream) {
        // Missing or invalid streams get no button; if all four are invalid, the row stays empty.
        if (!Util.videoStreamIsValid(stream)) {
            return;
        }
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so switching from 240p at 30000 to 720p
                // resumes the 720p stream at 30000.
                play(stream.rtsp, video.getCurrentPosition());
            }
        });
        calidades.addView(button);
    }

    private void play(String url, final int position) {
        spinner.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse(url));
        // Each call installs a new listener capturing its own position, replacing the one set by
        // the previous call.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                spinner.setVisibility(View.GONE);
                video.seekTo(position);
                video.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The caller receives the position the video had reached, so it can resume from there.
        data.putExtra(Const.KEY_VIDEO_CURRENT, video.getCurrentPosition());
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }
}
