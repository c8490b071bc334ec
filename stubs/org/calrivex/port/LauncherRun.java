/*
 * START COMMAND (host stand-in): Robolectric plays the Android host. It creates the real
 * LauncherActivity from the app's manifest and resources with the engine stand-in, answers the
 * folder picker with -Dgame=<folder> as a file: URI, presses Start with -Dpress=start, prints the
 * texts on screen and writes a PNG of the screen to -Dshot=<png>. Robolectric's surface holders
 * never fire on their own, so syncSurfaces does the host's part for the app's SurfaceViews.
 */
package org.calrivex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-port-xxhdpi")
public class LauncherRun {
    private static final Map<SurfaceView, int[]> shownSurfaces = new WeakHashMap<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherRun.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<LauncherActivity> controller = startLauncher();
        LauncherActivity activity = controller.get();
        String game = System.getProperty("game", "");
        if (!game.isEmpty()) {
            pickFolder(activity, new File(game));
        }
        if ("start".equals(System.getProperty("press", ""))) {
            pressStart(controller);
            View fps = activity.findViewById(R.id.txtFpsCounter);
            if (fps.isShown()) {
                runUntil(activity, () -> false, 1200);
            }
            rotateToRequested(controller);
        }
        printVisibleTexts(activity, activity.getWindow().getDecorView());
        writeScreenshot(activity, new File(System.getProperty("shot", "target/launcher.png")));
    }

    /** Starts the launcher as a device would, with its shared storage volume in place. */
    static ActivityController<LauncherActivity> startLauncher() {
        ShadowEnvironment.addExternalDir("emulated-0");
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        syncSurfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    /**
     * Presses Select, answers the picker with the folder as a file: URI and waits for the
     * validation.
     */
    static void pickFolder(Activity activity, File folder) throws Exception {
        activity.findViewById(R.id.btnSelectGameDir).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder)));
        TextView status = activity.findViewById(R.id.txtGameDirStatus);
        String validating = activity.getString(R.string.status_validating_dir);
        runUntil(activity, () -> !validating.contentEquals(status.getText()), 5000);
    }

    /**
     * Presses Start, turns the screen to landscape as asked and waits for gameplay (the FPS pill)
     * or an error (Select enabled again).
     */
    static void pressStart(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        activity.findViewById(R.id.btnStart).performClick();
        rotateToRequested(controller);
        View fps = activity.findViewById(R.id.txtFpsCounter);
        View select = activity.findViewById(R.id.btnSelectGameDir);
        runUntil(activity, () -> fps.isShown() || select.isEnabled(), 10000);
    }

    /** Turns the screen to the orientation the activity asked for, as a device would. */
    static void rotateToRequested(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        boolean wantLand = activity.getRequestedOrientation()
                != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        boolean isLand = activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (wantLand != isLand) {
            RuntimeEnvironment.setQualifiers(wantLand ? "+land" : "+port");
            controller.configurationChange(RuntimeEnvironment.getApplication()
                    .getResources().getConfiguration());
        }
        syncSurfaces(activity.getWindow().getDecorView());
    }

    /**
     * Lets the app's looper, its worker threads and the engine stand-in run, with the host's
     * surface callbacks, until the condition holds or the time (ms) is up.
     */
    static void runUntil(Activity activity, BooleanSupplier done, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            syncSurfaces(activity.getWindow().getDecorView());
        }
    }

    /**
     * The host's part for each SurfaceView: surfaceCreated when it is shown with a size,
     * surfaceChanged with the view's size when that size changes, unless the app fixed the
     * buffer size (the game surface), surfaceDestroyed when it is hidden.
     */
    static void syncSurfaces(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                syncSurfaces(group.getChildAt(i));
            }
        }
        if (!(view instanceof SurfaceView)) {
            return;
        }
        SurfaceView surfaceView = (SurfaceView) view;
        SurfaceHolder holder = surfaceView.getHolder();
        boolean fixedSize = view.getId() == R.id.vulkanSurfaceView;
        int[] size = {view.getWidth(), view.getHeight()};
        int[] last = shownSurfaces.get(surfaceView);
        boolean shown = view.isShown() && size[0] > 0 && size[1] > 0;
        for (SurfaceHolder.Callback cb : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            if (shown && last == null) {
                cb.surfaceCreated(holder);
            }
            if (shown && !fixedSize && (last == null || last[0] != size[0] || last[1] != size[1])) {
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, size[0], size[1]);
            }
            if (!shown && last != null) {
                cb.surfaceDestroyed(holder);
            }
        }
        if (shown) {
            shownSurfaces.put(surfaceView, size);
        } else {
            shownSurfaces.remove(surfaceView);
        }
    }

    private static void printVisibleTexts(Activity activity, View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printVisibleTexts(activity, group.getChildAt(i));
            }
        }
        String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId())
                : view.getClass().getSimpleName();
        if (view instanceof Spinner) {
            System.out.println(name + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            String state = "";
            if (view instanceof Button) {
                state = view.isEnabled() ? " [enabled]" : " [disabled]";
            } else if (name.startsWith("badgeDlc")) {
                state = text.getCurrentTextColor() == activity.getColor(R.color.status_ok)
                        ? " [lit]" : " [off]";
            }
            System.out.println(name + ": " + text.getText().toString().replace("\n", " / ") + state);
        }
    }

    private static void writeScreenshot(Activity activity, File png) throws Exception {
        // A long screenshot, as a phone takes one: the screen laid out as tall as its content.
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(root.getHeight(), root.getMeasuredHeight());
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
