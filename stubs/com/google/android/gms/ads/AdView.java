// Stand-in for the ad SDK (an ad service, not rebuilt here): the banner is a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing, unlike the SDK's AdView, which fetches and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
