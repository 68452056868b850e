/*
 * Holds the state shared by a flashlight screen and the operations on it. It covers integer
 * settings in the default SharedPreferences, window brightness on a 0 to arcMax scale, the back
 * camera's flash, and four blink tasks: SOS and fixed-period blinking, each for the LED and for an
 * on-screen view. hasFlashAndOpenCamera must run before triggerFlash. It picks the back camera,
 * decides between the Camera2 torch and the legacy Camera path, and on the legacy path leaves the
 * camera open until releaseCamera. Each blink task runs on its own thread and reads only the
 * volatile fields runningSosClass and blinkPeriod. It posts every view or flash change to the UI
 * thread with runOnUiThread.
 */
package tr.com.ellatix.flashlightmobil.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import tr.com.ellatix.flashlightmobil.R;
import tr.com.ellatix.flashlightmobil.croller.Croller;

/**
 * Built from an Activity, since the constructor casts the context and looks up views in the
 * Activity's current layout.
 */
public class Variables {

    final String TAG = "Camera2";
    /**
     * Assigned only on the Camera2 branch of hasFlashAndOpenCamera, and triggerFlash's Camera2
     * branch relies on that having happened.
     */
    private CameraManager cameraManager;
    Context context;
    Activity activity;
    /**
     * Upper end of the brightness scale, read from an integer resource. It is a float so that
     * value/arcMax in setBrightness divides as a float rather than truncating to 0 or 1.
     */
    float arcMax;

    //flas open close
    private boolean stopSOSBlinking = true;
    /**
     * Dialog ids for showDialog. Being final with constant initializers, they are constant
     * expressions and can serve as switch case labels.
     */
    private final int FLASH_NOT_SUPPORTED = 0;
    private final int FLASH_TORCH_NOT_SUPPORTED = 1;
    /**
     * -1 means no back camera was found. This field holds a Camera2 id parsed to an int, and
     * backCameraID holds a legacy Camera index.
     */
    int backCamera2ID = -1;
    int backCameraID = -1;
    int usageCount = 0;
    int advancedInterface = 0;
    /**
     * Set by hasFlashAndOpenCamera. triggerFlash and releaseCamera use it to pick the Camera2 path
     * or the legacy path.
     */
    boolean allowCamera2Support = false;
    ConstraintLayout constStatus;
    ImageView imgFlashIcon;
    boolean isFlashOpen = false;
    boolean isScreenFlashOpen = false;

    //camera open close
    boolean isCamera1Open = false;
    sosFlashBlinkTask sosClass = null;
    /**
     * Loop flag for both SOS tasks, read across threads, hence volatile. The close methods clear
     * it through the tasks' stop methods.
     */
    volatile boolean runningSosClass = true;
    torchFlashBlinkTask torchClass = null;
    /**
     * Shared by both fixed-period tasks: -1 stops them, 0 keeps the light on, and a positive value
     * sets each half cycle to value * 500 ms.
     */
    volatile float blinkPeriod = -1;
    sosScreenBlinkTask sosScreenClass = null;
    torchScreenBlinkTask torchScreenClass = null;

    /**
     * Used only on the legacy camera path, where the camera is bound to the PREVIEW surface.
     */
    SurfaceView preview;
    SurfaceHolder mHolder;
    Camera camera;
    Camera.Parameters cameraParameters;
    Camera.Parameters paramsOff;
    Camera.Parameters paramsOn;

    AlphaAnimation animation1;
    AlphaAnimation animation2;
    AlphaAnimation animation3;

    /**
     * setContentView must already have run, or constStatus and imgFlashIcon come back null.
     * readSettings at the end loads the stored values and counts this construction as one more
     * use.
     */
    public Variables(Context context){
        this.context = context;
        activity = (Activity) context;
        arcMax = context.getResources().getInteger(R.integer.arcMax);
        constStatus = activity.findViewById(R.id.constStatus);
        imgFlashIcon = activity.findViewById(R.id.imgFlashIcon);
        readSettings();
    }

    /**
     * Stores both values through writeSettings, so each one is a separate synchronous commit.
     */
    @SuppressLint("ApplySharedPref")
    public void saveSettings() {
        // The key must match the one readSettings uses, spelling included, or the count restarts
        // from the default.
        writeSettings("usegaCount",usageCount);
        writeSettings("advancedInterface",advancedInterface);
    }

