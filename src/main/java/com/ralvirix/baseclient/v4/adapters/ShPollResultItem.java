/*
 * Builds one poll-result row by inflating its layout into itself and styling the option text and
 * percentage with the shared AtcodeManager font and body color. After the first layout pass, it
 * sizes a grey bar to the given percentage of the parent's width and animates the bar growing from
 * the left. When the row is the user's own answer, its text is recoloured blue.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

public class ShPollResultItem extends LinearLayout {
    protected Context mContext;
    protected TextView consigna;
    protected TextView porcentaje;

    public ShPollResultItem(Context context, boolean isUsersAnswer, String consigna, final int porcentaje, int optionNr) {
        super(context);
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.sh_poll_options_result_item, this);

        this.consigna = (TextView)findViewById(R.id.sh_result_option_text);
        this.porcentaje = (TextView)findViewById(R.id.sh_result_option_percentaje);

        this.consigna.setTypeface(AtcodeManager.fontFace);
        this.porcentaje.setTypeface(AtcodeManager.fontFace);

        // Color.parseColor throws IllegalArgumentException if bodyTextColor is not a recognised
        // color string.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);

        this.consigna.setTextColor(defColor);
        this.porcentaje.setTextColor(defColor);

        this.consigna.setText(consigna);
        String perString = String.valueOf(porcentaje);
        this.porcentaje.setText(perString + "%");

        final LinearLayout tv = (LinearLayout) findViewById(R.id.answer_porcentage);

        final RelativeLayout rlo = (RelativeLayout) tv.getParent();

        // The parent's width is unknown until layout has run, so sizing the bar is deferred to
        // this listener.
        rlo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once; later layout passes would
                // otherwise resize the bar and restart the animation.
                rlo.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Log.d("home", "porc=" + porcentaje);
                // The 100f keeps the division in float, so a 400 px parent at 35 gives 140 px,
                // whereas integer 35/100 would give 0.
                int wi = (int) (rlo.getMeasuredWidth() * (porcentaje / 100f));

                // Fresh RelativeLayout params keep only the old height, so any rules on the
                // previous params are dropped.
                tv.setLayoutParams(new RelativeLayout.LayoutParams(wi, tv.getLayoutParams().height));
                tv.setBackgroundColor(Color.argb(128, 128, 128, 128));

                // The scale runs on x only, from 0 to 1 over two seconds with a bounce; the
                // default pivot at 0 makes the bar grow from its left edge.
                ScaleAnimation sa = new ScaleAnimation(0f, 1f, 1f, 1f);
                sa.setDuration(2000L);
                sa.setInterpolator(mContext, android.R.anim.bounce_interpolator);

                tv.startAnimation(sa);
            }
        });
        // These colors are set after the defaults, so they override them.
        if (isUsersAnswer) {
            int respColor = Color.rgb(0, 0, 200);

            this.consigna.setTextColor(respColor);
            this.porcentaje.setTextColor(respColor);
        }
    }
}
