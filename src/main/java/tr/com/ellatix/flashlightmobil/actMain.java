/*
 * Runs a flashlight screen. onCreate binds the views, builds the two power-button fade drawables,
 * and either sets up the camera at once or asks for camera permission; when permission is granted,
 * initActivity is posted 700 ms later to set up ads, the blink wheel, the brightness dial, the
 * battery receiver, the orientation sensor, a partial wake lock and the settings menu. Three flags
 * steer every control: isPowerON, isSolidOrSosFlash (solid or SOS) and isLEDorScreenMode (LED or
 * screen). Click listeners flip these flags, call initViews or initLedScreenButtons to repaint,
 * and hand the lighting work to the Variables object, while view tags set next to each background
 * record which state a button shows. onPause drops the receiver and sensor, onResume registers
 * them again, and onDestroy turns the LED off, saves settings and releases the wake lock and
 * banner.
 */
package tr.com.ellatix.flashlightmobil;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import tr.com.ellatix.flashlightmobil.croller.Croller;
import tr.com.ellatix.flashlightmobil.croller.OnCrollerChangeListener;
import tr.com.ellatix.flashlightmobil.horizontalwheelview.HorizontalWheelView;
import tr.com.ellatix.flashlightmobil.widgets.InternetConnection;
import tr.com.ellatix.flashlightmobil.widgets.RippleView;
import tr.com.ellatix.flashlightmobil.widgets.Variables;

/**
 * Acts as its own orientation listener: onSensorChanged turns imgCompass, and the activity
 * registers and unregisters itself in initActivity, toggleInterface, onPause and onResume.
 */
public class actMain extends AppCompatActivity implements SensorEventListener {

    /**
     * constScreen is the overlay that screen flashing shows, hidden again by screenBackClick or
     * Back; constScreen2 takes the picked colour and is the target of the SOS screen blink once
     * the overlay is open.
     */
    ConstraintLayout constStatus, constArcContainer, constScreen, constScreen2;
    ImageView imgPower, imgBattery, imgSolidFlash, imgSettings, imgColorChooser, imgArcCenter, imgLarger, imgScreenBack, imgFlashIcon, imgCompass;
    TextView txtSOSFlash, txtLed, txtScreen, txtTickValue;
    Croller croller;
    RippleView rippleView;
    /**
     * Its drawn pixels are sampled by colorToucher; it is visible only in screen mode.
     */
    RelativeLayout constColorPalet;
    HorizontalWheelView horizontalWheel;

    /**
     * Built while the activity is constructed, so it posts to the main thread's looper and
     * rippleTimerThread runs there.
     */
    Handler rippleHandler = new Handler();
    PopupMenu popup;
    /**
     * Replaced with a new instance on every battery broadcast that carries a level.
     */
    AnimationDrawable animation = new AnimationDrawable();
    Variables variables;
    ScaleAnimation buttonClickAnimation;
    Window window;
    IntentFilter batteryFilter;
    /**
     * Each fader has two layers built in onCreate; currentFader points at the one for the current
     * solid or SOS mode, is set by initViews, and is the drawable rippleTimerThread fades.
     */
    TransitionDrawable powerONFader, powerSOSFader;
    TransitionDrawable currentFader;
    /**
     * True while the light is meant to be on; mode changes and the screen button clear it.
     */
    Boolean isPowerON = false;
    Boolean isVibrationON = true;
    /**
     * True for solid light, false for SOS.
     */
    Boolean isSolidOrSosFlash = true;
    /**
     * True for LED mode, false for screen mode.
     */
    Boolean isLEDorScreenMode = true;
    /**
     * Set by a mode button pressed while power is on and cleared by the next rippleTimerThread
     * tick.
     */
    Boolean switchMode = false;
    private SensorManager sensorManager;
    Boolean hasCameraPermission = false;
    /**
     * Read once in initActivity; it stays false until then, which gates the interstitial and
     * chooses the Back path.
     */
    Boolean isInternetConnected = false;
    /**
     * Kept so selectInterface can dismiss a dialog that is still showing before it builds a new
     * one.
     */
    Dialog dialog = null;

    AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts consecutive banner failures; the banner listener resets it on each successful load.
     */
    int bannerLoadAttempt = 0;
    /**
     * Opaque white until a colour is picked.
     */
    int sosBlinkColor = Color.WHITE, lastWheelValue = 0;
    /**
     * Acquired in initActivity with no timeout and held until onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Half the size in pixels of the marker box that colorToucher lays out around the touch point:
     * a touch at (40, 30) places imgColorChooser from (32, 22) to (48, 38).
     */
    final int chooserHalfWidth = 8, chooserHalfHeight = 8;


    /**
     * Runs on the main thread through imgPower.postDelayed, only after camera permission is known
     * to be granted; until it runs, buttonClickAnimation, popup, mInterstitialAd, batteryFilter
     * and sensorManager are null, which is why other methods check them.
     */
    private Runnable initActivity = new Runnable() {
        @Override
        public void run() {

            window = getWindow();
            // The press effect scales a view to 90% around its centre over 25 ms; every button
            // shares this one instance.
            buttonClickAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            buttonClickAnimation.setDuration(25);
            buttonClickAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            buttonClickAnimation.setRepeatMode(Animation.REVERSE);

            // A stored value of 0 opens the chooser dialog, and 2, which the chooser stores for
            // the simple choice, hides the advanced controls at once; 1, stored for the advanced
            // choice, leaves the layout as inflated.
            if (variables.getAdvancedInterface() == 0) {
                selectInterface();
            } else if (variables.getAdvancedInterface() == 2) {
                toggleInterface();
            }

            MobileAds.initialize(actMain.this, getResources().getString(R.string.admob_app_ID));
            mAdView = findViewById(R.id.adBanner);
            // Final so the failure callback can send the same request again.
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    bannerLoadAttempt = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    if (bannerLoadAttempt < 6) {
                        // Up to six retries in a row: counts 0 through 5 reload and the count then
                        // reaches 6, so further failures stop; a successful load sets the count
                        // back to 0.
                        mAdView.loadAd(adRequest);
                        bannerLoadAttempt++;
                    }
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });

            // onAdClosed requests the next interstitial at once, so one is ready the next time
            // initViews rolls for it.
            mInterstitialAd = new InterstitialAd(actMain.this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_Intersitial));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd(false);
                }
            });

            // Connectivity is checked once here; while offline, neither ad is requested now.
            isInternetConnected = InternetConnection.checkConnection(actMain.this);
            if (isInternetConnected) {
                loadInterstitialAd(false);
                mAdView.loadAd(adRequest);
            }

            horizontalWheel.setListener(new HorizontalWheelView.Listener() {
                @Override
                public void onRotationChanged(double radians) {
                    // The wheel angle, 0 to 360 degrees, goes through variables.mapRange onto 0 to
                    // 10 and is cast to int, which truncates; the same step is shown in
                    // txtTickValue and passed to changeBlinkPeriod.
                    int normalizedValue = (int) variables.mapRange((float) horizontalWheel.getDegreesAngle(), 0f, 360f, 0f, 10f);
                    // The vibration is gated by isVibrationON, and the last value is updated only when
                    // it fires.
                    if (isVibrationON && lastWheelValue != normalizedValue) {
                        variables.vibrate(10);
                        lastWheelValue = normalizedValue;
                    }
                    // The blink period is updated on every rotation event, even when the step has
                    // not changed.
                    variables.changeBlinkPeriod(normalizedValue);
                    txtTickValue.setText(String.valueOf(normalizedValue));
                }
            });

            constColorPalet.setOnTouchListener(colorToucher);

            croller.setOnCrollerChangeListener(new OnCrollerChangeListener() {
                @Override
                public void onStartTrackingTouch(Croller croller) { }
                @Override
                public void onProgressChanged(Croller croller, int progress) { }
                // Brightness is written only when the finger lifts, because onProgressChanged does
                // nothing.
                @Override
                public void onStopTrackingTouch(Croller croller) {
                    variables.setBrightness(window, croller.getProgress());
                }
            });
            // The dial starts at the window's current brightness.
            croller.setProgress(variables.getBrightness(window));

            // The arc centre starts white, which matches the initial sosBlinkColor.
            GradientDrawable bgShape = (GradientDrawable) imgArcCenter.getBackground();
            bgShape.setColor(Color.WHITE);

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // level at once; the two power actions carry no level, and the receiver returns early
            // for them.
            batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(mBatInfoReceiver, batteryFilter);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The simple interface, applied above before sensorManager was set, keeps the sensor off.
            if (variables.getAdvancedInterface() != 2) {
                sensorManager.registerListener(actMain.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            }

            // Hides the compass and settings buttons on screens of 10 inches or less, as reported
            // by variables.getScreenSizeInches.
            if (variables.getScreenSizeInches(actMain.this) <= 10) {
                imgCompass.setVisibility(View.GONE);
                imgSettings.setVisibility(View.GONE);
            }

            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off.
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashLightPocket::MyWakelockTag");
            wakeLock.acquire();

            // Anchored to imgSettings and opened by SettingsButtonClick, which checks it for null
            // because it exists only after this runs.
            popup = new PopupMenu(actMain.this, imgSettings, Gravity.CENTER);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.settings, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // Items are matched by their title text against string resources, not by id,
                    // so the titles in R.menu.settings must equal these strings.
                    if (item.getTitle().toString().equals(getString(R.string.vote_me))) {
                        final String appPackageName = getPackageName();
                        try {
                            // Tries the store app's market: link first; if no activity can handle
                            // it, the same details page opens over https.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else if (item.getTitle().toString().equals(getString(R.string.no_ads))) {
                        Toast.makeText(actMain.this, "Coming Soon..", Toast.LENGTH_SHORT).show();
                    } else if (item.getTitle().toString().equals(getString(R.string.select_interface))) {
                        selectInterface();
                    }
                    return false;
                }
            });
        }
    };

    /**
     * Builds a fresh chooser dialog each time. The user's pick is stored with setAdvancedInterface
     * (1 for advanced, 2 for simple) and then applied by toggleInterface.
     */
    void selectInterface() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(actMain.this, R.style.animatedDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is not cancelable, yet Back still closes it here; returning true for every
        // key consumes all other keys as well.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.select_interface);

        final ImageView imgAdvanced = dialog.findViewById(R.id.imgAdvanced);
        final ImageView imgSimple = dialog.findViewById(R.id.imgSimple);
        imgAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonClickAnimation != null) {
                    view.startAnimation(buttonClickAnimation);
                }
                dialog.dismiss();
                variables.setAdvancedInterface(1);
                toggleInterface();
            }
        });
        imgSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonClickAnimation != null) {
                    view.startAnimation(buttonClickAnimation);
                }
                dialog.dismiss();
                variables.setAdvancedInterface(2);
                toggleInterface();
            }
        });

        // Skipped while the activity is finishing, because a dialog cannot attach to a window that
        // is going away.
        if (!actMain.this.isFinishing())
            dialog.show();
    }

    /**
     * With a stored value of 2, the wheel, the solid and SOS buttons, the tick label, the LED and
     * screen buttons and the compass become INVISIBLE, which keeps their layout space, and the
     * compass sensor stops; any other value shows them and registers the sensor. clearAnimation
     * drops the fill-after rotation left by onSensorChanged.
     */
    private void toggleInterface() {
        int visibility = (variables.getAdvancedInterface() == 2) ? View.INVISIBLE : View.VISIBLE;
        if (visibility == View.INVISIBLE) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(actMain.this);
            }
            imgCompass.clearAnimation();
        } else {
            sensorManager.registerListener(actMain.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }
        horizontalWheel.setVisibility(visibility);
        imgSolidFlash.setVisibility(visibility);
        txtSOSFlash.setVisibility(visibility);
        txtTickValue.setVisibility(visibility);
        txtLed.setVisibility(visibility);
        txtScreen.setVisibility(visibility);
        imgCompass.setVisibility(visibility);
    }

    /**
     * Does nothing before initActivity creates the ad, or while an ad is loaded or loading, so
     * repeated calls never stack requests; the load itself is posted to the UI thread.
     */
    private void loadInterstitialAd(final boolean eventJustHappened) {
        if (mInterstitialAd == null) {
            return;
        }
        if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    mInterstitialAd.loadAd(adRequestBuilder.build());
                }
            });
        }
    }

    /**
     * Shows the interstitial only when one has finished loading; otherwise the call has no effect.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Loops the power-button fade. Each tick flips fadeForward and reposts itself after
     * 1000 ms while isPowerON holds. A pending switchMode makes exactly one tick return without
     * reposting, which ends the chain started for the previous mode.
     */
    private Runnable rippleTimerThread = new Runnable() {
        @Override
        public void run() {
            if (fadeForward) {
                // animateRipple runs only above API 18 (JELLY_BEAN_MR2); older devices get only
                // the fade.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    rippleView.animateRipple(10f, 10f);
                }
                // Each tick fades one way over 1000 ms and the next tick comes 1000 ms later, so
                // the button swings between its two layers and back every 2 seconds.
                currentFader.startTransition(1000);
                fadeForward = false;
            } else {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    rippleView.animateRipple(10f, 10f);
                }
                currentFader.reverseTransition(1000);
                fadeForward = true;
            }
            if (switchMode) {
                switchMode = false;
            } else {
                if (isPowerON)
                    rippleHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * True means the next tick fades from the first layer to the second; both faders share this
     * flag.
     */
    boolean fadeForward = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title and fullscreen window features are set before setContentView so they take
        // effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lytmain);

        imgPower = findViewById(R.id.imgPower);
        imgPower.setOnClickListener(PowerButtonClick);

        imgBattery = findViewById(R.id.imgBattery);

        imgSolidFlash = findViewById(R.id.imgSolidFlash);
        imgSolidFlash.setOnClickListener(SolidFlashButtonClick);

        imgSettings = findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(SettingsButtonClick);

        imgFlashIcon = findViewById(R.id.imgFlashIcon);
        imgColorChooser = findViewById(R.id.imgColorChooser);
        imgArcCenter = findViewById(R.id.imgArcCenter);

        imgLarger = findViewById(R.id.imgLarger);
        imgLarger.setOnClickListener(ScreenEnlargerClick);

        imgCompass = findViewById(R.id.imgCompass);

        imgScreenBack = findViewById(R.id.imgScreenBack);
        imgScreenBack.setOnClickListener(screenBackClick);

        horizontalWheel = findViewById(R.id.horizontalWheel);
        txtTickValue = findViewById(R.id.txtTickValue);

        txtSOSFlash = findViewById(R.id.txtSOSFlash);
        txtSOSFlash.setOnClickListener(SOSFlashButtonClick);
        txtLed = findViewById(R.id.txtLed);
        txtLed.setOnClickListener(LedButtonClick);
        txtScreen = findViewById(R.id.txtScreen);
        txtScreen.setOnClickListener(ScreenButtonClick);

        croller = findViewById(R.id.croller);
        rippleView = findViewById(R.id.rippleBackground);
        constStatus = findViewById(R.id.constStatus);
        constColorPalet = findViewById(R.id.constColorPalet);
        constArcContainer = findViewById(R.id.constArcContainer);
        constScreen = findViewById(R.id.constScreen);
        constScreen2 = findViewById(R.id.constScreen2);

        variables = new Variables(actMain.this);
        // The faders and currentFader must exist before initCamera, because its power click runs
        // initViews, which hands currentFader to imgPower.
        Drawable[] power_LED = {
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_led1),
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_led2)
        };
        powerONFader = new TransitionDrawable(power_LED);
        Drawable[] power_SOS = {
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_sos1),
                ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_sos2)
        };
        powerSOSFader = new TransitionDrawable(power_SOS);
        currentFader = powerONFader;

        // Granted: the camera is set up now and initActivity follows in 700 ms. Otherwise
        // permission is requested, and the answer comes to onRequestPermissionsResult, which acts
        // on request code 2.
        hasCameraPermission = variables.hasCameraPermission();
        if (hasCameraPermission) {
            initCamera();
            imgPower.postDelayed(initActivity, 700);
        } else {
            variables.requestPermission(new String[]{Manifest.permission.CAMERA});
        }
    }

    /**
     * There are three outcomes: with no camera, or with a camera that has no flash or fails to
     * open, flash is disabled and the screen switches to screen mode, with a toast only below API
     * 23; in all other cases the light is switched on if it is not already open.
     */
    void initCamera() {
        if (!variables.isCameraExist()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                Toast.makeText(actMain.this, getResources().getString(R.string.strNoSupport), Toast.LENGTH_LONG).show();
            }
            disableFlash();
        } else if (!variables.hasFlashAndOpenCamera()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                Toast.makeText(actMain.this, getResources().getString(R.string.strNoSupport), Toast.LENGTH_LONG).show();
            }
            disableFlash();
        } else {
            if (!variables.isFlashOpen()) {
                // The listener is called directly, with no real click. At startup
                // isLEDorScreenMode and isSolidOrSosFlash are both true, so this sets isPowerON to
                // true and reaches torchLedFlashBlink; buttonClickAnimation is still null here, so
                // no press effect plays.
                PowerButtonClick.onClick(imgPower);
            }
        }
    }

    /**
     * Toggles isPowerON and repaints through initViews before it opens or closes the LED; in
     * screen mode it only repaints and vibrates.
     */
    private View.OnClickListener PowerButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (buttonClickAnimation != null) {
                v.startAnimation(buttonClickAnimation);
            }
            isPowerON = !isPowerON;
            initViews();
            if (isVibrationON) {
                variables.vibrate(10);
            }

            if (isLEDorScreenMode) {
                if (isPowerON) {
                    if (isSolidOrSosFlash) {
                        txtLed.setBackgroundResource(R.drawable.gray_selected);
                        // The blink value is the wheel's step 0 to 10, as txtTickValue shows
                        // it, or 255 when there is no wheel.
                        int period = 255;
                        if (horizontalWheel != null) {
                            period = (int) variables.mapRange((float) horizontalWheel.getDegreesAngle(), 0f, 360f, 0f, 10f);
                        }
                        variables.torchLedFlashBlink(period);
                    } else {
                        txtSOSFlash.setBackgroundResource(R.drawable.sos_selected);
                        variables.sosLedFlashBlink();
                    }
                } else {
                    if (isSolidOrSosFlash) {
                        txtLed.setBackgroundResource(R.drawable.gray_selected);
                        variables.torchLedFlashClose();
                    } else {
                        txtSOSFlash.setBackgroundResource(R.drawable.sos_selected);
                        variables.sosLedFlashClose();
                    }
                }
            }
        }
    };

    /**
     * Closes any running screen flash and opens the overlay; in SOS mode, when the SOS button is
     * tagged "sos_selected", the blink starts again on the full-screen constScreen2 instead of the
     * dial that SOSFlashButtonClick targets.
     */
    private View.OnClickListener ScreenEnlargerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            if (variables.isScreenFlashOpen()) {
                variables.sosScreenFlashClose();
            }
            constScreen.setVisibility(View.VISIBLE);
            if (!isSolidOrSosFlash && txtSOSFlash.getTag().toString().equals("sos_selected")) {
                variables.sosScreenFlashBlink(constScreen2, sosBlinkColor);
            }
        }
    };

    /**
     * Besides closing the overlay, this tags the current mode button as passive; that is the tag
     * SolidFlashButtonClick and SOSFlashButtonClick look for in screen mode to start again.
     */
    private View.OnClickListener screenBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            if (variables.isScreenFlashOpen()) {
                variables.sosScreenFlashClose();
            }
            if (isSolidOrSosFlash) {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected_passive);
                imgSolidFlash.setTag("gray_selected_passive");
            } else {
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected_passive);
                txtSOSFlash.setTag("sos_selected_passive");
            }
            constScreen.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener SettingsButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            if (popup != null) popup.show();
        }
    };

    private View.OnClickListener SolidFlashButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            // If power stays on, initViews posts a new ripple chain for the new fader; switchMode
            // makes the old pending chain stop after one tick, so two chains never run together.
            if (isPowerON) switchMode = true;
            isSolidOrSosFlash = true;

            // Any open LED or screen flash is closed and power is marked off before the solid mode
            // is applied.
            if (variables.isFlashOpen()) {
                isPowerON = false;
                variables.sosLedFlashClose();
                variables.torchLedFlashClose();
            }
            if (variables.isScreenFlashOpen()) {
                isPowerON = false;
                variables.sosScreenFlashClose();
            }
            // In screen mode, a passive solid button lights up and opens the overlay in the picked
            // colour; in every other case the views are only repainted for the new mode.
            if (!isLEDorScreenMode && imgSolidFlash.getTag().toString().equals("gray_selected_passive")) {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected);
                constScreen.setVisibility(View.VISIBLE);
            } else {
                initViews();
            }
        }
    };

    private View.OnClickListener SOSFlashButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            if (isPowerON) switchMode = true;
            isSolidOrSosFlash = false;

            if (variables.isFlashOpen()) {
                isPowerON = false;
                variables.torchLedFlashClose();
                variables.sosLedFlashClose();
            }
            // In screen mode each press toggles the SOS blink on the dial: a passive tag starts it
            // in the picked colour and a selected tag stops it. In LED mode the views are only
            // repainted.
            if (!isLEDorScreenMode && txtSOSFlash.getTag().toString().equals("sos_selected_passive")) {
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected);
                txtSOSFlash.setTag("sos_selected");
                variables.sosScreenFlashBlink(croller, sosBlinkColor);
            } else if (!isLEDorScreenMode && txtSOSFlash.getTag().toString().equals("sos_selected")) {
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected_passive);
                txtSOSFlash.setTag("sos_selected_passive");
                variables.sosScreenFlashClose();
            } else {
                initViews();
            }
        }
    };

    private View.OnClickListener LedButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            // Switching back to LED mode only restores the LED layout; power and any running blink
            // are left as they are.
            isLEDorScreenMode = true;
            initLedScreenButtons();
        }
    };

    private View.OnClickListener ScreenButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickAnimation != null)
                v.startAnimation(buttonClickAnimation);

            // Screen mode switches power off, closes the torch and shows the dial and palette in
            // place of the power button.
            isLEDorScreenMode = false;
            initLedScreenButtons();
        }
    };

    /**
     * Repaints one of four states, solid or SOS combined with on or off, and sets the tags that
     * later clicks read. When power is on, rippleTimerThread is posted at once and a larger ripple
     * (50) plays; when off, the ripple stops and imgPower shows the still image power_sos1 in both
     * modes.
     */
    void initViews() {
        if (isSolidOrSosFlash) {
            currentFader = powerONFader;
            if (isPowerON) {
                constStatus.setBackgroundResource(R.drawable.gray_selected);
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected);
                imgSolidFlash.setTag("gray_selected");
                txtSOSFlash.setBackgroundResource(R.drawable.sos_unselected);
                txtSOSFlash.setTag("sos_unselected");
                imgFlashIcon.setImageResource(R.mipmap.flashiconwhite);
                rippleView.setRippleColor(R.color.rippelColorBlue);
                imgPower.setImageDrawable(currentFader);
                rippleHandler.postDelayed(rippleTimerThread, 0);
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    rippleView.animateRipple(50.0f, 50.0f);
                }
            } else {
                constStatus.setBackgroundResource(R.drawable.gray_selected_passive);
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected_passive);
                imgSolidFlash.setTag("gray_selected_passive");
                txtSOSFlash.setBackgroundResource(R.drawable.sos_unselected);
                txtSOSFlash.setTag("sos_unselected");
                imgFlashIcon.setImageResource(R.mipmap.flashiconblue);
                rippleView.stopRipple();
                imgPower.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_sos1));
            }
        } else {
            currentFader = powerSOSFader;
            if (isPowerON) {
                constStatus.setBackgroundResource(R.drawable.sos_selected);
                imgSolidFlash.setBackgroundResource(R.drawable.gray_unselected);
                imgSolidFlash.setTag("gray_unselected");
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected);
                txtSOSFlash.setTag("sos_selected");
                imgFlashIcon.setImageResource(R.mipmap.flashiconwhite);
                rippleView.setRippleColor(R.color.rippelColorRed);
                imgPower.setImageDrawable(currentFader);
                rippleHandler.postDelayed(rippleTimerThread, 0);
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    rippleView.animateRipple(50.0f, 50.0f);
                }
            } else {
                constStatus.setBackgroundResource(R.drawable.sos_selected_passive);
                imgSolidFlash.setBackgroundResource(R.drawable.gray_unselected);
                imgSolidFlash.setTag("gray_unselected");
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected_passive);
                txtSOSFlash.setTag("sos_selected_passive");
                imgFlashIcon.setImageResource(R.mipmap.flashiconred);
                rippleView.stopRipple();
                imgPower.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.power_sos1));
            }
        }
        // An interstitial is shown or requested only when randInt(1, 15) returns 10.
        // isInternetConnected is tested first, and it stays false until initActivity has created
        // mInterstitialAd, so the ad is never read while it is null.
        int rand = variables.randInt(1, 15);
        if (rand == 10) {
            if (isInternetConnected && mInterstitialAd.isLoaded()) {
                showInterstitial();
            } else {
                loadInterstitialAd(false);
            }
        }
    }

    void initLedScreenButtons() {
        // Both branches end by resetting the solid and SOS buttons to their passive or unselected
        // backgrounds for the current mode, so a running selection is no longer highlighted.
        if (isLEDorScreenMode) {
            constArcContainer.setVisibility(View.GONE);
            imgPower.setVisibility(View.VISIBLE);
            constColorPalet.setVisibility(View.GONE);
            txtLed.setBackgroundResource(R.drawable.led_or_screen_selected);
            txtScreen.setBackgroundResource(R.drawable.led_or_screen_unselected);
            if (isSolidOrSosFlash) {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected_passive);
                txtSOSFlash.setBackgroundResource(R.drawable.sos_unselected);
            } else {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_unselected);
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected_passive);
            }
        } else {
            isPowerON = false;
            if (variables.isFlashOpen()) {
                variables.torchLedFlashClose();
            }
            // initViews runs first with power off, and the backgrounds set below then replace the
            // ones it chose.
            initViews();
            constArcContainer.setVisibility(View.VISIBLE);
            imgPower.setVisibility(View.GONE);
            constColorPalet.setVisibility(View.VISIBLE);
            txtLed.setBackgroundResource(R.drawable.led_or_screen_unselected);
            txtScreen.setBackgroundResource(R.drawable.led_or_screen_selected);
            if (isSolidOrSosFlash) {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_selected_passive);
                txtSOSFlash.setBackgroundResource(R.drawable.sos_unselected);
            } else {
                imgSolidFlash.setBackgroundResource(R.drawable.gray_unselected);
                txtSOSFlash.setBackgroundResource(R.drawable.sos_selected_passive);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // performClick sends the click through PowerButtonClick, which switches the LED off before
        // the camera is released.
        if (variables.isFlashOpen()) {
            imgPower.performClick();
        }
        if (variables.isCamera1Open()) {
            variables.releaseCamera();
        }
        variables.saveSettings();
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Charger plugged or unplugged carries no level; the icon stays as it is.
            if (!intent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
                return;
            }
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // The new drawable replaces the previous animation in imgBattery.
            animation = new AnimationDrawable();

            // Battery level is in the range between 0 and 100%,
            // each step of 14 adds one more frame
            if (level >= 84) {
                // The thresholds are checked from the top down and are not exclusive: a level of
                // 84 or more adds all six frames from battery6 to battery1, and a level below 14
                // adds none, leaving battery0 alone.
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery6), 500);
            }
            if (level >= 70) {
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery5), 500);
            }
            if (level >= 56) {
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery4), 500);
            }
            if (level >= 42) {
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery3), 500);
            }
            if (level >= 28) {
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery2), 500);
            }
            if (level >= 14) {
                animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery1), 500);
            }
            // Frames run from the highest reached level down to battery0 at 500 ms each and
            // repeat. Level 50 gives battery3, 2, 1 and 0.
            animation.addFrame(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery0), 500);
            animation.setOneShot(false);
            imgBattery.setImageDrawable(animation);

            // start the animation!
            animation.start();
        }
    };

    @Override
    protected void onPause() {
        if (mAdView != null) {
            // The banner is paused before super.onPause.
            mAdView.pause();
        }
        super.onPause();
        // onResume registers the receiver again. The catch covers a receiver that was never
        // registered, as when initActivity has not run.
        if (mBatInfoReceiver != null) {
            try {
                this.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException iae) {
            }
        }
        // The compass sensor stops while the activity is paused.
        if (sensorManager != null) {
            sensorManager.unregisterListener(actMain.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are set up in initActivity; the compass sensor stays off in the simple interface.
        if (batteryFilter != null) {
            registerReceiver(mBatInfoReceiver, batteryFilter);
        }
        if (sensorManager != null && variables.getAdvancedInterface() != 2) {
            sensorManager.registerListener(actMain.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onBackPressed() {
        // While the overlay is open, Back acts as the overlay's back button.
        if (constScreen.getVisibility() == View.VISIBLE) {
            imgScreenBack.performClick();
        } else {
            if (isInternetConnected) {
                // Online, Back opens actNativeAds with a slide transition and finishes this
                // activity.
                startActivity(new Intent(this, actNativeAds.class));
                overridePendingTransition(R.anim.animation_right_in, R.anim.animation_left_out);
                finish();
            } else {
                // Offline, a second press within 2000 ms exits: the first press sets the flag and
                // shows a toast, and after 2 s the flag clears again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.doubleback), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result, as when the request is interrupted, goes to super. On denial
                // initActivity is never posted, so the ads, wheel, dial, battery receiver, sensor
                // and menu are left unset.
                if (grantResults.length > 0) {
                    hasCameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (hasCameraPermission) {
                        initCamera();
                        imgPower.postDelayed(initActivity, 700);
                    } else {
                        disableFlash();
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Turns off the LED button and moves to screen mode through ScreenButtonClick.
     */
    public void disableFlash() {
        txtLed.setEnabled(false);
        txtScreen.performClick();
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the heading in degrees from the orientation sensor, and it is negated so
        // the rose turns against the heading: a heading of 90 rotates it to -90.
        int degreeEnd = -Math.round(event.values[0]);
        RotateAnimation ra = new RotateAnimation(degreeStart, degreeEnd, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new AccelerateDecelerateInterpolator());
        ra.setFillAfter(true);
        ra.setDuration(350);
        // degreeStart is updated even while the compass is hidden, so the next visible animation
        // starts from the latest heading.
        if (imgCompass.getVisibility() == View.VISIBLE) {
            imgCompass.startAnimation(ra);
        }
        degreeStart = degreeEnd;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

    private float degreeStart = 0f;

    /**
     * Each touch event picks the palette colour under the finger and applies it to the dial
     * circles, the arc centre and constScreen2. Returning true keeps the move events of the
     * gesture coming to this listener.
     */
    View.OnTouchListener colorToucher = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RelativeLayout pv = (RelativeLayout) v;
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The touch point is clamped into the palette, so a drag past its edge keeps the edge
            // colour: with a width of 300, x = -5 becomes 0 and x = 320 becomes 299.
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            if (x >= constColorPalet.getWidth()) {
                x = constColorPalet.getWidth() - 1;
            }
            if (y >= constColorPalet.getHeight()) {
                y = constColorPalet.getHeight() - 1;
            }
            pv.setDrawingCacheEnabled(true);
            // The palette is snapshotted from its drawing cache, and the resulting bitmap is
            // recycled once the pixel has been read.
            Bitmap bitmap = Bitmap.createBitmap(pv.getDrawingCache());
            pv.setDrawingCacheEnabled(false);
            sosBlinkColor = bitmap.getPixel(x, y);
            croller.setBackCircleColor(sosBlinkColor);
            croller.setMainCircleColor(sosBlinkColor);

            GradientDrawable bgShape = (GradientDrawable) imgArcCenter.getBackground();
            bgShape.setColor(sosBlinkColor);
            constScreen2.setBackgroundColor(sosBlinkColor);
            // Moves the marker box so that it is centred on the clamped touch point.
            imgColorChooser.layout(x - chooserHalfWidth, y - chooserHalfHeight, x + chooserHalfWidth, y + chooserHalfHeight);
            bitmap.recycle();
            return true;
        }
    };
}
