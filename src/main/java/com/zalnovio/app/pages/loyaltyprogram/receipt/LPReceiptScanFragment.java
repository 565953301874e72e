/*
 * Runs a receipt-capture screen: it shows a live back-camera preview, takes JPEG photos on
 * request, and stores each one through the host activity's receipt util. onCreateView opens the
 * camera before building CameraSurfaceView, whose constructor sets focus, flash and size, and
 * whose surfaceCreated starts the preview and sets mScanningAllowed. A scan click clears that flag
 * and focuses if needed, then takes a picture. onPictureTaken downsamples and rotates the image,
 * saves it and slides the preview, and the slide's end sets the flag again and enables Done.
 * Accelerometer readings keep the scan button enabled only while the device lies roughly flat.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Images;
import com.zalnovio.app.Utils.Log;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.Utils.Usages;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the old android.hardware.Camera API, hence the deprecation suppression; it receives JPEG
 * bytes as a PictureCallback and accelerometer readings as a SensorEventListener.
 */
@SuppressWarnings("deprecation")
public class LPReceiptScanFragment extends ConduitFragment implements PictureCallback, SensorEventListener {

    /**
     * Minimum z-axis acceleration in m/s²; lying flat face-up reads about 9.8, and tilting about
     * 45° gives roughly 9.8 × cos 45° ≈ 6.9, which is below 7 and disables scanning.
     */
    private static final int Z_ACCELERATION_THRESHOLD = 7;
    private static final float DONE_BUTTON_ENABLED_ALPHA = 1.0f;
    private static final float DONE_BUTTON_DISABLED_ALPHA = 0.4f;

    private static final String TAG = "LPReceiptScanFragment";
    /**
     * Passed as both the requested width and height to Images.calculateInSampleSize when decoding
     * a capture.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Keys resolved through Strings.getTranslatedText or setTranslatedString, not shown to the
     * user as written.
     */
    private static final String LMS_KEEP_DEVICE_FLAT = "{$LoyaltyProgramKeepDeviceFlatToast}";
    private static final String LMS_TRY_AGAIN_TOAST = "{$LoyaltyProgramCameraErrorTryAgainToast}";
    private static final String LMS_LONG_RECEIPT = "{$LoyaltyProgramLongReceiptToast}";
    private static final String LMS_TAP_TO_FOCUS_TOAST = "{$LoyaltyProgramTapToFocusToast}";

    private ViewGroup mCounterLayout;
    private TextView mCounter;

    private ImageView mScannedReceiptView;
    private View mScannedReceiptLayout;

    private View mReceiptScanButton;
    private View mScanProgressBar;
    private View mDoneButton;
    private ImageView mFlashButton;
    private Animation mRippleAnimation;
    private View mCircleView;

    /**
     * Null means released; surfaceDestroyed and onDestroy release and clear it, and onResume
     * reopens it.
     */
    private Camera mCamera;
    /**
     * Degrees returned by setDisplayOrientation, reused in onPictureTaken to rotate the decoded
     * photo so it matches the preview.
     */
    private int mDisplayRotation;

    /**
     * Index into CameraSurfaceView.mFlashModes; 1 is off when both modes exist, because torch is
     * added first.
     */
    private int mCurrentFlashMode;
    private boolean mSupportFocusArea = false;
    /**
     * Gates both scan clicks and tap-to-focus: set when the preview starts and when the preview
     * slide ends, and cleared during a capture and when the surface is destroyed.
     */
    private boolean mScanningAllowed = false;

    private Toast mKeepDeviceFlatToast;
    private Toast mTapToFocusToast;

    private SensorManager mSensorManager;
    private Sensor mSenAccelerometer;
    /**
     * Lets onSensorChanged show the flat-device toast once per tilt instead of on every sensor
     * event.
     */
    private boolean mToastVisible;

    /**
     * Zero means no tap-focus since the preview started; a scan click then runs autoFocus itself
     * before capturing.
     */
    private long mLastFocusTimeInMillis = 0;
    /**
     * Built on the first capture and reused, so its slide distance comes from the sizes at that
     * first call.
     */
    private TranslateAnimation mTranslateAnimation;
    /**
     * Stays null below Jelly Bean, where loadSound creates nothing.
     */
    private MediaActionSound mCaptureSound = null;

