/*
 * Runs LauncherActivity under Robolectric, one test per job, on the phone the class comment
 * describes. The jobs are branding and device info, the storage banner, folder validation and DLC
 * badges, the logo, saved options, config writing and start, engine errors, the FPS pill, the
 * splash and game surfaces, physical and touch pads, shutdown, and parsing of validation results.
 * LauncherRun opens the activity, picks folders and presses Start. ShadowNativeEngineBridge
 * records what reaches native code, and tests set its uiContext to steer the overlay. open()
 * replaces both the controller and the activity, so they always belong to the current run.
 */
package org.calrivex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test a job of the launcher, on a 411 x 914 dp xxhdpi phone: the panel is 2742 x 1233. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-port-xxhdpi")
public class LauncherJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void resetEngine() {
        // Without a reset, values recorded in an earlier test, such as shutdownCount or
        // lastXInput, would carry into the next one.
        ShadowNativeEngineBridge.reset();
    }

    @Test
    public void launcherOpensWithBrandingDeviceInfoAndViewport() {
        open();
        assertEquals("v1.0", text(R.id.chipVersion));
        // The year is read when the test runs, so the expected line follows the clock.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " CalriVex", text(R.id.txtCopyright));
        assertTrue(text(R.id.txtDeviceInfo), text(R.id.txtDeviceInfo).contains("Panel    2742 × 1233"));
        // On this panel, preset 0 renders the same 720 lines as in ConfigGeneratorTest: 1600 ×
        // 720.
        assertEquals("Render: 1600 × 720 → Panel: 2742 × 1233", text(R.id.txtViewportInfo));
        assertTrue(activity.findViewById(R.id.btnSelectGameDir).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        // The engine is given the app's native library folder as soon as the launcher opens,
        // before any game is started.
        assertEquals(activity.getApplicationInfo().nativeLibraryDir, ShadowNativeEngineBridge.runtimePath);
    }

    @Test
    public void storageBannerShowsUntilAllFilesAccessIsGranted() {
        // Access is denied before the activity opens and granted afterwards; pause and resume are
        // enough for the banner to go away.
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storageBanner).getVisibility());
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.storageBanner).getVisibility());
    }

    @Test
    public void pickedFolderIsValidatedWithBadgesAndSaved() throws Exception {
        open();
        // An empty executable plus two DLC folders whose names differ from the badge names in case
        // and form; they light the first (Vergil) and third (Dante) badges.
        File game = gameFolder(new byte[0], "Vergil_Downfall", "dante-costume");
        LauncherRun.pickFolder(activity, game);
        assertEquals(game.getPath() + "\nGame folder OK (2 DLC found)", text(R.id.txtGameDirStatus));
        assertEquals(activity.getColor(R.color.status_ok), textView(R.id.txtGameDirStatus).getCurrentTextColor());
        int[] badges = {R.id.badgeDlcVergil, R.id.badgeDlcBloody, R.id.badgeDlcDante, R.id.badgeDlcBone,
                R.id.badgeDlcSamurai, R.id.badgeDlcGold};
        for (int i = 0; i < badges.length; i++) {
            int want = i == 0 || i == 2 ? R.color.status_ok : R.color.text_secondary;
            assertEquals("badge " + i, activity.getColor(want), textView(badges[i]).getCurrentTextColor());
        }
        assertEquals(game.getPath(), prefs().getString("game_dir", null));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());

        activity.findViewById(R.id.btnSelectGameDir).performClick();
        // Answers the folder picker with a content tree URI that does not resolve to a file path:
        // the status turns red, the badges reset and Start is disabled again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/tree/x")));
        assertEquals(activity.getString(R.string.err_tree_path_resolve), text(R.id.txtGameDirStatus));
        assertEquals(activity.getColor(R.color.status_err), textView(R.id.txtGameDirStatus).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.text_secondary), textView(R.id.badgeDlcVergil).getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void gameLogoIsReadFromTheExecutable() throws Exception {
        open();
        LauncherRun.pickFolder(activity, gameFolder(GameLogoExtractorTest.pe(GameLogoExtractorTest.RT_ICON, 0x10b,
                GameLogoExtractorTest.png(64))));
        ImageView logo = activity.findViewById(R.id.imgGameLogo);
        // The logo appears only after some looper time, so the test runs the looper until a
        // BitmapDrawable shows up, for at most 3 s.
        LauncherRun.runUntil(activity, () -> logo.getDrawable() instanceof BitmapDrawable, 3000);
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertTrue(((ImageView) activity.findViewById(R.id.imgLogoWatermark)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void optionsAreSavedAndRestoredAndViewportFollowsPreset() throws Exception {
        open();
        ((Spinner) activity.findViewById(R.id.spnGraphicsPreset)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spnFpsCap)).setSelection(1);
        ((CheckBox) activity.findViewById(R.id.chkSkipMovies)).setChecked(false);
        // The condition is never true, so this simply runs the looper for 100 ms, letting the
        // selection changes take effect.
        LauncherRun.runUntil(activity, () -> false, 100);
        // Preset 2 renders 1080 lines on this panel, giving 2402 × 1080.
        assertEquals("Render: 2402 × 1080 → Panel: 2742 × 1233", text(R.id.txtViewportInfo));
        LauncherRun.pickFolder(activity, gameFolder(new byte[0]));
        controller.pause().stop().destroy();

        open();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spnGraphicsPreset)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spnFpsCap)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkSkipMovies)).isChecked());
        // The stance toggle was never touched, so this checks that it is on by default.
        assertTrue(((CheckBox) activity.findViewById(R.id.chkToggleStances)).isChecked());
        assertEquals("Render: 2402 × 1080 → Panel: 2742 × 1233", text(R.id.txtViewportInfo));
    }

    @Test
    public void startWritesConfigsAndReachesGameplay() throws Exception {
        open();
        startGame(gameFolder(new byte[0]));
        String ini = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "UserData/Config/DevilEngine.ini").toPath()), StandardCharsets.UTF_8);
        // Default options give preset 0 at 1600 × 720, and a smoothing upper bound of 60.
        assertTrue(ini.contains("\nResX=1600\nResY=720\n"));
        assertTrue(ini.contains("\nMaxSmoothedFrameRate=60\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.launcherContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.touchGamepadOverlay).getVisibility());
        // The running status shows the render size, not the panel size.
        assertEquals("Running at 1600 × 720", text(R.id.txtEngineStatus));
    }

    @Test
    public void engineErrorReturnsToTheLauncherWithItsReason() throws Exception {
        open();
        File game = gameFolder(new byte[0]);
        LauncherRun.pickFolder(activity, game);
        // The executable is deleted after validation passed, so only the engine start can notice
        // that it is missing.
        assertTrue(new File(game, "Binaries/Win32/DMC-DevilMayCry.exe").delete());
        LauncherRun.pressStart(controller);
        assertEquals("Game executable missing", text(R.id.txtEngineStatus));
        assertEquals(activity.getColor(R.color.status_err), textView(R.id.txtEngineStatus).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcherContainer).getVisibility());
        // Going back to the launcher after an error also asks for portrait orientation again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void fpsPillShowsTheRateOfPresentedFrames() throws Exception {
        open();
        ((Spinner) activity.findViewById(R.id.spnFpsCap)).setSelection(1);
        startGame(gameFolder(new byte[0]));
        LauncherRun.runUntil(activity, () -> text(R.id.txtFpsCounter).contains("FPS"), 3000);
        // FPS cap index 1 is 30, and the pill shows 1000 / 30 = 33.3 ms per frame.
        assertEquals("30 FPS · 33.3 ms", text(R.id.txtFpsCounter));
        assertEquals(0xFFFACC15, textView(R.id.txtFpsCounter).getCurrentTextColor());
    }

    @Test
    public void gameSurfaceGetsThePresetRenderSize() {
        // The preset is saved before the activity opens, so the game surface gets preset 1's size
        // on this panel, 2000 × 900.
        prefs().edit().putInt("graphics_preset", 1).commit();
        open();
        assertEquals(2000, ShadowNativeEngineBridge.surfaceWidth);
        assertEquals(900, ShadowNativeEngineBridge.surfaceHeight);
    }

    @Test
    public void splashSurfaceShowsAndHidesOnTheEngineCallback() throws Exception {
        open();
        ((CheckBox) activity.findViewById(R.id.chkSkipMovies)).setChecked(false);
        // Movies are not skipped, so after Start the engine shows the splash surface before hiding
        // it.
        LauncherRun.pickFolder(activity, gameFolder(new byte[0]));
        activity.findViewById(R.id.btnStart).performClick();
        LauncherRun.rotateToRequested(controller);
        View splash = activity.findViewById(R.id.splashSurfaceView);
        LauncherRun.runUntil(activity, splash::isShown, 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.launcherContainer).getVisibility());
        // The size passed with the created surface is the view's laid-out size.
        assertEquals(splash.getWidth(), ShadowNativeEngineBridge.splashWidth);
        assertEquals(splash.getHeight(), ShadowNativeEngineBridge.splashHeight);
        LauncherRun.runUntil(activity, () -> !splash.isShown(), 5000);
        // Once the splash is hidden, the recorded width is 0 because its surface was destroyed.
        assertEquals("destroyed", 0, ShadowNativeEngineBridge.splashWidth);
    }

    @Test
    public void physicalGamepadReachesTheEngineAndTheLabel() {
        open();
        assertEquals(activity.getString(R.string.gamepad_touch), text(R.id.txtGamepadStatus));
        GamepadInputMapperTest.addDevice(5, "Gamepad", android.view.InputDevice.SOURCE_GAMEPAD, true);
        assertTrue(activity.dispatchKeyEvent(
                GamepadInputMapperTest.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));
        assertTrue(activity.dispatchGenericMotionEvent(GamepadInputMapperTest.motion(5, MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, -1f, MotionEvent.AXIS_RTRIGGER, 1f)));
        // The START bit, a right trigger of 255 and a left stick X of −32767, with the last value
        // 1.
        assertArrayEquals(new int[] {GamepadInputMapper.XINPUT_START, 0, 255, -32767, 0, 0, 0, 1},
                ShadowNativeEngineBridge.lastXInput);
        // The status label changes only after queued main-thread work runs, while the pad state
        // above had arrived already.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.gamepad_physical), text(R.id.txtGamepadStatus));
    }

    @Test
    public void overlayTouchesBecomePadStateAndFollowTheUiContext() throws Exception {
        open();
        startGame(gameFolder(new byte[0]));
        TouchGamepadOverlayView overlay = activity.findViewById(R.id.touchGamepadOverlay);
        // The overlay's layout unit is a tenth of its shorter side.
        float unit = Math.min(overlay.getWidth(), overlay.getHeight()) / 10f;
        LauncherRun.runUntil(activity, () -> false, 300);
        assertEquals("the engine is at its front end", TouchGamepadOverlayView.MODE_MENU, overlay.getMode());
        ShadowNativeEngineBridge.uiContext = NativeEngineBridge.UICTX_MAP_GAMEPLAY;
        // The overlay follows uiContext only after some delay, so the test waits up to 1 s for
        // combat mode.
        LauncherRun.runUntil(activity, () -> overlay.getMode() == TouchGamepadOverlayView.MODE_COMBAT, 1000);
        assertEquals(TouchGamepadOverlayView.MODE_COMBAT, overlay.getMode());
        // Close to the left stick's centre in the combat layout; touching three units above it
        // gives a full upward Y of 32767, no buttons, and a last value of 0.
        float stickX = unit * 2.1f;
        float stickY = overlay.getHeight() - unit * 2.12f;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stickX, stickY - unit * 3, 0));
        assertArrayEquals(new int[] {0, 0, 0, 0, 32767, 0, 0, 0}, ShadowNativeEngineBridge.lastXInput);
    }

    @Test
    public void closingTheLauncherShutsTheEngineDown() {
        open();
        controller.pause().stop().destroy();
        // Destroying the activity shuts the engine down exactly once.
        assertEquals(1, ShadowNativeEngineBridge.shutdownCount);
    }

    @Test
    public void validationResultParsing() throws Exception {
        open();
        // The parser is private, so reflection reaches it; renaming it or changing its parameters
        // breaks this test.
        Method apply = LauncherActivity.class.getDeclaredMethod("applyValidationResult", String.class, String.class);
        apply.setAccessible(true);
        // The result is split on pipes into status, DLC mask, message and detail; "x" is not a
        // number, so the mask is 0, and on OK the path is shown above the message.
        apply.invoke(activity, "/g", "OK|x|Fine");
        assertEquals("non-numeric mask is 0", "/g\nFine", text(R.id.txtGameDirStatus));
        assertEquals(activity.getColor(R.color.text_secondary), textView(R.id.badgeDlcVergil).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());

        // On ERR the path is left out, everything after the message is joined back with pipes
        // inside parentheses, and mask 1 lights no badge.
        apply.invoke(activity, "/g", "ERR|1|Bad folder|no exe|really");
        assertEquals("Bad folder (no exe|really)", text(R.id.txtGameDirStatus));
        assertEquals(activity.getColor(R.color.status_err), textView(R.id.txtGameDirStatus).getCurrentTextColor());
        assertEquals("no badge when invalid", activity.getColor(R.color.text_secondary),
                textView(R.id.badgeDlcVergil).getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());

        // Fewer than three parts, like null, gives the generic failure text and keeps Start
        // disabled.
        apply.invoke(activity, "/g", "OK|1");
        assertEquals("fewer parts", "Validation failed", text(R.id.txtGameDirStatus));
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        apply.invoke(activity, "/g", null);
        assertEquals("Validation failed", text(R.id.txtGameDirStatus));
    }

    private void open() {
        controller = LauncherRun.startLauncher();
        activity = controller.get();
    }

    private void startGame(File folder) throws Exception {
        LauncherRun.pickFolder(activity, folder);
        LauncherRun.pressStart(controller);
        // If the game did not start, the assertion message is the engine status, which tells why.
        assertTrue(text(R.id.txtEngineStatus), activity.findViewById(R.id.txtFpsCounter).isShown());
    }

    private File gameFolder(byte[] exe, String... dlc) throws Exception {
        return gameFolder(tmp, exe, dlc);
    }

    /** A game folder with the executable holding the given bytes and the named DLC entries. */
    static File gameFolder(TemporaryFolder tmp, byte[] exe, String... dlc) throws Exception {
        // Writes the executable under Binaries/Win32 and each DLC name as an empty folder under
        // DLC.
        File game = tmp.newFolder();
        File bin = new File(game, "Binaries/Win32");
        assertTrue(bin.mkdirs());
        Files.write(new File(bin, "DMC-DevilMayCry.exe").toPath(), exe);
        for (String name : dlc) {
            assertTrue(new File(game, "DLC/" + name).mkdirs());
        }
        return game;
    }

    private static void setAllFilesAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private SharedPreferences prefs() {
        // The preferences the launcher's options are checked against;
        // gameSurfaceGetsThePresetRenderSize seeds the preset here before opening.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dmc_recomp_launcher", 0);
    }

    private TextView textView(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return textView(id).getText().toString();
    }
}
