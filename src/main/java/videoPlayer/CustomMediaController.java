/*
 * Extends the platform MediaController so that each show and hide also sets the visibility of the
 * given fullscreen image and then reports the change through the callback. The fullscreen view may
 * be null, but the callback is called on every show and hide, so it must be set.
 */
package videoPlayer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

/**
 * Media controls that show and hide the screen's fullscreen button with them and tell the screen.
 */
public class CustomMediaController extends MediaController {

    public interface MediaControllerCallback {
        void OpenController();

        void HideController();
    }

    private final ImageView mFullscreen;
    private final MediaControllerCallback mCallback;

    public CustomMediaController(Context context, ImageView fullscreen, boolean useFastForward, MediaControllerCallback callback) {
        super(context, useFastForward);
        mFullscreen = fullscreen;
        mCallback = callback;
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        if (mFullscreen != null) {
            mFullscreen.setVisibility(View.VISIBLE);
        }
        mCallback.OpenController();
    }

    @Override
    public void hide() {
        // The base hide runs first, so the fullscreen button disappears together with the
        // controls, and the callback hears of it only after both are gone.
        super.hide();
        if (mFullscreen != null) {
            mFullscreen.setVisibility(View.GONE);
        }
        mCallback.HideController();
    }
}
