/*
 * Shows a full-screen ad page. onCreate hides the title bar, keeps the screen on, starts a
 * one-second countdown on the close button and requests an interstitial ad. When the interstitial
 * loads it is shown at once, and once it opens, five banner views are loaded. Back presses are
 * ignored until the countdown reaches zero and sets canQuit, but the close button ends the process
 * at any time. onDestroy stops the countdown and releases the banners.
 */
package tr.com.ellatix.flashlightmobil;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class actNativeAds extends AppCompatActivity {

    AdView mAdView;
    AdView mAdView2;
    AdView mAdView3;
    AdView mAdView4;
    AdView mAdView5;

    /**
     * Set only by the countdown runnable when it reaches zero, and read by onBackPressed.
     */
    boolean canQuit=false;
    Handler handler = new Handler();

    Button btnClose;
    TextView txtLoading;
    private InterstitialAd mInterstitialAd;

    /**
     * Decremented before each display, so the button shows 5, 4, 3, 2, 1 one second apart, and the
     * close label appears on the sixth run, about five seconds after onCreate.
     */
    private int seconds = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature request comes before setContentView, because Android rejects feature
        // requests after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lytnativeads);

        txtLoading = findViewById(R.id.txtLoading);
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // System.exit ends the whole process, not just this activity, and it ignores
                // canQuit.
                System.exit(0);
            }
        });
        // Raises the loading text above its sibling views in the layout so the banners do not hide
        // it.
        txtLoading.bringToFront();

        // The first run is posted without delay, so the countdown begins on the next pass of the
        // main loop.
        handler.post(runnable);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_Intersitial));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                txtLoading.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                txtLoading.setVisibility(View.GONE);
                mInterstitialAd.show();
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                // Banners load only after the interstitial opens. If it fails to load, loadbanner
                // never runs and mAdView stays null, which onDestroy checks.
                loadbanner();
                super.onAdOpened();
            }
        });

        loadInterstitialAd(false);


    }
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test, so the value that reaches zero ends the
            // chain without posting another run.
            seconds--;
            if (seconds>0){
                btnClose.setText(String.valueOf(seconds));
                handler.postDelayed(this, 1000);
            }
            else {
                btnClose.setText(getResources().getString(R.string.strClose));
                canQuit=true;

            }

        }
    };
    /* Akış reklamları görmek için  */
    private void loadInterstitialAd(boolean showOnLoad) {

        /* true olduğunda şu anda yükleniyor */
        if (!mInterstitialAd.isLoaded() || !mInterstitialAd.isLoading()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }
    /**
     * Looks up each of the five banner views, builds a fresh request for each one, and posts each
     * load to the UI thread. It is called from the interstitial's onAdOpened callback.
     */
    private void loadbanner() {
        mAdView = findViewById(R.id.adBanner1);
        final AdRequest adRequest = new AdRequest.Builder().build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
        mAdView2 = findViewById(R.id.adBanner2);
        final AdRequest adRequest2 = new AdRequest.Builder().build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView2.loadAd(adRequest2);
            }
        });
        mAdView3 = findViewById(R.id.adBanner3);
        final AdRequest adRequest3 = new AdRequest.Builder().build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView3.loadAd(adRequest3);
            }
        });
        mAdView4 = findViewById(R.id.adBanner4);
        final AdRequest adRequest4 = new AdRequest.Builder().build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView4.loadAd(adRequest4);
            }
        });
        mAdView5 = findViewById(R.id.adBanner5);
        final AdRequest adRequest5 = new AdRequest.Builder().build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView5.loadAd(adRequest5);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While the countdown is still running, the back press is dropped and the activity stays
        // open.
        if (canQuit){
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown, and frees the banners if loadbanner has set them.
        handler.removeCallbacks(runnable);
        if (mAdView != null) {
            mAdView.destroy();
            mAdView2.destroy();
            mAdView3.destroy();
            mAdView4.destroy();
            mAdView5.destroy();
        }
        super.onDestroy();
    }
}