    /**
     * Every construction adds one to the usage count. The count reaches storage only when
     * saveSettings is called.
     */
    public void readSettings() {
        // The field's current value is the default, so on a first run with no stored key it stays
        // 0.
        advancedInterface = readSettings("advancedInterface",advancedInterface);

        usageCount = readSettings("usegaCount",usageCount);
        usageCount += 1;
    }

    /**
     * commit writes to disk synchronously and blocks the caller. The lint suppression silences the
     * usual advice to use apply.
     */
    @SuppressLint("ApplySharedPref")
    public void writeSettings(String strKey,int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(strKey,value);
        editor.commit();
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    public int readSettings(String strKey,int defaultValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(strKey, defaultValue);
    }

    public int getAdvancedInterface(){
        return advancedInterface;
    }
    public void setAdvancedInterface(int value) {
         advancedInterface = value;
    }

    public int getUsageCount(){
        return usageCount;
    }


    //value is between 0 and arcMax
    public void setBrightness(Window window,int value){
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams!=null){
            float brightness = value/arcMax;
            layoutParams.screenBrightness = brightness;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Returns 0 when the window has no layout attributes.
     */
    public int getBrightness(Window window){
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int value = 0;
        if (layoutParams!=null){
            float brightness  = layoutParams.screenBrightness;
            // BRIGHTNESS_OVERRIDE_NONE means the window
            // follows the system setting. It is reported as full scale. Otherwise, with arcMax
            // 100, a brightness of 0.5 gives 50.
            if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
                value = (int)arcMax;
            else
                value =(int)(brightness*arcMax);
        }
        return value;
    }

    /**
     * Does nothing when the vibrator service is unavailable.
     */
    public void vibrate(int duration){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(duration);
        }
    }

    public boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code 2 comes back to the Activity's onRequestPermissionsResult, which must match on
     * it.
     */
    public void requestPermission(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, 2);
    }

    /**
     * The flag is set before the thread starts, otherwise a false left by an earlier close would
     * make the new loop exit at its first check. Each call creates a new task and thread without
     * stopping any running one.
     */
    public void sosLedFlashBlink() {
        runningSosClass = true;
        sosClass = new sosFlashBlinkTask();
        new Thread(sosClass).start();
        isFlashOpen = true;
    }

