// Stand-in: the real ads SDK is not available here; a plain local replacement written from this
// app's callers. It serves no ads: it is a placeholder view that shows the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView here, while the SDK's AdView is a ViewGroup that hosts the served ad.
 */
public class AdView extends TextView {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        // A tap on the placeholder reaches the listener as an ad click.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The placeholder takes the slot's height.
     */
    public void setAdSize(AdSize size) {
        setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    /**
     * Nothing is fetched: the placeholder shows the word "Ad".
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Empty here, as is resume; the SDK's pause and resume halt and restart the ad view's
     * processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    /**
     * After destroy a tap reaches no listener.
     */
    public void destroy() {
        listener = null;
    }
}
