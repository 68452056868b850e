/*
 * Robolectric tests of the main screen's behaviour beyond the torch: the interface choice and its
 * saved preference, the settings popup, the battery icon, the compass, ad loading and retries, the
 * back key online and offline, and the exit screen. Each test sets up the device through
 * FlashTestBase before launch() or start(), then drives views, broadcasts, sensors or the clock,
 * and reads results from views, shadows, preferences or the activity's fields.
 */
package tr.com.ellatix.flashlightmobil;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends FlashTestBase {

    /** Over 10 inches, where the settings and compass buttons show. */
    static final String LARGE = "w1600dp-h900dp";

    /**
     * Must run before launch, because the activity looks for the orientation sensor when it
     * registers its listener.
     */
    Sensor orientationSensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void simpleInterfaceHidesControlsStopsCompassAndIsUsedAtNextStart() {
        orientationSensor();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        launch();
        assertTrue(shadowOf(sensors).hasListener(act));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imgSimple).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.INVISIBLE, view(R.id.horizontalWheel).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.txtLed).getVisibility());
        assertFalse(shadowOf(sensors).hasListener(act));
        // The preference is checked once the activity has been driven through destroy.
        controller.pause().stop().destroy();
        // After a simple choice the stored value is 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("advancedInterface", 0));

        // start rather than launch: the camera and permission from the first launch are still
        // registered, and the saved choice must apply without asking again.
        start();
        idle(800);
        assertEquals(View.INVISIBLE, view(R.id.horizontalWheel).getVisibility());
        assertFalse(shadowOf(sensors).hasListener(act));
    }

    @Test
    @Config(qualifiers = LARGE)
    public void settingsMenuRatesSaysComingSoonAndOpensInterfaceChoice() {
        launch();
        click(R.id.imgSettings);
        MenuBuilder menu = (MenuBuilder) act.popup.getMenu();
        menu.performItemAction(menu.getItem(0), 0);
        // The first press starts the store address; Robolectric does not yet check that anything
        // can open it.
        assertEquals("market://details?id=tr.com.ellatix.flashlightmobil", shadowOf(act).getNextStartedActivity().getDataString());
        // With no store, the web address.
        String web = "https://play.google.com/store/apps/details?id=tr.com.ellatix.flashlightmobil";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // A browser is registered only for the web address; with checkActivities on, starting an
        // intent that resolves to no activity fails, so the store intent fails and the app falls
        // back to the web one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(web, shadowOf(act).getNextStartedActivity().getDataString());

        menu.performItemAction(menu.getItem(1), 0);
        assertEquals("Coming Soon..", ShadowToast.getTextOfLatestToast());

        // The dialog shown at launch is kept so the check below proves item 2 opens a new dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        menu.performItemAction(menu.getItem(2), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());
        // A back key dismisses the interface dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void batteryIconRunsFromTheReachedLevelDownToEmpty() {
        launch();
        // The receiver comes back when the app does.
        controller.pause().resume();
        // Each pair is a level and the frame count expected for it, chosen on both sides of band
        // edges: 84 gives 7 frames and 83 gives 6, 14 gives 2 and 13 gives 1.
        int[][] levelFrames = {{84, 7}, {83, 6}, {50, 4}, {14, 2}, {13, 1}};
        for (int[] c : levelFrames) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", c[0]));
            idle(20);
            AnimationDrawable frames = (AnimationDrawable) ((ImageView) view(R.id.imgBattery)).getDrawable();
            assertEquals(c[1], frames.getNumberOfFrames());
            // The last frame is always the empty battery, so the animation runs from the reached
            // level down to empty.
            assertEquals(R.mipmap.battery0, shadowOf(frames.getFrame(c[1] - 1)).getCreatedFromResId());
            // Not one-shot, so the animation keeps looping.
            assertFalse(frames.isOneShot());
        }
        AnimationDrawable half = (AnimationDrawable) ((ImageView) view(R.id.imgBattery)).getDrawable();
        assertTrue(half.isRunning());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void compassTurnsAgainstTheHeading() {
        Sensor sensor = orientationSensor();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        launch();
        controller.pause();
        // The sensor listener is held only while the activity is resumed.
        assertFalse(shadowOf(sensors).hasListener(act));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(act));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{90.4f, 0, 0}).build());
        Animation turn = view(R.id.imgCompass).getAnimation();
        Transformation end = new Transformation();
        // The first call starts the animation at time 1000 and the second, 4000 ms later, gives
        // its end state for any animation no longer than that.
        turn.getTransformation(1000, end);
        turn.getTransformation(5000, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // For a pure rotation the matrix holds the cosine at MSCALE_X and the sine at MSKEW_Y, so
        // atan2 returns the angle; a heading of 90.4 must end at -90 within 0.01, so the fraction
        // is dropped.
        assertEquals(-90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
    }

    @Test
    public void adsLoadAndFailedBannerRetriesAtMostSixTimes() throws Exception {
        launch();
        InterstitialAd interstitial = (InterstitialAd) field(act, "mInterstitialAd");
        assertTrue(interstitial.isLoaded());
        assertEquals(0, act.bannerLoadAttempt);
        // Mode changes show the interstitial at random; closing it loads the next.
        for (int i = 0; i < 300 && interstitial.isLoaded(); i++) {
            click(R.id.txtSOSFlash);
        }
        assertTrue(interstitial.isLoading());
        idle(20);
        assertTrue(interstitial.isLoaded());

        online(false);
        // Offline, the banner load fails and is retried; the counter must stop at 6 within 100 ms.
        act.mAdView.loadAd(new AdRequest.Builder().build());
        idle(100);
        assertEquals(6, act.bannerLoadAttempt);
        online(true);
        act.mAdView.loadAd(new AdRequest.Builder().build());
        idle(20);
        // A successful load online resets the counter to 0.
        assertEquals(0, act.bannerLoadAttempt);
    }

    @Test
    public void backOnlineOpensTheExitScreen() {
        launch();
        back(act);
        // Online, a single back press opens the exit screen and closes the main one.
        assertEquals(actNativeAds.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void backOfflineNeedsASecondPressWithinTwoSeconds() throws Exception {
        online(false);
        launch();
        // Offline, no interstitial load is in progress.
        assertFalse(((InterstitialAd) field(act, "mInterstitialAd")).isLoading());
        back(act);
        assertEquals(act.getString(R.string.doubleback), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts as a first press again
        // and only shows the toast.
        idle(2100);
        back(act);
        assertFalse(act.isFinishing());
        // This press comes within two seconds of the previous one, so the activity finishes.
        back(act);
        assertTrue(act.isFinishing());
    }

    @Test
    public void exitScreenCountsDownThenLetsBackLeave() {
        // The exit screen is built on its own, without the main activity.
        ActivityController<actNativeAds> exit = Robolectric.buildActivity(actNativeAds.class).setup();
        actNativeAds ads = exit.get();
        Button close = ads.findViewById(R.id.btnClose);
        // The close button starts its countdown at 5.
        assertEquals("5", close.getText().toString());
        idle(20);
        assertEquals(View.GONE, ads.findViewById(R.id.txtLoading).getVisibility());
        // Back does nothing while the countdown runs.
        back(ads);
        assertFalse(ads.isFinishing());
        idle(5000);
        // After 5 s the button shows the close label and back now leaves.
        assertEquals(ads.getString(R.string.strClose), close.getText().toString());
        back(ads);
        assertTrue(ads.isFinishing());
    }

    @Test
    public void exitScreenHidesLoadingTextWhenTheAdFails() {
        online(false);
        // Offline, the ad fails, and the loading text must still be hidden.
        actNativeAds ads = Robolectric.buildActivity(actNativeAds.class).setup().get();
        idle(20);
        assertEquals(View.GONE, ads.findViewById(R.id.txtLoading).getVisibility());
    }
}
