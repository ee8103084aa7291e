/*
 * Runs the launcher activity under Robolectric with native graphics. All of the fake device setup
 * comes before the first activity is built: camera 0, a granted camera permission, the camera
 * feature, mounted storage and camcorder profiles. The test follows at most one redirect to the
 * tutorial and lets the main looper run. It then drives the preview's fake surface holder by hand,
 * and the rendered decor view is both saved and walked by printTexts.
 */
package com.dalsatro.remotecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsatro.remotecamera.camera.CameraActivityBase;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as the device would: a back camera, the launcher intent, the first-run tutorial
 * passed with its "open camera" button, and the preview surface's callbacks. It saves the screen
 * to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // Registers camera id 0 with a default CameraInfo; the profiles below are added for the same
    // id.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Both quality levels get the same profile on camera 0, so a lookup of either one finds a
    // match.
    for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH}) {
      ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
          30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000, 30,
          1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // setup() takes the activity through create, start and resume; the launcher activity may start
    // another activity instead of staying on screen.
    Activity first = Robolectric.buildActivity(CameraActivityBase.class, launcher).setup().get();
    // Null when the first activity started nothing; the first activity then stays the screen that
    // gets captured.
    Intent next = shadowOf(first).getNextStartedActivity();
    Activity screen = first;
    // Only a redirect to the tutorial is followed; any other started activity is ignored.
    if (next != null && TutorialActivity.class.getName().equals(next.getComponent().getClassName())) {
      Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
      // The click makes the tutorial start the camera activity, whose intent is read from the
      // tutorial's shadow and built the same way.
      tutorial.findViewById(R.id.open_camera).performClick();
      Intent camera = shadowOf(tutorial).getNextStartedActivity();
      screen = Robolectric.buildActivity(CameraActivityBase.class, camera).setup().get();
    }
    SurfaceView preview = screen.findViewById(R.id.camera_preview);
    // The fake holder never fires surface callbacks by itself; the test calls them below.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
    // Up to 50 rounds of 20 ms, about one second, each running the pending main-looper tasks; the
    // loop stops early once the screen is finishing.
    for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    // Reports a 1080 by 1920 surface with format 0 to the same callbacks.
    holder.emitSurfaceChanged(0, 1080, 1920);
    // Runs the work those callbacks posted, so it is done before drawing.
    ShadowLooper.idleMainLooper();

    View root = screen.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; a width or height of zero makes
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target directory must already exist
    // for the stream to open.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(screen.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight()
        + " -> target/start.png");
    printTexts(root);
  }

  /**
   * Depth-first walk: a view that is not VISIBLE is skipped with all of its children. Only
   * TextViews with non-empty text are printed, and buttons count because they extend TextView.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
