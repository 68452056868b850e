// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner that shows
// nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, this loads without a set ad size or unit id.
     */
    public void loadAd(AdRequest adRequest) {
        adRequest.load(getContext(), adListener);
    }

    public void pause() {
    }

    public void destroy() {
    }
}
