/*
 * Shared Robolectric fixture for the app's tests. Before each test the choreographer is paused,
 * the application is fetched and the network is set online. The helpers fake the connection and
 * cameras, build actMain, run the main looper against a fake clock, sample the torch, reach
 * private fields and send clicks, back keys and drags. Device state such as cameras, permission
 * and connectivity has to be set before start() or launch() for the activity to see it at
 * creation, and after each test any live activity is driven through destroy.
 */
package tr.com.ellatix.flashlightmobil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device through Robolectric's shadows, and actMain started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlashTestBase {

    /**
     * Set in device before every test.
     */
    Application app;
    /**
     * Null until start or launch, which set both together.
     */
    ActivityController<actMain> controller;
    actMain act;

    @Before
    public void device() {
        // Frames wait for the clock, so the ripple's endless animation cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        online(true);
    }

    @After
    public void shutdown() {
        // Ends the app's blink threads.
        if (act != null && !act.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void online(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Connected gives a Wi-Fi network in the CONNECTED state; false leaves no active network,
        // which InternetConnection.checkConnection reports as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    void backCamera(boolean flash, int level) {
        // Uses id "0", the id that torch() reads.
        camera("0", CameraMetadata.LENS_FACING_BACK, flash, level);
    }

    void camera(String id, int facing, boolean flash, int level) {
        // The camera feature is declared every time, so the app's check for it passes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // Each call adds one more camera, so a test can build several with different facing, flash
        // and level.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /** Launches with a back camera and flash, the permission granted, past initActivity. */
    actMain launch() {
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        idle(800);
        return act;
    }

    actMain start() {
        // setup takes the activity through create, start, resume and on to a visible window.
        controller = Robolectric.buildActivity(actMain.class).setup();
        act = controller.get();
        return act;
    }

    /** Runs the main looper in frame-sized steps, so that tasks posted on the way run too. */
    void idle(long ms) {
        // Robolectric's paused looper moves SystemClock forward with each idleFor, so this loop
        // ends; idle(50) runs steps of 20, 20 and 10 ms.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // The Math.min keeps the last step from passing the end time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, end - SystemClock.uptimeMillis())));
        }
    }

    /**
     * Watches the torch in real time, as the app's blink threads run: the times in ms at which
     * it switched on (positive) and off (negative).
     */
    List<Long> switches(long ms) throws InterruptedException {
        List<Long> times = new ArrayList<>();
        // Wall-clock time is used because the blink threads run in real time, not on the looper's
        // clock.
        long start = System.currentTimeMillis();
        boolean last = torch();
        while (System.currentTimeMillis() - start < ms) {
            // The real sleep lets the blink threads run; idle then moves the looper on so posted
            // work runs too.
            Thread.sleep(10);
            idle(10);
            if (torch() != last) {
                last = !last;
                long t = System.currentTimeMillis() - start;
                // The sign carries the new state: [120, -620] means on at 120 ms and off at 620
                // ms, and an empty list means the torch never changed.
                times.add(last ? t : -t);
            }
        }
        return times;
    }

    void settle() throws InterruptedException {
        // 100 ms real time for the app's threads, then 40 ms of looper time for anything they
        // posted.
        Thread.sleep(100);
        idle(40);
    }

    boolean torch() {
        // Reads only camera "0"; tests that use another id read the torch mode themselves.
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) act.findViewById(id);
    }

    Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void click(int id) {
        view(id).performClick();
    }

    void back(Activity activity) {
        // Both down and up are sent, so a handler listening to either one sees the press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger goes down at the first x, y pair, moves through the rest and lifts at the last. */
    void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }
}
