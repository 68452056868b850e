/*
 * Robolectric tests of the app's screen-light mode: switching between LED and screen, picking a
 * colour on the palette, window brightness from the dial, the full-screen overlay, and screen SOS
 * blinking. Most tests start with launchScreenMode, which launches the activity and taps the
 * screen tab before any views are read. Two probes read the current colour: dialCentre renders the
 * Croller and samples its middle pixel, and overlay reads the overlay's background. colours polls
 * either probe through the Colour interface for a wall-clock interval, so blinking driven by real
 * threads can be observed.
 */
package tr.com.ellatix.flashlightmobil;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import tr.com.ellatix.flashlightmobil.croller.Croller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make draw() rasterize real pixels, which dialCentre depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest extends FlashTestBase {

    interface Colour {
        int now();
    }

    actMain launchScreenMode() {
        launch();
        click(R.id.txtScreen);
        idle(40);
        return act;
    }

    int dialCentre() {
        Croller croller = view(R.id.croller);
        // The bitmap is sized to the laid-out dial; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(croller.getWidth(), croller.getHeight(), Bitmap.Config.ARGB_8888);
        croller.draw(new Canvas(bitmap));
        return bitmap.getPixel(croller.getWidth() / 2, croller.getHeight() / 2);
    }

    int overlay() {
        // The cast assumes the overlay background is a plain ColorDrawable; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) view(R.id.constScreen2).getBackground()).getColor();
    }

    /** The colours seen in real time, as the app's blink threads run. */
    Set<Integer> colours(Colour colour, long ms) throws InterruptedException {
        // A set collapses repeated samples, since the tests only ask whether a colour appeared at
        // all.
        Set<Integer> seen = new HashSet<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The sleep lets wall-clock time pass for the app's threads, and idle(10) follows it
            // before each sample.
            Thread.sleep(10);
            idle(10);
            seen.add(colour.now());
        }
        return seen;
    }

    @Test
    public void ledAndScreenButtonsSwitchMode() throws Exception {
        launchScreenMode();
        settle();
        assertFalse(torch());
        assertEquals(View.VISIBLE, view(R.id.constArcContainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.constColorPalet).getVisibility());
        assertEquals(View.GONE, view(R.id.imgPower).getVisibility());
        click(R.id.txtLed);
        assertEquals(View.GONE, view(R.id.constArcContainer).getVisibility());
        assertEquals(View.GONE, view(R.id.constColorPalet).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgPower).getVisibility());
    }

    @Test
    public void paletteColourPaintsDialCentreAndOverlayAndClampsToTheEdge() {
        launchScreenMode();
        View palet = view(R.id.constColorPalet);
        float y = palet.getHeight() / 2f;
        drag(palet, 0, y);
        int left = overlay();
        // Dragging to x=0 picks the palette's left end, which the assertion expects to be strongly
        // red.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertEquals(left, ((GradientDrawable) view(R.id.imgArcCenter).getBackground()).getColor().getDefaultColor());
        assertEquals(left, dialCentre());
        // Dragging 50 pixels past the right edge checks clamping: the chooser stops inside the
        // palette, so a width of 300 puts its left at 291.
        drag(palet, palet.getWidth() / 2f, y, palet.getWidth() + 50, y);
        int right = overlay();
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
        assertEquals(palet.getWidth() - 1 - 8, view(R.id.imgColorChooser).getLeft());
    }

    @Test
    public void dialStartsAtWindowBrightnessAndSetsItOnLift() {
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        WindowManager.LayoutParams attributes = act.getWindow().getAttributes();
        attributes.screenBrightness = 0.4f;
        act.getWindow().setAttributes(attributes);
        idle(800);
        Croller croller = view(R.id.croller);
        // A window brightness of 0.4 shows as progress 40, so the dial reads brightness times 100.
        assertEquals(40, croller.getProgress());
        click(R.id.txtScreen);
        idle(40);
        // The left of the dial is a fifth of its sweep.
        drag(croller, 0, croller.getHeight() / 2f);
        assertEquals(0.2f, act.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void dialStartsFullWhenWindowFollowsTheSystem() {
        launch();
        // A new window's brightness is the default override of -1, which follows the system, and
        // the dial then shows full.
        assertEquals(100, ((Croller) view(R.id.croller)).getProgress());
    }

    @Test
    public void enlargerOpensOverlayThatBackAndPassiveSolidCloseAndReopen() {
        launchScreenMode();
        click(R.id.imgLarger);
        assertEquals(View.VISIBLE, view(R.id.constScreen).getVisibility());
        click(R.id.imgScreenBack);
        assertEquals(View.GONE, view(R.id.constScreen).getVisibility());
        click(R.id.imgSolidFlash);
        assertEquals(View.VISIBLE, view(R.id.constScreen).getVisibility());
        // Back first closes the overlay and must not finish the activity.
        back(act);
        assertEquals(View.GONE, view(R.id.constScreen).getVisibility());
        assertFalse(act.isFinishing());
    }

    @Test
    public void screenSosBlinksDialOrOverlayUntilStopped() throws Exception {
        launchScreenMode();
        click(R.id.txtSOSFlash);
        click(R.id.txtSOSFlash);
        Colour dial = new Colour() {
            public int now() {
                return dialCentre();
            }
        };
        // The 1.3 s window must be long enough to catch both the black and the white phase.
        Set<Integer> seen = colours(dial, 1300);
        assertTrue(seen.contains(Color.BLACK) && seen.contains(Color.WHITE));
        click(R.id.txtSOSFlash);
        settle();
        // After stopping, no black frame may appear, so the dial stays lit.
        assertFalse(colours(dial, 700).contains(Color.BLACK));

        // Another tap restarts SOS, this time watched on the enlarged overlay.
        click(R.id.txtSOSFlash);
        click(R.id.imgLarger);
        Colour screen = new Colour() {
            public int now() {
                return overlay();
            }
        };
        seen = colours(screen, 1300);
        assertTrue(seen.contains(Color.BLACK) && seen.contains(Color.WHITE));
        // Closes the overlay at the end.
        click(R.id.imgScreenBack);
    }
}
