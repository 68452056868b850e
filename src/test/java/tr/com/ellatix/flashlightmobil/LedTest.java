/*
 * Robolectric tests of the torch and its controls on the main screen. They cover the camera
 * permission flow, choosing the back camera, falling back to screen mode, the power button and its
 * ripple, the mode buttons, the wheel's step and blink period, the SOS rhythm, the legacy Camera
 * path and teardown. Torch state is read from the shadow CameraManager, and blinking is watched in
 * real time through switches, because the app blinks on its own threads.
 */
package tr.com.ellatix.flashlightmobil;

import android.Manifest;
import android.animation.Animator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import tr.com.ellatix.flashlightmobil.horizontalwheelview.HorizontalWheelView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LedTest extends FlashTestBase {

    /**
     * Confirms the app asked for the camera permission alone, then delivers the chosen answer. The
     * shadow grant happens only on a granted answer, so any later permission check the app makes
     * agrees with it.
     */
    void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void launchAsksForCameraTurnsTorchOnThenSetsUp() throws Exception {
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        settle();
        assertTrue(torch());
        assertNull(act.popup);
        idle(700);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(3, act.popup.getMenu().size());
    }

    @Test
    public void backCameraWhoseIdIsNotItsPositionLights() throws Exception {
        // The back camera, id 1, is listed before the front camera, id 0.
        camera("1", CameraMetadata.LENS_FACING_BACK, true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera("0", CameraMetadata.LENS_FACING_FRONT, false, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        settle();
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("1"));
    }

    @Test
    public void deniedPermissionFallsBackToScreenMode() {
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        start();
        // A refusal disables the LED control and shows the screen-light arc.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(view(R.id.txtLed).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.constArcContainer).getVisibility());
    }

    @Test
    public void cameraWithoutFlashFallsBackToScreenMode() {
        // A back camera without flash also falls back to screen mode, and the power button is
        // hidden.
        backCamera(false, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        assertFalse(view(R.id.txtLed).isEnabled());
        assertEquals(View.GONE, view(R.id.imgPower).getVisibility());
    }

    @Test
    public void powerButtonSwitchesTheTorch() throws Exception {
        launch();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // A press vibrates; launch left the torch on, so this first press turns it off.
        click(R.id.imgPower);
        assertTrue(shadowOf(vibrator).isVibrating());
        settle();
        assertFalse(torch());
        ImageView icon = view(R.id.imgFlashIcon);
        assertEquals(R.mipmap.flashiconblue, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // RippleView sets its animator to null in stopRipple, so null here means the ripple was
        // stopped.
        assertNull(field(view(R.id.rippleBackground), "animator"));
        click(R.id.imgPower);
        settle();
        assertTrue(torch());
        assertTrue(((Animator) field(view(R.id.rippleBackground), "animator")).isRunning());
        assertEquals(R.mipmap.flashiconwhite, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Once lit, the power button shows the activity's powerONFader drawable.
        assertSame(act.powerONFader, ((ImageView) view(R.id.imgPower)).getDrawable());
    }

    @Test
    public void litModeButtonPutsTheLedOutAndPowerRelightsIt() throws Exception {
        launch();
        ImageView icon = view(R.id.imgFlashIcon);
        // Pressing the lit mode's own button puts the LED out, and the empty switches list shows
        // no blinking follows.
        click(R.id.imgSolidFlash);
        settle();
        assertFalse(torch());
        assertTrue(switches(600).isEmpty());
        assertEquals(R.mipmap.flashiconblue, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.imgPower);
        settle();
        assertTrue(torch());
        // SOS is chosen and power pressed, so the torch is lit and the SOS blinking has begun.
        click(R.id.txtSOSFlash);
        click(R.id.imgPower);
        settle();
        assertTrue(torch());
        // Pressing SOS again while it runs puts the LED out, keeps it still for 1200 ms and shows
        // the red icon.
        click(R.id.txtSOSFlash);
        settle();
        assertFalse(torch());
        assertTrue(switches(1200).isEmpty());
        assertEquals(R.mipmap.flashiconred, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.imgPower);
        settle();
        assertTrue(torch());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rippleIsACircleRoundThePowerButton() {
        launch();
        View ripple = view(R.id.rippleBackground);
        View power = view(R.id.imgPower);
        int w = ripple.getWidth(), h = ripple.getHeight();
        // The power button's centre in the ripple view's coordinates; since RippleView centres
        // every circle on itself, the test passes only if the button's centre matches the view's
        // centre within 2 px.
        float cx = power.getLeft() - ripple.getLeft() + power.getWidth() / 2f;
        float cy = power.getTop() - ripple.getTop() + power.getHeight() / 2f;
        // Four frames 200 ms apart, none at the restart on the second.
        idle(100);
        for (int frame = 0; frame < 4; frame++) {
            idle(200);
            Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            ripple.draw(new Canvas(picture));
            int[] pixels = new int[w * h];
            picture.getPixels(pixels, 0, w, 0, 0, w, h);
            long n = 0, sx = 0, sy = 0;
            for (int i = 0; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) == 0) continue;
                int x = i % w, y = i / w;
                n++;
                sx += x;
                sy += y;
                // Every painted pixel, taken at its centre, must lie within half the smaller side
                // of the power button's centre, plus 1 px for the anti-aliased edge.
                assertTrue(Math.hypot(x + 0.5 - cx, y + 0.5 - cy) <= Math.min(w, h) / 2f + 1);
            }
            assertTrue(n > 0);
            // The mean position of the painted pixels must be within 2 px of that centre, so the
            // circle is centred on the button and not just inside its reach.
            assertEquals(cx, (float) sx / n + 0.5f, 2);
            assertEquals(cy, (float) sy / n + 0.5f, 2);
        }
    }

    /** Turns the wheel from 0 by a quarter of its width, 45 degrees: step 1. */
    void wheelToStepOne() {
        HorizontalWheelView wheel = view(R.id.horizontalWheel);
        // Dragging from x 0 to a quarter of the width turns the wheel 45 degrees, since a full
        // width is 180 degrees.
        drag(wheel, 0, 10, wheel.getWidth() / 4f, 10);
    }

    @Test
    public void wheelStepSetsTheBlinkPeriod() throws Exception {
        launch();
        // Before the wheel turns, the torch does not blink.
        assertTrue(switches(700).isEmpty());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        wheelToStepOne();
        assertEquals("1", ((TextView) view(R.id.txtTickValue)).getText().toString());
        assertTrue(shadowOf(vibrator).isVibrating());
        // At least one on and off change within 1.6 s shows step 1 makes the torch blink.
        assertTrue(switches(1600).size() >= 2);
        // A turn within the same step does not vibrate again.
        HorizontalWheelView wheel = view(R.id.horizontalWheel);
        // One pixel changes the angle by a fraction of a degree and keeps step 1, so there is no
        // fresh vibration.
        drag(wheel, 0, 10, 1, 10);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void powerOnBlinksAtTheWheelStep() throws Exception {
        launch();
        click(R.id.imgPower);
        settle();
        wheelToStepOne();
        click(R.id.imgPower);
        assertTrue(switches(1600).size() >= 2);
    }

    @Test
    public void wheelStaysWithinItsSteps() {
        launch();
        HorizontalWheelView wheel = view(R.id.horizontalWheel);
        float w = wheel.getWidth();
        // Dragging from the right edge to the left edge is -180 degrees, clamped to 0.
        drag(wheel, w, 10, 0, 10);
        assertEquals(0.0, wheel.getDegreesAngle(), 0);
        // Three moves of one width each would reach 540 degrees; the clamp stops at 360, which
        // shows step 10.
        drag(wheel, 0, 10, w, 10, 2 * w, 10, 3 * w, 10);
        assertEquals("10", ((TextView) view(R.id.txtTickValue)).getText().toString());
    }

    @Test
    public void sosBlinksShortLongShortAndSolidStopsIt() throws Exception {
        launch();
        click(R.id.txtSOSFlash);
        settle();
        // The torch is off before power is pressed, so the first recorded switch is an on time and
        // entries pair up as on, off.
        assertFalse(torch());
        click(R.id.imgPower);
        List<Long> t = switches(8800);
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i + 1 < t.size() && pattern.length() < 7; i += 2) {
            // Each pair's length is the negated off time minus the on time: [100, -400] lasts 300
            // ms, under 750, so it is short.
            pattern.append(-t.get(i + 1) - t.get(i) < 750 ? 'S' : 'L');
        }
        // Three short, three long, then the first short of the next round; the loop stops after
        // seven letters.
        assertEquals("SSSLLLS", pattern.toString());
        click(R.id.imgSolidFlash);
        settle();
        assertFalse(torch());
        assertTrue(switches(600).isEmpty());
        // The tag records the solid button's state after it has stopped SOS.
        assertEquals("gray_selected_passive", view(R.id.imgSolidFlash).getTag());
    }

    @Test
    public void legacyCameraLightsThroughFlashModeAndIsReleased() throws Exception {
        // A legacy hardware level sends the app to the old Camera API.
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened here only to give its parameters the flash modes, torch among them,
        // before the app opens it; it is released so the app can open it.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        device.release();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        settle();
        // The app keeps its open Camera in the private field camera of act.variables.
        Camera camera = (Camera) field(act.variables, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // A running preview goes with torch flash mode on this path.
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause().stop().destroy();
        // Destroy must release the legacy camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void destroyClosesTorchSavesSettingsAndReleasesWakeLock() throws Exception {
        launch();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        controller.pause().stop().destroy();
        settle();
        assertFalse(torch());
        assertFalse(lock.isHeld());
        // One launch leaves usegaCount at 1 once the activity is destroyed.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("usegaCount", 0));
    }
}
