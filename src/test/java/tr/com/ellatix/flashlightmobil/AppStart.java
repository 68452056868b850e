/*
 * Starts the manifest's launcher activity under Robolectric and answers its camera permission
 * request with a grant. It then lets the main looper run and draws the decor view into a bitmap
 * saved as target/main-screen.png. The camera has to be registered before the activity is built,
 * because the app looks for it during start-up.
 */
package tr.com.ellatix.flashlightmobil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraMetadata;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, its host here, the way Android starts it, and saves a picture
 * of the main screen: mvn -B -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends FlashTestBase {

    @Test
    public void launcherActivity() throws Exception {
        // A back camera with flash and full hardware level gives the app a torch to find.
        backCamera(true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);

        // The launcher activity that the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the class from the launch intent makes the test follow whatever activity the
        // manifest names as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The user grants the camera permission that the app asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow too, so any later check the app makes agrees
        // with the result delivered below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the looper in 20 ms steps so that work posted during start-up has happened before
        // the picture is taken.
        idle(1650);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
        // drawing produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + file.getAbsolutePath());
        activity.finish();
    }
}
