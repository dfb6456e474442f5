/*
 * Lets callers force the view's measured size. Once both forced dimensions are positive, measuring
 * ignores the parent's specs and the video. Otherwise the base VideoView measures as usual.
 */
package videoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size it is given instead of the video's aspect.
 */
public class VideoViewCustom extends VideoView {
    private int mForceWidth = 0;
    private int mForceHeight = 0;

    public VideoViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensions(int width, int height) {
        mForceWidth = width;
        mForceHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both values must be above zero. Setting either one to 0 or below brings back normal
        // measuring on the next layout.
        if (mForceWidth > 0 && mForceHeight > 0) {
            setMeasuredDimension(mForceWidth, mForceHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