    /**
     * The order matters here: mFlashButton must be found before CameraSurfaceView is built because
     * initFlash uses it. The camera must also be open by then, or the constructor skips all setup.
     * Any exception goes to the activity's handleError, and the layout is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        ViewGroup layout = (ViewGroup) inflater.inflate(appData.isRtl() ? R.layout.loyalty_program_receipt_scan_rtl : R.layout.loyalty_program_receipt_scan, container,
                false);
        try {
            mCounterLayout = layout.findViewById(R.id.counter_layout);
            mCounter = layout.findViewById(R.id.counter);
            mScannedReceiptView = layout.findViewById(R.id.scanned_receipt);
            mScannedReceiptLayout = layout.findViewById(R.id.scanned_receipt_layout);
            View bottomControlsContainer = layout.findViewById(R.id.bottom_controls_container);
            View header = layout.findViewById(R.id.header);
            // Each listener reports its view's measured height to the activity once;
            // showScannedPreview later reads the bottom height back.
            addGlobalLayoutListener(bottomControlsContainer, false);
            addGlobalLayoutListener(header, true);
            mScanProgressBar = layout.findViewById(R.id.progress);
            TextView titleSuffix = layout.findViewById(R.id.title_suffix);
            mFlashButton = layout.findViewById(R.id.flash_button);
            mDoneButton = layout.findViewById(R.id.done_button);
            mRippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ripple);
            mKeepDeviceFlatToast = Toast.makeText(getActivity(), Strings.getTranslatedText(LMS_KEEP_DEVICE_FLAT, null), Toast.LENGTH_SHORT);
            mKeepDeviceFlatToast.setGravity(Gravity.CENTER, 0, 0);

            loadSound();
            Strings.setTranslatedString(titleSuffix, LMS_LONG_RECEIPT, null);
            // Opened before the surface view is created, because its constructor reads the camera
            // parameters.
            mCamera = Camera.open(getBackCameraId());
            CameraSurfaceView cameraSurfaceView = new CameraSurfaceView(getActivity());
            String toastString = Strings.getTranslatedText(LMS_TAP_TO_FOCUS_TOAST, null);
            mTapToFocusToast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT);
            mTapToFocusToast.setGravity(Gravity.CENTER, 0, 0);
            mTapToFocusToast.show();
            // Index 0 puts the preview behind every other child of the layout.
            layout.addView(cameraSurfaceView, 0);
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mSenAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // onPause unregisters this and onResume registers it again.
            mSensorManager.registerListener(this, mSenAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            mCircleView = layout.findViewById(R.id.scan_circle);
            startCameraRippleAnimation();

            mReceiptScanButton = layout.findViewById(R.id.receipt_scan_button);
            mReceiptScanButton.setOnClickListener(createScanButtonClickListener());
            LayoutApplier.getInstance().applyColors(layout);
        } catch (Exception e) {
            Log.e(TAG, "failed on onCreateView", e);
            ((LPReceiptScanActivity) getActivity()).handleError(Strings.getTranslatedText(LMS_TRY_AGAIN_TOAST, null), true);
        }
        return layout;
    }

    /**
     * Clearing mScanningAllowed first blocks a second capture. It is set again only when the
     * preview animation ends or in onPictureTaken's error path. If a tap already focused, the
     * picture is taken at once. Otherwise autoFocus runs first, and the picture is taken in its
     * callback whether or not focusing succeeded. Done stays unclickable until enableDoneButton
     * runs.
     */
    private View.OnClickListener createScanButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getClass().getSimpleName(), "onClick");

                if (!mScanningAllowed) {
                    return;
                }

                mScanningAllowed = false;
                mDoneButton.setClickable(false);
                mScanProgressBar.setVisibility(View.VISIBLE);
                if (mLastFocusTimeInMillis > 0) {
                    Log.d(getClass().getSimpleName(), "onClick in focus");
                    takePicture();
                } else {
                    mCamera.autoFocus(new AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Log.d(getClass().getSimpleName(), "onClick auto focus");
                            takePicture();
                        }
                    });
                }
                // Sent only for clicks that passed the mScanningAllowed check.
                Usages.sendAnalytics("frequentbuyer.scanreciept.scan_click", "frequentbuyer.scanreciept", null, false);
            }
        };
    }

    /**
     * Reports the view's height to the activity on the first layout pass, as the header or bottom
     * size, then removes itself so it reports only once.
     */
    private void addGlobalLayoutListener(final View view, final boolean header) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A fresh observer is fetched because the one taken when the listener was
                        // added may no longer be alive.
                        ViewTreeObserver obs = view.getViewTreeObserver();
                        if (header) {
                            ((LPReceiptScanActivity) getActivity()).setSizeHeader(view.getHeight());
                        } else {
                            ((LPReceiptScanActivity) getActivity()).setSizeBottomView(view.getHeight());
                        }
                        // removeOnGlobalLayoutListener exists only from Jelly Bean on; older
                        // versions need the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Starts the ripple only when it is not already running, so repeated sensor events do not
     * restart it each time.
     */
    private void startCameraRippleAnimation() {
        if (mRippleAnimation.hasEnded() || !mRippleAnimation.hasStarted()) {
            mCircleView.startAnimation(mRippleAnimation);
        }
    }

    private void stopCameraRippleAnimation() {
        mCircleView.clearAnimation();
    }

    /**
     * MediaActionSound needs Jelly Bean; preloading the shutter click lets playCaptureSound play
     * it without a load delay.
     */
    private void loadSound() {
        if (DeviceSettings.isOsVersionEqualOrGreaterThanJellyBean()) {
            mCaptureSound = new MediaActionSound();
            mCaptureSound.load(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * Releases the camera here in case surfaceDestroyed has not already done so.
     */
    @Override
    public void onDestroy() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // surfaceDestroyed leaves this null when the fragment goes to the background; when the
            // surface returns, surfaceCreated applies orientation and starts the preview on the
            // new camera.
            if (mCamera == null) {
                mCamera = Camera.open(getBackCameraId());
            }
            mSensorManager.registerListener(this, mSenAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            Usages.sendScreenAnalytics("frequentbuyer.scanreceipt_screen");
            // Done stays dimmed and unclickable until at least one capture exists.
            if (getReceiptUtil().getNumberOfCaptures() <= 0) {
                mDoneButton.setAlpha(DONE_BUTTON_DISABLED_ALPHA);
                mDoneButton.setClickable(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed on resume", e);
            ((LPReceiptScanActivity) getActivity()).handleError(Strings.getTranslatedText(LMS_TRY_AGAIN_TOAST, null), true);
        }
    }

    private void enableDoneButton() {
        mDoneButton.setAlpha(DONE_BUTTON_ENABLED_ALPHA);
        mDoneButton.setClickable(true);
    }

    /**
     * The camera preview surface: its constructor applies focus, flash, size and orientation, and
     * its holder callbacks start and stop the preview; it also turns taps into focus areas.
     */
    private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * Clamp for a focus centre in the camera's -1000..1000 area space; with a radius of 200,
         * every rectangle stays within range, since 800 + 200 = 1000.
         */
        public static final int FOCUS_AREA_SIZE = 800;
        public static final int FOCUS_AREA_RADIUS = 200;
        /**
         * Holds torch then off, and only when the camera supports both.
         */
        private ArrayList<String> mFlashModes = new ArrayList<String>();

        @SuppressWarnings("deprecation")
        public CameraSurfaceView(Context context) {
            super(context);
            // Skips camera setup in the layout editor, and also when opening the camera failed.
            if (isInEditMode() || mCamera == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            initFocus(parameters);
            initFlash(parameters);

            // Lollipop and later set only the picture size; older versions set only the preview
            // size, and both pick the widest supported entry.
            if (DeviceSettings.isOsVersionEqualOrGreaterThanLollipop()) {
                initPictureSize(parameters);
            } else {
                initPreviewSize(parameters);
            }
            mDisplayRotation = setDisplayOrientation(getActivity(), mCamera);
            setCameraParameters(parameters);
            SurfaceHolder holder = getHolder();
            // Registers this view for the holder callbacks that start and stop the preview.
            holder.addCallback(this);
        }

        @SuppressWarnings("deprecation")
        private void initPreviewSize(Camera.Parameters parameters) {
            Camera.Size size = calculateSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            Log.d(getClass().getSimpleName(), "setPreviewSize - width:" + size.width + " height: " + size.height);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void initPictureSize(Camera.Parameters parameters) {
            Camera.Size size = calculateSize(parameters.getSupportedPictureSizes());
            parameters.setPictureSize(size.width, size.height);
            Log.d(getClass().getSimpleName(), "setPictureSize - width:" + size.width + " height: " + size.height);
        }

        /**
         * Returns the widest entry, and the first one on ties; for widths 640, 1920, 1280 it
         * returns 1920. An empty list throws at get(0).
         */
        @SuppressWarnings("deprecation")
        private Camera.Size calculateSize(List<Camera.Size> sizes) {
            Camera.Size maxSize = sizes.get(0);
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width > maxSize.width) {
                    maxSize = sizes.get(i);
                }
            }
            return maxSize;
        }

        /**
         * Picks the largest-area size that fits w by h in either orientation, or null if none
         * fits. For w=1080, h=1920, 1920x1080 fits rotated while 3264x2448 does not, so 1920x1080
         * wins.
         */
        @SuppressWarnings({"unused", "deprecation"})
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
            Camera.Size optimalSize = null;
            for (Camera.Size size : sizes) {
                if ((size.width <= w && size.height <= h) || (size.height <= w && size.width <= h)) {
                    if (optimalSize == null) {
                        optimalSize = size;
                    } else {
                        int resultArea = optimalSize.width * optimalSize.height;
                        int newArea = size.width * size.height;
                        if (newArea > resultArea) {
                            optimalSize = size;
                        }
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Sets auto focus mode only when supported, so autoFocus calls focus once per request;
         * otherwise the camera's default mode stays.
         */
        private void initFocus(Camera.Parameters parameters) {
            mSupportFocusArea = isFocusAreaSupported(parameters);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
        }

        /**
         * The flash control is shown only when both torch and off are supported, starting in off
         * at index 1; otherwise the button keeps its layout state.
         */
        private void initFlash(Camera.Parameters parameters) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            mFlashModes.clear();
            if (flashModes != null) {
                if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                    mFlashModes.add(Parameters.FLASH_MODE_TORCH);
                }
                if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
                    mFlashModes.add(Parameters.FLASH_MODE_OFF);
                }
                if (mFlashModes.size() == 2) {
                    mCurrentFlashMode = 1;
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mFlashButton.setImageResource(R.drawable.ic_flash_off);
                    mFlashButton.setVisibility(View.VISIBLE);
                    ((View) mFlashButton.getParent()).findViewById(R.id.flash_label).setVisibility(View.VISIBLE);
                    // With two modes, (index + 1) % 2 flips between them. Going from torch to off
                    // also unlocks and reconnects the camera, while going from off to torch
                    // restarts the preview; each branch then updates the icon.
                    mFlashButton.setOnClickListener(
                            new OnClickListener() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onClick(View v) {
                                    Camera.Parameters p = mCamera.getParameters();
                                    String currentMode = mFlashModes.get(mCurrentFlashMode);
                                    if (currentMode.equals(Parameters.FLASH_MODE_TORCH)) {
                                        mCurrentFlashMode = (mCurrentFlashMode + 1) % mFlashModes.size();
                                        p.setFlashMode(mFlashModes.get(mCurrentFlashMode));
                                        setCameraParameters(p);
                                        mFlashButton.setImageResource(R.drawable.ic_flash_off);
                                        mCamera.unlock();
                                        try {
                                            mCamera.reconnect();
                                        } catch (IOException e) {
                                            Log.e(getClass().getName(), "Failed to reconnect camera", e);
                                        }
                                    } else {
                                        mCurrentFlashMode = (mCurrentFlashMode + 1) % mFlashModes.size();
                                        p.setFlashMode(mFlashModes.get(mCurrentFlashMode));
                                        setCameraParameters(p);
                                        mCamera.startPreview();
                                        mFlashButton.setImageResource(R.drawable.ic_flash_on);
                                    }
                                }
                            }
                    );
                }
            }
        }

        /**
         * Consumes every ACTION_DOWN while a camera exists, but focuses at most once per 2000 ms;
         * taps at t and t+1500 give one focus. Since the time starts at 0, the first tap always
         * passes.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (mScanningAllowed) {
                    if (currentTimeMillis - mLastFocusTimeInMillis > 2000) {
                        setFocusArea(event);
                        // No callback is needed; recording the time lets the next scan click skip
                        // its own autoFocus.
                        mCamera.autoFocus(null);// do nothing
                        mLastFocusTimeInMillis = currentTimeMillis;
                    }
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Maps view coordinates into the camera's -1000..1000 area space. On a 1080-wide view, a
         * tap at x=810 gives 810*2000/1080 - 1000 = 500, so the rectangle spans 300..700. A tap at
         * x=1080 gives 1000, clamped to 800, so it spans 600..1000.
         */
        private void setFocusArea(MotionEvent event) {
            if (mCamera != null && mSupportFocusArea) {
                float x = event.getX();
                float y = event.getY();
                int left = (int) (x * 2000 / getWidth() - 1000);
                int top = (int) (y * 2000 / getHeight() - 1000);
                left = Math.min(Math.max(left, -FOCUS_AREA_SIZE), FOCUS_AREA_SIZE);
                top = Math.min(Math.max(top, -FOCUS_AREA_SIZE), FOCUS_AREA_SIZE);
                ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                Rect area = new Rect(left - FOCUS_AREA_RADIUS, top - FOCUS_AREA_RADIUS,
                        left + FOCUS_AREA_RADIUS, top + FOCUS_AREA_RADIUS);
                // 1000 is the largest weight Camera.Area accepts.
                focusAreas.add(new Camera.Area(area, 1000));
                // Any focus in progress is cancelled before the areas change.
                mCamera.cancelAutoFocus();
                Camera.Parameters p = mCamera.getParameters();
                p.setFocusAreas(focusAreas);
                setCameraParameters(p);
            }
        }

        /**
         * setParameters throws RuntimeException for rejected values; the failure is logged, and
         * the camera keeps its previous settings.
         */
        private void setCameraParameters(Camera.Parameters p) {
            try {
                mCamera.setParameters(p);
            } catch (RuntimeException e) {
                Log.e(getClass().getName(), "failed to set camera parameters", e);
            }
        }

        /**
         * Resets the focus time so the first scan autoFocuses, recomputes orientation and starts
         * the preview, and only then allows scanning. On IOException a toast is shown and scanning
         * stays disallowed.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mCamera == null) {
                return;
            }
            try {
                mLastFocusTimeInMillis = 0L;
                mDisplayRotation = setDisplayOrientation(getActivity(), mCamera);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                mScanningAllowed = true;
            } catch (IOException e) {
                Toast.makeText(getContext(), Strings.getTranslatedText(LMS_TRY_AGAIN_TOAST, null), Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), "fail", e);
            }
        }

        /**
         * Releases the camera whenever the surface goes away; onResume reopens it.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            mScanningAllowed = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a file from the receipt util. The stream closes
     * either way, and failures are only logged, so the caller still shows the preview.
     */
    public void saveBitmapToFile(Bitmap bitmap) {
        File mediaFile = getReceiptUtil().createFile();
        try (OutputStream fOut = new FileOutputStream(mediaFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Failed to save bitmap to file");
        }
    }

    /**
     * Shows the new capture and the current capture count, then slides the preview layout. With a
     * 1200 px image view and a 300 px bottom area, to = -(1200 - 300) = -900, so the layout moves
     * up 900 px. fillAfter keeps it there.
     */
    private void showScannedPreview(Bitmap image) {
        mScanProgressBar.setVisibility(View.GONE);
        mScannedReceiptView.setImageBitmap(image);
        LPReceiptUtil receiptUtil = getReceiptUtil();
        mCounter.setText(String.valueOf(receiptUtil.getNumberOfCaptures()));
        mCounterLayout.setVisibility(View.VISIBLE);
        int to = -(mScannedReceiptView.getHeight() - ((LPReceiptScanActivity) getActivity()).getSizeBottomView());
        mScannedReceiptLayout.clearAnimation();
        // On later calls the shared animation is cancelled and restarted, keeping its first
        // distance and its end listener.
        if (mTranslateAnimation != null) {
            mTranslateAnimation.cancel();
        } else {
            mTranslateAnimation = new TranslateAnimation(0, 0, 0, to);
            mTranslateAnimation.setDuration(400);
            mTranslateAnimation.setFillAfter(true);
            mTranslateAnimation.setInterpolator(new DecelerateInterpolator());
            mTranslateAnimation.setAnimationListener(new AnimationListenerWrapper() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-enables scanning and Done only once the slide finishes.
                    mScanningAllowed = true;
                    enableDoneButton();
                    mCounterLayout.setVisibility(View.VISIBLE);
                }
            });

        }
        mScannedReceiptLayout.startAnimation(mTranslateAnimation);
        // Fades the image to 0.6 alpha over one second, independently of the slide.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mScannedReceiptView, "alpha", 0.6f);
        objectAnimator.setDuration(1000);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * No shutter or raw callbacks are passed, so only the JPEG reaches onPictureTaken.
     */
    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        Log.d(getClass().getSimpleName(), "takePicture");
        mCamera.takePicture(null, null, this);
    }

    /**
     * Assumes the host activity is an LPReceiptScanActivity; any other host fails at this cast.
     */
    private LPReceiptUtil getReceiptUtil() {
        return ((LPReceiptScanActivity) getActivity()).getReceiptUtil();
    }

    /**
     * Decodes twice: first bounds only, to learn the size without allocating pixels, then with the
     * sample size computed from those bounds. The decoded image is rotated by mDisplayRotation,
     * saved and previewed. The preview is restarted because taking a picture stops it. On failure,
     * scanning resumes only if a camera is still open, and Done is clickable only when captures
     * exist.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            if (DeviceSettings.isOsVersionEqualOrGreaterThanLollipop()) {
                // Plays only on Lollipop and later, where loadSound has already created and loaded
                // the sound.
                playCaptureSound();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = Images.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
            Bitmap originalImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Matrix matrix = new Matrix();
            matrix.postRotate(mDisplayRotation);
            originalImage = Bitmap.createBitmap(originalImage, 0, 0,
                    originalImage.getWidth(), originalImage.getHeight(), matrix, false);
            saveBitmapToFile(originalImage);
            showScannedPreview(originalImage);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Failed in onPictureTaken", e);
            mScanProgressBar.setVisibility(View.GONE);
            mScanningAllowed = mCamera != null;
            mDoneButton.setClickable(getReceiptUtil().getNumberOfCaptures() > 0);
        }

    }

    private void playCaptureSound() {
        mCaptureSound.play(MediaActionSound.SHUTTER_CLICK);

    }

    /**
     * Stops sensor updates and removes pending toasts; the camera stays open here and is released
     * by surfaceDestroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        cancelToasts();
    }

    /**
     * Null checks cover an onCreateView that failed before the toasts were made.
     */
    private void cancelToasts() {
        if (mKeepDeviceFlatToast != null) {
            mKeepDeviceFlatToast.cancel();
        }
        if (mTapToFocusToast != null) {
            mTapToFocusToast.cancel();
        }
    }

    /**
     * values[2] is acceleration along the screen's z axis. Below the threshold the scan button is
     * disabled, the ripple stops and the toast shows once. Back above it, everything is restored,
     * and the toast is cancelled if it was showing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float z = event.values[2];
        if (z < Z_ACCELERATION_THRESHOLD) {
            mReceiptScanButton.setEnabled(false);
            if (!mToastVisible) {
                mKeepDeviceFlatToast.show();
                mToastVisible = true;
            }
            stopCameraRippleAnimation();

        } else {
            mReceiptScanButton.setEnabled(true);
            if (mToastVisible) {
                mKeepDeviceFlatToast.cancel();
                mToastVisible = false;
            }
            startCameraRippleAnimation();
        }
    }

    /**
     * Returns the first back-facing camera id, or -1 when there is none.
     */
    @SuppressWarnings("deprecation")
    public int getBackCameraId() {
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * A maximum of zero focus areas means setFocusArea does nothing.
     */
    public boolean isFocusAreaSupported(Camera.Parameters parameters) {
        return (parameters.getMaxNumFocusAreas() > 0);
    }

    /**
     * Turns the display rotation into the back camera's preview rotation with (sensor - display +
     * 360) % 360. Sensor 90 at ROTATION_0 gives 90, and at ROTATION_270 gives (90 - 270 + 360) %
     * 360 = 180. The +360 keeps the result non-negative, and any unmatched rotation counts as 0.
     */
    @SuppressWarnings("deprecation")
    public int setDisplayOrientation(Activity activity, Camera camera) {
        CameraInfo info =
                new CameraInfo();
        Camera.getCameraInfo(getBackCameraId(), info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Accuracy changes do not affect the flatness check.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