    /**
     * stop clears the loop flag and posts a flash-off. The 200 ms wait blocks the caller for
     * longer than one 100 ms sleep slice, so the worker normally sees the flag and leaves its loop
     * before this returns.
     */
    public void sosLedFlashClose() {
        if (sosClass != null) {
            sosClass.stop();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        runningSosClass = false;
        isFlashOpen = false;
        sosClass = null;
    }

    /**
     * Example: period 2 gives 1000 ms on and 1000 ms off; period 0 lights the LED steadily until
     * the period changes or the task stops.
     */
    public void torchLedFlashBlink(int period) {
        blinkPeriod = period;
        torchClass = new torchFlashBlinkTask();
        new Thread(torchClass).start();
        isFlashOpen = true;
    }

    /**
     * stop sets blinkPeriod to -1. The worker returns from its current sleep slice at the next
     * check and then leaves its loop.
     */
    public void torchLedFlashClose() {
        if (torchClass != null) {
            torchClass.stop();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        isFlashOpen = false;
        torchClass = null;
    }

    public boolean isFlashOpen(){
        return isFlashOpen;
    }

    public boolean isScreenFlashOpen(){
        return isScreenFlashOpen;
    }

    /**
     * The view's tag decides how it is painted. "Oval" treats it as a Croller, and any other tag
     * sets its background color.
     */
    public void sosScreenFlashBlink(View view,int color) {
        runningSosClass = true;
        isScreenFlashOpen = true;
        sosScreenClass = new sosScreenBlinkTask(view,color);
        new Thread(sosScreenClass).start();
    }

    /**
     * The screen task's stop paints the view with its chosen color, so after closing the view
     * stays lit rather than black.
     */
    public void sosScreenFlashClose() {
        if (sosScreenClass != null) {
            sosScreenClass.stop();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        isScreenFlashOpen = false;
        sosScreenClass = null;
    }

    /**
     * blinkPeriod is shared with the flash torch task, so changing it here also alters that task's
     * timing.
     */
    public void torchScreenFlashBlink(View view,int color,int period) {
        runningSosClass = true;
        isScreenFlashOpen = true;
        blinkPeriod = period;
        torchScreenClass = new torchScreenBlinkTask(view,color);
        new Thread(torchScreenClass).start();
    }

    /**
     * blinkPeriod goes to -1 before stop so the worker's loop ends. stop then repaints the view in
     * its color.
     */
    public void torchScreenFlashClose() {
        isScreenFlashOpen = false;
        blinkPeriod = -1;
        if (torchScreenClass != null) {
            torchScreenClass.stop();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A running fixed-period task notices the new value only between sleep slices. Example:
     * switching from 4 to 1 mid half cycle keeps the remaining 400 ms slices, and the next cycle
     * uses 100 ms slices. Switching to 0 ends the wait after the current slice and leaves the
     * light on.
     */
    public void changeBlinkPeriod(int period){
        blinkPeriod = period;
    }

    /**
     * FEATURE_CAMERA reports a camera facing away from the screen. It says nothing about a flash.
     */
    public boolean isCameraExist() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * On API 23 and up this only queries Camera2 characteristics and opens nothing. On older
     * devices, or when the camera lacks LIMITED or FULL support, it opens the legacy back camera
     * and keeps it open. In that case releaseCamera must be called later.
     */
    public boolean hasFlashAndOpenCamera() {
        // On API 23 and up, a missing back camera returns false here without trying the legacy
        // API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findBackCamera2ID();
            if (backCamera2ID == -1)
                return  false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                allowCamera2Support = allowCamera2Support(backCamera2ID);
        }
        // The result comes only from FLASH_INFO_AVAILABLE of a back-facing camera. An access
        // exception is printed, and the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && allowCamera2Support) {
            boolean flashAvailable = false;
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(String.valueOf(backCamera2ID));
                if (c.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK)
                    flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (AndroidException e) {
                e.printStackTrace();
            }
            return flashAvailable;
        } else {
            // Reset first, because findBackCameraID leaves the field unchanged when no back camera
            // exists, and an older value would otherwise count as found.
            backCameraID = -1;
            findBackCameraID();
            if (backCameraID == -1) {
                return false;
            }
            try {
                // Camera.open throws a RuntimeException when the camera is in use or access is
                // refused, and that case reports no flash.
                camera = Camera.open(backCameraID);
                if (camera == null)
                    return false;
            } catch (Exception e) {
                return false;
            }
            Camera.Parameters params = camera.getParameters();
            // A null flash mode means the camera has no flash. The camera is released on every
            // early return so it is not left held.
            if (params.getFlashMode() == null) {
                camera.release();
                return false;
            }
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            // A flash-mode list that is null, empty or only "off" means no usable flash.
            if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                    (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                camera.release();
                return false;
            }
            supportedFlashModes = params.getSupportedFlashModes();
            // The flash must support both ON and TORCH, otherwise the camera is released and false
            // is returned.
            if (!supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) || !supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                camera.release();
                return false;
            }

            cameraParameters = camera.getParameters();
            // The callback binds the open camera to the PREVIEW surface once it exists and stops
            // the preview when it is destroyed. The layout must contain that view.
            preview = activity.findViewById(R.id.PREVIEW);
            mHolder = preview.getHolder();
            mHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mHolder = holder;
                    try {
                        camera.setPreviewDisplay(mHolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        if (camera != null)
                            camera.stopPreview();
                        mHolder = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
            });
            // Set only on the successful legacy path. The camera stays open until releaseCamera.
            isCamera1Open = true;
            return true;
        }
    }

    public boolean isCamera1Open(){
        return isCamera1Open;
    }

    /**
     * On the Camera2 path nothing was opened, so nothing happens. A second legacy call finds
     * camera null and only clears the flag.
     */
    public void releaseCamera(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !allowCamera2Support) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            isCamera1Open = false;
        }
    }

    /**
     * On the Camera2 path this toggles torch mode by id. On the legacy path it sets the flash mode
     * and starts or stops the preview. Camera errors are printed and swallowed, so the caller gets
     * no result either way.
     */
    public void triggerFlash(boolean trigger) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && allowCamera2Support) {
            try {
                String cameraId = String.valueOf(backCamera2ID);
                cameraManager.setTorchMode(cameraId, trigger);
            } catch (AndroidException e) {
                Log.e(TAG, "Camera access exception: " + e);
                e.printStackTrace();
            }
        } else {
            try {
                cameraParameters = camera.getParameters();
                if (trigger) {
                    List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
                    // A device that reports no flash modes gets no change when switching on.
                    if (supportedFlashModes == null) {
                    } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParameters);
                        camera.startPreview();
                    } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(cameraParameters);
                        camera.startPreview();
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                    }
                } else {
                    // Switching off sets the OFF mode and stops the preview whatever modes the
                    // device supports.
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    camera.stopPreview();
                }
            }
            catch(RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the first back-facing index. Example: with cameras 0 front and 1 back, the result is
     * 1. With no back camera the field keeps its previous value.
     */
    int findBackCameraID() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraID = i;
                break;
            }
        }
        return backCameraID;
    }

    /**
     * Unlike findBackCameraID, this does not stop at the first match and keeps the last
     * back-facing id. Example: with ids "0" and "2" both facing back, the result is 2.
     * Integer.parseInt expects numeric ids.
     */
    int findBackCamera2ID() {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(cameraId);
                if (ch.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK)
                    backCamera2ID= Integer.parseInt(cameraId);
            }
        } catch (AndroidException e) {
            e.printStackTrace();
        }
        return backCamera2ID;
    }

    /**
     * Returns true only for LIMITED or FULL. LEGACY and every other reported level, including
     * levels above FULL, return false, as does an access exception.
     */
    public boolean allowCamera2Support(int cameraNum) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The number is the camera's id, as findBackCamera2ID parses it.
            String cameraid = String.valueOf(cameraNum);
            CameraCharacteristics cc = cm.getCameraCharacteristics(cameraid);
            int support = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                Log.d(TAG, "Camera " + cameraNum + " has LEGACY Camera2 support");
            } else if (support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                Log.d(TAG, "Camera " + cameraNum + " has LIMITED Camera2 support");
            } else if (support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                Log.d(TAG, "Camera " + cameraNum + " has FULL Camera2 support");
            } else {
                Log.d(TAG, "Camera " + cameraNum + " has unknown Camera2 support?!");
            }
            if (support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED || support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                return true;
            }
        } catch (AndroidException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only logs: it walks every Camera2 id and logs each camera below LIMITED support. The log
     * message uses the loop index, not the id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkCamera2Support() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        int numCameras = 0;
        String[] cameraIds = null;
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cm.getCameraIdList();
            numCameras = cameraIds.length;
        } catch (AndroidException e) {
            e.printStackTrace();
        } catch (AssertionError e) {
            e.printStackTrace();
        }
        // numCameras stays 0 when listing the ids threw, so that case logs as zero cameras.
        if (numCameras == 0) {
            Log.d(TAG, "0 cameras");
        } else {
            for (int i = 0; i < numCameras; i++) {
                if (!allowCamera2Support(Integer.parseInt(cameraIds[i]))) {
                    Log.d(TAG, "camera " + i + " doesn't have limited or full support for Camera2 API");
                }
            }
        }
    }

    /**
     * Runs on a thread of its own and loops until runningSosClass turns false. The pattern is
     * three short pulses, three long pulses, then three short ones. Each entry is held for five
     * 100 ms sleeps, so a single 1 lights for 500 ms and a pair of 1s lights for 1000 ms.
     */
    private class sosFlashBlinkTask extends TimerTask {
        @Override
        public void run() {
            // paintView runs only when the value changes. Adjacent 1s therefore make one long
            // pulse without switching on again, and the pattern ends in 0 and starts in 1 so each
            // repeat switches on afresh.
            int[] pattern = {1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0};
            int previousStatus = 0;
            while (true) {
                if (!runningSosClass)
                    break;
                for (int i = 0; i < pattern.length; i++) {
                    // The flag is checked again here so that no paint is posted after stop has
                    // cleared it.
                    if (previousStatus != pattern[i] && runningSosClass) {
                        if (pattern[i] == 0) {
                            paintView(false);
                        } else
                            paintView(true);
                        previousStatus = pattern[i];
                    }
                    // The five 100 ms slices, each followed by a flag check, let stop take effect
                    // within about 100 ms instead of a whole 500 ms step.
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                }
            }
        }

        /**
         * The task's thread cannot touch views, so the flash switch and status icons are posted to
         * the UI thread together.
         */
        private void paintView(final Boolean value) {
            // Switching the flash and updating the icons happen in one UI-thread runnable, so they
            // stay in step.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    triggerFlash(value);
                    setStatus(value);
                }
            });
        }

        /**
         * The flag is cleared before the off is posted, so the loop posts nothing after this off
         * except in a race with a check just passed.
         */
        public void stop() {
            runningSosClass = false;
            paintView(false);
        }

        /**
         * An interrupt cuts the slice short and is ignored. The loop then goes on to its next flag
         * check.
         */
        void sleep(int m) {
            try {
                Thread.sleep(m);
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the UI thread through paintView. Lit shows the selected SOS background and white
         * icon, and unlit shows the passive background and red icon.
         */
        void setStatus(Boolean value) {
            if (value) {
                constStatus.setBackgroundResource(R.drawable.sos_selected);
                imgFlashIcon.setImageResource(R.mipmap.flashiconwhite);
            } else {
                constStatus.setBackgroundResource(R.drawable.sos_selected_passive);
                imgFlashIcon.setImageResource(R.mipmap.flashiconred);
            }
        }
    }

    /**
     * Uses the same SOS pattern and timing as the LED task, but paints a view instead of switching
     * the flash.
     */
    private class sosScreenBlinkTask extends TimerTask {
        int color = 0;
        View view = null;
        sosScreenBlinkTask(View view,int color){
            this.view = view;
            this.color = color;
        }
        @Override
        public void run() {
            int[] pattern = {1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0};
            int previousStatus = 0;
            while (true) {
                if (!runningSosClass)
                    break;
                for (int i = 0; i < pattern.length; i++) {
                    if (previousStatus != pattern[i] && runningSosClass) {
                        if (pattern[i] == 0) {
                            paintView(false);
                        } else
                            paintView(true);
                        previousStatus = pattern[i];
                    }
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                    sleep(100);
                    if (!runningSosClass)
                        break;
                }
            }
        }

        /**
         * Lit uses the task's color and unlit uses black. The view must carry a tag, because
         * getTag().toString() is called on it.
         */
        private void paintView(final Boolean value) {
            final int nColor;
            if (value) {
                nColor = color;
            }else
                nColor = Color.BLACK;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view.getTag().toString().equals("Oval")) {
                        Croller croller = (Croller) view;
                        croller.setBackCircleColor(nColor);
                        croller.setMainCircleColor(nColor);
                    } else
                        view.setBackgroundColor(nColor);
                    setStatus(!value);
                }
            });
        }

        /**
         * Clears the shared flag, then paints the lit color, so the view is left showing its
         * color.
         */
        public void stop() {
            runningSosClass = false;
            paintView(true);
        }

        void sleep(int m) {
            try {
                Thread.sleep(m);
            } catch (Exception e) {
            }
        }

        void setStatus(Boolean value) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Blinks the LED at blinkPeriod and rereads the field on every pass, so changeBlinkPeriod
     * takes effect while it runs.
     */
    private class torchFlashBlinkTask extends TimerTask {
        @Override
        public void run() {
            boolean status = false;
            while (true) {
                // stop() sets blinkPeriod to -1, and this is the only exit from the loop.
                if (blinkPeriod < 0)
                    break;
                // status records whether the on command was sent for this cycle. With period 0 it
                // is posted once and later passes skip it.
                if (!status) {
                    paintView(true);
                    status = true;
                }
                // a period of 0 keeps the light on until the period changes
                if (blinkPeriod > 0) {
                    sleep(blinkPeriod);
                    paintView(false);
                    sleep(blinkPeriod);
                    status = false;
                }
            }
        }

        /**
         * Switching the flash and updating the icons happen in one UI-thread runnable, so they
         * stay in step.
         */
        private void paintView(final Boolean value) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    triggerFlash(value);
                    setStatus(value);
                }
            });
        }

        /**
         * -1 ends the loop. The off is posted at once, so the flash goes dark without waiting for
         * the worker.
         */
        public void stop() {
            blinkPeriod = -1;
            paintView(false);
        }

        /**
         * Waits period * 500 ms in total, split into five slices of period * 100 ms. Example:
         * period 2 gives five 200 ms sleeps, 1000 ms on, then 1000 ms off. It rechecks the shared
         * blinkPeriod, not the argument, between slices, so a value below 1 ends the wait early.
         */
        void sleep(float period) {
            try {
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Lit shows the selected gray background and white icon, and unlit shows the passive gray
         * background and blue icon.
         */
        void setStatus(Boolean value) {
            if (value) {
                constStatus.setBackgroundResource(R.drawable.gray_selected);
                imgFlashIcon.setImageResource(R.mipmap.flashiconwhite);
            } else {
                constStatus.setBackgroundResource(R.drawable.gray_selected_passive);
                imgFlashIcon.setImageResource(R.mipmap.flashiconblue);
            }
        }
    }

    /**
     * Fixed-period blinking for a view, with the same loop and sleep rules as the LED task.
     */
    private class torchScreenBlinkTask extends TimerTask {
        int color = 0;
        View view = null;
        torchScreenBlinkTask(View view,int color){
            this.view = view;
            this.color = color;
        }
        @Override
        public void run() {
            boolean status = false;
            while (true) {
                // This loop ends only when blinkPeriod goes negative. torchScreenFlashClose sets
                // it to -1 before calling stop(), because stop() itself only clears
                // runningSosClass.
                if (blinkPeriod < 0)
                    break;
                if (!status) {
                    paintView(true);
                    status = true;
                }
                // a period of 0 keeps the screen lit until the period changes
                if (blinkPeriod > 0) {
                    sleep(blinkPeriod);
                    paintView(false);
                    sleep(blinkPeriod);
                    status = false;
                }
            }
        }

        /**
         * With the "Oval" tag the view's background must be a GradientDrawable, whose fill color
         * is set. Otherwise the background color is set directly.
         */
        private void paintView(final Boolean value) {
            final int nColor;
            if (value) {
                nColor = color;
            }else
                nColor = Color.BLACK;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view.getTag().toString().equals("Oval")) {
                        GradientDrawable shape =  (GradientDrawable) view.getBackground();
                        shape.setColor(nColor);
                    } else
                        view.setBackgroundColor(nColor);
                }
            });
        }

        /**
         * Paints the lit color, so the view ends showing its color. The loop ends only through
         * blinkPeriod, which torchScreenFlashClose sets.
         */
        public void stop() {
            runningSosClass = false;
            paintView(true);
        }

        /**
         * Works like the LED task's sleep: five slices of period * 100 ms, and an early return
         * once the shared blinkPeriod falls below 1.
         */
        void sleep(float period) {
            try {
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
                if (blinkPeriod < 1)
                    return;
                if (blinkPeriod > 0)
                    Thread.sleep((long)(period * 500 / 5));
                else
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the physical diagonal in inches. Example: 1080 x 1920 pixels at 400 dpi on both axes
     * gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) is about 5.51.
     */
    public double getScreenSizeInches(Activity activity) {
        // Compute screen size
        Display mDisplay =  activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        mDisplay.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The raw size and, on later versions, the real size include the system bars. If
        // reflection fails, the DisplayMetrics size stays in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(
                        mDisplay);
                screenHeight = (Integer) Display.class
                        .getMethod("getRawHeight").invoke(mDisplay);
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(
                        mDisplay, realSize);
                screenWidth = realSize.x;
                screenHeight = realSize.y;
            } catch (Exception ignored) {
            }
        }

        // Dividing an int by the float dpi gives a float, so there is no integer truncation.
        double x = Math.pow(screenWidth / dm.xdpi, 2);
        double y = Math.pow(screenHeight / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    /**
     * Example: min 3 and max 5 gives nextInt(3), which is 0 to 2, plus 3, so 3 to 5. If max is
     * below min the bound is not positive and nextInt throws IllegalArgumentException.
     */
    public int randInt(int min, int max) {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Uses the context passed in, not the field. Ids other than the two constants show nothing.
     * The dialogs cannot be cancelled by back or an outside tap, so the neutral button, with its
     * empty handler, is the way to close them.
     */
    public void showDialog(Context context,int dialogID) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        switch (dialogID) {
            case FLASH_NOT_SUPPORTED:
                alertDialogBuilder
                        .setMessage(context.getResources().getString(R.string.strNoSupport))
                        .setCancelable(false)
                        .setNeutralButton(context.getResources().getString(R.string.strClose),new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id) {

                            }
                        });

                final AlertDialog dialog1 = alertDialogBuilder.create();
                dialog1.show();
                break;
            case FLASH_TORCH_NOT_SUPPORTED:
                alertDialogBuilder
                        .setMessage(context.getResources().getString(R.string.strNoTourch))
                        .setCancelable(false)
                        .setNeutralButton(context.getResources().getString(R.string.strClose),new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id) {

                            }
                        });

                final AlertDialog dialog2 = alertDialogBuilder.create();
                dialog2.show();
                break;
            default:
                break;
        }

    }

    /**
     * Linear rescale. Example: x 50 in 0..100 mapped to 0..255 gives 127.5. Equal inMin and inMax
     * divide by zero and give an infinite or NaN float.
     */
    public float mapRange(float x, float inMin, float inMax, float outMin, float outMax) {
        return (x - inMin) / (inMax - inMin) * (outMax - outMin) + outMin;
    }
}
