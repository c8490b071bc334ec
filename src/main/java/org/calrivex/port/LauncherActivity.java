/*
 * Runs a portrait launcher where the user picks a game folder, has it checked by native code,
 * chooses graphics, frame-cap and control options, and then starts the native engine on a Vulkan
 * surface in landscape. Folder validation and logo loading run on one background executor. Their
 * results come back to the UI thread and set gameDirValid and selectedGameDir, which gate the
 * Start button. Start saves settings, requests landscape, polls until the layout really is
 * landscape, writes configs and calls nativeStartEngine. From then on, engine callbacks, gamepad
 * changes and surface callbacks drive the views, the FPS pill and the native surface size through
 * the shared flags launchBusy and gameplayActive.
 */
package org.calrivex.port;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Vulkan launcher: game folder, graphics, controller, loading feedback.
 */
public class LauncherActivity extends Activity implements SurfaceHolder.Callback,
        NativeEngineBridge.EngineCallbacks, GamepadInputMapper.OnPhysicalStateListener {

    /**
     * Name of the private SharedPreferences file. The keys below are written by savePreferences
     * and read back by restoreSavedPreferences.
     */
    private static final String PREFS_NAME = "dmc_recomp_launcher";
    private static final String KEY_GAME_DIR = "game_dir";
    private static final String KEY_PRESET = "graphics_preset";
    private static final String KEY_FPS_IDX = "fps_idx";
    private static final String KEY_SKIP_MOVIE = "skip_movies";
    private static final String KEY_TOGGLE_ST = "toggle_stances";

    /**
     * These request codes tell results apart. onActivityResult acts on REQ_PICK_GAME_DIR only; any
     * other result, like any permission result, just refreshes the storage banner.
     */
    private static final int REQ_PICK_GAME_DIR = 2001;
    private static final int REQ_STORAGE_PERM = 2002;
    private static final int REQ_MANAGE_ALL_FILES = 2003;

    /** Spinner index → frame cap (0 = uncapped). */
    private static final int[] FPS_CAP_VALUES = {60, 30, 0};

    /**
     * The engine draws into this view. Its holder reports to this activity, which forwards surface
     * creation, size changes and destruction to native code.
     */
    private SurfaceView vulkanSurfaceView;
    private SplashSurfaceView splashSurfaceView;
    private View launcherContainer;
    /**
     * Touch controls, made visible during gameplay only while no physical gamepad is reported as
     * connected.
     */
    private TouchGamepadOverlayView touchGamepadOverlay;

    private View storageBanner;
    private Button btnGrantStorage;
    private Button btnSelectGameDir;
    private Button btnStart;
    private ProgressBar launchProgress;
    private TextView txtGameDirStatus;
    private TextView txtEngineStatus;
    private TextView txtViewportInfo;
    private Spinner spnGraphicsPreset;
    private Spinner spnFpsCap;
    private CheckBox chkSkipMovies;
    private CheckBox chkToggleStances;
    private ImageView imgGameLogo;
    private ImageView imgLogoWatermark;
    private TextView txtDeviceInfo;
    private TextView txtGamepadStatus;
    /**
     * Six badges indexed by bit position: badge i is drawn as present when bit i of the validation
     * mask is set.
     */
    private TextView[] dlcBadges;
    /**
     * FPS pill, refreshed by fpsPollRunnable about every 500 ms while gameplay is active.
     */
    private TextView txtFpsCounter;

    /**
     * Passed to nativeStartEngine and set to call back into this activity. Each callback handler
     * below reposts its work with runOnUiThread before touching views.
     */
    private final NativeEngineBridge engineBridge = new NativeEngineBridge();
    private final GamepadInputMapper gamepadMapper = new GamepadInputMapper();
    /**
     * A single thread, so folder validations and logo loads run one at a time in the order they
     * were submitted. It is shut down in onDestroy.
     */
    private final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler shared by FPS polling and by the landscape-wait poller. removeCallbacks
     * on it is how both are cancelled.
     */
    private final android.os.Handler uiHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * launchBusy is true from the Start press until the engine reports stage 100 or more, a
     * negative stage, or an error. While true, refreshStartButtonState disables the controls.
     */
    private boolean launchBusy;
    /**
     * Cleared together with selectedGameDir whenever validation starts. It becomes true only
     * through a successful validation result.
     */
    private boolean gameDirValid;
    /**
     * Set when the engine reaches stage 100 or more. It keeps FPS polling alive and allows
     * touch-overlay and pill changes when a gamepad connects or disconnects.
     */
    private boolean gameplayActive;
    private String selectedGameDir;

    /**
     * Previous sample of wall time and native present count. Each tick's rate comes from the
     * difference to the sample before it.
     */
    private long lastFpsSampleMs = 0L;
    private long lastFpsPresents = 0L;
    /**
     * Prevents two polling chains from being scheduled at once. The runnable stops rescheduling
     * itself as soon as this is false.
     */
    private boolean fpsPolling = false;
    /**
     * Computes frames per second as presents counted over elapsed milliseconds between two ticks,
     * then shows the rate and the frame time in the pill.
     */
    private final Runnable fpsPollRunnable = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the chain when polling was stopped or gameplay has
            // ended.
            if (!fpsPolling || !gameplayActive) {
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            long nowP  = NativeEngineBridge.nativeGetPresentCount();
            // The very first sample, with lastFpsSampleMs still 0, only records a baseline.
            // Requiring nowMs greater than the last sample avoids dividing by zero.
            if (lastFpsSampleMs > 0L && nowMs > lastFpsSampleMs) {
                long dtMs = nowMs - lastFpsSampleMs;
                // A present count that goes backwards is clamped to 0 frames instead of giving a
                // negative rate.
                long df   = Math.max(0L, nowP - lastFpsPresents);
                // Example: 29 presents over 500 ms gives 58.0 fps, shown as "58 FPS · 17.2 ms",
                // since 1000 / 58 is about 17.24.
                double fps = df * 1000.0 / dtMs;
                int fpsInt = (int) Math.round(fps);
                String text;
                // Below 0.5 fps the frame time would be huge, or infinite at 0 fps, so only the
                // plain text is shown.
                if (fps >= 0.5) {
                    double ft = 1000.0 / fps;
                    text = String.format(java.util.Locale.US, "%d FPS · %.1f ms", fpsInt, ft);
                } else {
                    text = "0 FPS";
                }
                txtFpsCounter.setText(text);
                /* Color by perf vs 60fps target */
                if (fps >= 50.0) {
                    // Rates of 50 and above, from 30 up to 50, and below 30 each get their own
                    // color. For example, 45 fps takes the middle one.
                    txtFpsCounter.setTextColor(android.graphics.Color.parseColor("#4ADE80"));
                } else if (fps >= 30.0) {
                    txtFpsCounter.setTextColor(android.graphics.Color.parseColor("#FACC15"));
                } else {
                    txtFpsCounter.setTextColor(android.graphics.Color.parseColor("#F87171"));
                }
            }
            // The baseline moves on every tick, including the first, so each reading covers only
            // the last interval.
            lastFpsSampleMs = nowMs;
            lastFpsPresents = nowP;
            // Keeps the chain going about every 500 ms until the guard at the top fails or
            // stopFpsOverlay removes it.
            uiHandler.postDelayed(this, 500L);
        }
    };
    /**
     * The poller created by runWhenLandscape. It is compared by identity, so a poller that was
     * replaced or cancelled stops on its next run.
     */
    private Runnable pendingLandscapeLaunch;

    /** Physical panel size in landscape orientation (long edge x short edge). */
    private int panelWidth = 1280;
    private int panelHeight = 720;
    /**
     * Size of the buffer reported to native code. surfaceCreated sets it to the preset render
     * size, and surfaceChanged overwrites it with the reported size, always stored as long edge by
     * short edge.
     */
    private int surfaceWidth = 1280;
    private int surfaceHeight = 720;
    /**
     * True between surfaceCreated and surfaceDestroyed. applyPresetSurfaceSize only resizes the
     * holder while it is true.
     */
    private boolean surfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Portrait-first launcher. Immersive fullscreen applies immediately. */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Gives native code the app's native library directory. This is the first native call this
        // activity makes.
        NativeEngineBridge.nativeSetRuntimePaths(
                getApplicationInfo().nativeLibraryDir);

        setContentView(R.layout.activity_launcher);
        applyImmersiveFullscreen();

        engineBridge.setCallbacks(this);
        gamepadMapper.setListener(this);

        // initViews must run first because every later step reads the view fields.
        // initLandscapeMetrics comes before initBrandingAndDeviceInfo so the Panel line shows the
        // measured size rather than the 1280 × 720 default.
        initViews();
        initLandscapeMetrics();
        initBrandingAndDeviceInfo();
        restoreSavedPreferences();
        updateStoragePermissionBanner();
        gamepadMapper.detectConnectedGamepads();
        updateGamepadStatusLabel();
        // Start stays disabled here, because any saved folder is still being validated in the
        // background.
        refreshStartButtonState();
    }

    @Override
    protected void onResume() {
        // Storage access may have been granted in Settings meanwhile, and gamepads may have
        // changed, so both are checked again. FPS polling resumes if gameplay is active, because
        // onPause stopped it.
        super.onResume();
        applyImmersiveFullscreen();
        updateStoragePermissionBanner();
        gamepadMapper.detectConnectedGamepads();
        updateGamepadStatusLabel();
        if (gameplayActive) {
            startFpsOverlay();
        }
    }

    @Override
    protected void onPause() {
        // Stops polling but leaves the pill visible, so onResume only needs to restart the
        // updates.
        stopFpsOverlay(false);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveFullscreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and hides the FPS pill, shuts the native engine down, and stops the executor.
        // Queued validation or logo tasks are then not run.
        stopFpsOverlay(true);
        NativeEngineBridge.nativeShutdown();
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The gamepad mapper sees every key event first. Only events it does not consume continue
        // through normal dispatch.
        if (gamepadMapper.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Same order for joystick and other generic motion: the mapper first, then normal
        // dispatch.
        if (gamepadMapper.onGenericMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Called on create, on resume and whenever focus returns, so the bars are hidden again after
     * the system shows them, for example after a swipe.
     */
    private void applyImmersiveFullscreen() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        /* Support landscape gameplay in cutout display modes. */
        WindowManager.LayoutParams lp = window.getAttributes();
        // Short-edges cutout mode lets content extend into a display cutout on the short edges,
        // which are the sides in landscape gameplay.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        // API 30 and later use the insets controller, with bars reappearing briefly on swipe.
        // Older versions fall back to the deprecated sticky-immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void initViews() {
        vulkanSurfaceView = findViewById(R.id.vulkanSurfaceView);
        splashSurfaceView = findViewById(R.id.splashSurfaceView);
        launcherContainer = findViewById(R.id.launcherContainer);
        touchGamepadOverlay = findViewById(R.id.touchGamepadOverlay);
        txtFpsCounter = findViewById(R.id.txtFpsCounter);
        storageBanner = findViewById(R.id.storageBanner);
        btnGrantStorage = findViewById(R.id.btnGrantStorage);
        btnSelectGameDir = findViewById(R.id.btnSelectGameDir);
        btnStart = findViewById(R.id.btnStart);
        launchProgress = findViewById(R.id.launchProgress);
        txtGameDirStatus = findViewById(R.id.txtGameDirStatus);
        txtEngineStatus = findViewById(R.id.txtEngineStatus);
        txtViewportInfo = findViewById(R.id.txtViewportInfo);
        spnGraphicsPreset = findViewById(R.id.spnGraphicsPreset);
        spnFpsCap = findViewById(R.id.spnFpsCap);
        chkSkipMovies = findViewById(R.id.chkSkipMovies);
        chkToggleStances = findViewById(R.id.chkToggleStances);
        imgGameLogo = findViewById(R.id.imgGameLogo);
        imgLogoWatermark = findViewById(R.id.imgLogoWatermark);
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo);
        txtGamepadStatus = findViewById(R.id.txtGamepadStatus);
        // The array order is the bit order used by updateDlcBadges, so bit 0 drives the first
        // badge.
        dlcBadges = new TextView[] {
                findViewById(R.id.badgeDlcVergil),
                findViewById(R.id.badgeDlcBloody),
                findViewById(R.id.badgeDlcDante),
                findViewById(R.id.badgeDlcBone),
                findViewById(R.id.badgeDlcSamurai),
                findViewById(R.id.badgeDlcGold),
        };

        // The position of each entry is the preset index that is saved, passed to ConfigGenerator
        // and sent to the engine.
        ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {
                        "Performance (720p • Low RAM)",
                        "Balanced (900p • APEX Cloth)",
                        "High (1080p • High Shadows)",
                });
        spnGraphicsPreset.setAdapter(presetAdapter);
        spnGraphicsPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Preset changes during a launch or gameplay are ignored, so the running surface
                // is not resized under the engine.
                if (!launchBusy && !gameplayActive) {
                    applyPresetSurfaceSize(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Entry order must match FPS_CAP_VALUES: index 0 is 60, index 1 is 30, and index 2 is
        // uncapped (0).
        ArrayAdapter<String> fpsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "60 FPS (Recommended)", "30 FPS (Battery)", "Uncapped" });
        spnFpsCap.setAdapter(fpsAdapter);

        // Registers this activity for surface lifecycle callbacks, which feed the native surface
        // calls at the end of this class.
        vulkanSurfaceView.getHolder().addCallback(this);

        btnGrantStorage.setOnClickListener(v -> requestStorageAccess());
        btnSelectGameDir.setOnClickListener(v -> openGameDirPicker());
        btnStart.setOnClickListener(v -> startEngineLaunch());
    }

    /**
     * The real metrics are read and the long edge is taken as width, so a portrait 1080×2400
     * screen gives a 2400×1080 panel even though the launcher is in portrait. Each side is at
     * least 2.
     */
    private void initLandscapeMetrics() {
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        int h = Math.min(dm.widthPixels, dm.heightPixels);
        if (h < 1) {
            h = 1;
        }
        /* Keep landscape long-edge x short-edge split. */
        panelWidth = Math.max(w, 2);
        panelHeight = Math.max(h, 2);
        surfaceWidth = panelWidth;
        surfaceHeight = panelHeight;
        updateViewportLabel();
    }

    private void initBrandingAndDeviceInfo() {
        // Stays "?" if the package lookup fails.
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }

        TextView chipVersion = findViewById(R.id.chipVersion);
        chipVersion.setText(getString(R.string.chip_version_fmt, version));

        TextView txtCopyright = findViewById(R.id.txtCopyright);
        txtCopyright.setText(getString(R.string.copyright_fmt,
                java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        // Total memory in GiB. For example, 8,589,934,592 bytes shows as 8.0 GB. If no
        // ActivityManager is available, totalMem stays 0 and 0.0 GB is shown.
        double ramGb = mi.totalMem / (1024.0 * 1024.0 * 1024.0);

        String soc;
        // API 31 and later expose the SoC maker and model; older versions show the hardware name
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            soc = Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        } else {
            soc = Build.HARDWARE;
        }
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?";
        txtDeviceInfo.setText(String.format(java.util.Locale.US,
                "Model    %s %s\n"
                        + "Android  %s (API %d)\n"
                        + "SoC      %s\n"
                        + "RAM      %.1f GB\n"
                        + "ABI      %s\n"
                        + "Panel    %d × %d",
                Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                soc,
                ramGb,
                abi,
                panelWidth, panelHeight));
    }

    /**
     * Shows whether the physical-gamepad or touch-controls text applies, with a matching color. It
     * returns early if the view is missing.
     */
    private void updateGamepadStatusLabel() {
        if (txtGamepadStatus == null) {
            return;
        }
        boolean physical = gamepadMapper.isPhysicalConnected();
        txtGamepadStatus.setText(physical ? R.string.gamepad_physical : R.string.gamepad_touch);
        txtGamepadStatus.setTextColor(getColor(physical ? R.color.status_ok : R.color.text_secondary));
    }

    /**
     * The folder whose logo is shown. It is set on the UI thread only after a logo loads, so a
     * failed load is tried again on the next call.
     */
    private String logoLoadedForDir;

    /**
     * Skips the work if this folder's logo is already shown. If the extractor returns null,
     * nothing changes and the previous logo stays.
     */
    private void loadGameLogoAsync(String dirPath) {
        if (dirPath.equals(logoLoadedForDir)) {
            return;
        }
        ioExecutor.execute(() -> {
            android.graphics.Bitmap logo = GameLogoExtractor.loadFromGameDir(dirPath);
            if (logo == null) {
                return;
            }
            runOnUiThread(() -> {
                logoLoadedForDir = dirPath;
                imgGameLogo.setImageBitmap(logo);
                imgLogoWatermark.setImageBitmap(logo);
            });
        });
    }

    /**
     * A selection of -1 is treated as preset 0. If the render size equals the panel, only the
     * panel size is shown; otherwise both sizes are shown.
     */
    private void updateViewportLabel() {
        if (txtViewportInfo == null) {
            return;
        }
        int preset = spnGraphicsPreset != null ? spnGraphicsPreset.getSelectedItemPosition() : 0;
        if (preset < 0) {
            preset = 0;
        }
        int[] render = ConfigGenerator.computeRenderSize(preset, panelWidth, panelHeight);
        if (render[0] == panelWidth && render[1] == panelHeight) {
            txtViewportInfo.setText(getString(R.string.viewport_fmt, panelWidth, panelHeight));
        } else {
            txtViewportInfo.setText(String.format(java.util.Locale.US,
                    "Render: %d × %d → Panel: %d × %d",
                    render[0], render[1], panelWidth, panelHeight));
        }
    }

    /**
     * The holder is resized only while a surface exists. Otherwise surfaceCreated applies the
     * current preset itself when the surface appears.
     */
    private void applyPresetSurfaceSize(int preset) {
        int[] render = ConfigGenerator.computeRenderSize(preset, panelWidth, panelHeight);
        if (vulkanSurfaceView != null && surfaceReady) {
            vulkanSurfaceView.getHolder().setFixedSize(render[0], render[1]);
        }
        updateViewportLabel();
    }

    private void restoreSavedPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Both spinners have three entries, so stored indexes are clamped to 0 through 2. Both
        // checkboxes default to checked.
        spnGraphicsPreset.setSelection(Math.max(0, Math.min(ConfigGenerator.PRESET_HIGH_1080P, prefs.getInt(KEY_PRESET, 0))));
        spnFpsCap.setSelection(Math.max(0, Math.min(FPS_CAP_VALUES.length - 1, prefs.getInt(KEY_FPS_IDX, 0))));
        chkSkipMovies.setChecked(prefs.getBoolean(KEY_SKIP_MOVIE, true));
        chkToggleStances.setChecked(prefs.getBoolean(KEY_TOGGLE_ST, true));
        updateViewportLabel();

        // A saved folder is validated again rather than used directly, so Start stays disabled
        // until the native check passes.
        String savedDir = prefs.getString(KEY_GAME_DIR, null);
        if (savedDir != null && !savedDir.isEmpty()) {
            validateGameDirAsync(savedDir);
        }
    }

    /**
     * When selectedGameDir is null, the stored folder is left as it was. This runs after a
     * successful validation and at launch.
     */
    private void savePreferences() {
        SharedPreferences.Editor ed = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (selectedGameDir != null) {
            ed.putString(KEY_GAME_DIR, selectedGameDir);
        }
        ed.putInt(KEY_PRESET, spnGraphicsPreset.getSelectedItemPosition());
        ed.putInt(KEY_FPS_IDX, spnFpsCap.getSelectedItemPosition());
        ed.putBoolean(KEY_SKIP_MOVIE, chkSkipMovies.isChecked());
        ed.putBoolean(KEY_TOGGLE_ST, chkToggleStances.isChecked());
        ed.apply();
    }

    /**
     * API 30 and later require all-files access; older versions only check read permission.
     */
    private boolean hasFullStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void updateStoragePermissionBanner() {
        storageBanner.setVisibility(hasFullStorageAccess() ? View.GONE : View.VISIBLE);
    }

    /**
     * API 30 and later send the user to the all-files settings page for this package. Older
     * versions show the runtime permission dialog.
     */
    private void requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQ_MANAGE_ALL_FILES);
        } else {
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQ_STORAGE_PERM);
        }
    }

    private void openGameDirPicker() {
        // The picked tree is converted to a file path by tryResolveTreePath, since native
        // validation takes a path.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQ_PICK_GAME_DIR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshed for every result, including the return from the all-files settings screen.
        updateStoragePermissionBanner();
        if (requestCode == REQ_PICK_GAME_DIR && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            String resolved = tryResolveTreePath(treeUri);
            // A tree that cannot be mapped to a path clears the folder state, turns the badges off
            // and shows an error, without calling native code.
            if (resolved == null) {
                gameDirValid = false;
                selectedGameDir = null;
                updateDlcBadges(0);
                txtGameDirStatus.setText(R.string.err_tree_path_resolve);
                txtGameDirStatus.setTextColor(getColor(R.color.status_err));
                refreshStartButtonState();
                return;
            }
            validateGameDirAsync(resolved);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateStoragePermissionBanner();
    }

    /**
     * Maps a picker URI to a file path. file: URIs give their path directly. External-storage tree
     * IDs split at the first colon: "primary:Games/X" becomes the external storage directory plus
     * "/Games/X", and "SDCARD:Games" becomes "/storage/SDCARD/Games". Any other authority, or an
     * ID without a colon, gives null.
     */
    private String tryResolveTreePath(Uri treeUri) {
        if ("file".equalsIgnoreCase(treeUri.getScheme())) {
            return treeUri.getPath();
        }
        String authority = treeUri.getAuthority();
        if (!"com.android.externalstorage.documents".equals(authority)) {
            return null;
        }
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (docId == null) {
            return null;
        }
        int colon = docId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = docId.substring(0, colon);
        String rel = docId.substring(colon + 1);
        String base;
        if ("primary".equalsIgnoreCase(volume)) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            base = "/storage/" + volume;
        }
        // A tree ID ending in a colon selects the volume root, so no slash is added.
        if (rel.isEmpty()) {
            return base;
        }
        return base + "/" + rel;
    }

    /**
     * Clears the folder state first so Start is disabled while checking. The native check then
     * runs on the I/O thread.
     */
    private void validateGameDirAsync(String dirPath) {
        gameDirValid = false;
        selectedGameDir = null;
        txtGameDirStatus.setText(R.string.status_validating_dir);
        txtGameDirStatus.setTextColor(getColor(R.color.text_secondary));
        refreshStartButtonState();

        ioExecutor.execute(() -> {
            final String raw = NativeEngineBridge.nativeValidateGameDir(dirPath);
            applyValidationResult(dirPath, raw);
        });
    }

    /**
     * The result format is status|mask|message|detail. The split limit of 4 keeps any further '|'
     * inside the detail. For example, "OK|5|Found|v1" is valid, lights badges 0 and 2, and shows
     * "Found (v1)". Success needs "OK" and at least three parts. A non-numeric mask counts as 0,
     * and a null result gives "Validation failed".
     */
    private void applyValidationResult(String dirPath, String raw) {
        String[] parts = raw != null ? raw.split("\\|", 4) : new String[0];
        boolean ok = parts.length >= 3 && "OK".equals(parts[0]);
        int dlcMask = 0;
        if (parts.length >= 2) {
            try {
                dlcMask = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) { }
        }
        String msg;
        if (parts.length >= 4) {
            msg = parts[2] + " (" + parts[3] + ")";
        } else {
            msg = parts.length >= 3 ? parts[2] : "Validation failed";
        }
        final int maskFinal = dlcMask;
        // Views and shared flags are changed only on the UI thread. On success the settings are
        // saved and the logo load starts.
        runOnUiThread(() -> {
            gameDirValid = ok;
            selectedGameDir = ok ? dirPath : null;
            updateDlcBadges(ok ? maskFinal : 0);
            txtGameDirStatus.setText(ok ? dirPath + "\n" + msg : msg);
            txtGameDirStatus.setTextColor(getColor(ok ? R.color.status_ok : R.color.status_err));
            if (ok) {
                savePreferences();
                loadGameLogoAsync(dirPath);
            }
            refreshStartButtonState();
        });
    }

    /**
     * Tests each bit in turn. For example, mask 5 (binary 101) lights badges 0 and 2 and dims the
     * rest.
     */
    private void updateDlcBadges(int dlcMask) {
        for (int i = 0; i < dlcBadges.length; i++) {
            boolean present = (dlcMask & (1 << i)) != 0;
            dlcBadges[i].setBackgroundResource(present
                    ? R.drawable.bg_badge_on : R.drawable.bg_badge_off);
            dlcBadges[i].setTextColor(getColor(present
                    ? R.color.status_ok : R.color.text_secondary));
        }
    }

    /**
     * Start needs a valid folder and no launch in progress. Button text and progress are reset
     * only when not busy, so stage messages are not overwritten mid-launch.
     */
    private void refreshStartButtonState() {
        btnStart.setEnabled(gameDirValid && !launchBusy);
        btnSelectGameDir.setEnabled(!launchBusy);
        spnGraphicsPreset.setEnabled(!launchBusy);
        spnFpsCap.setEnabled(!launchBusy);
        if (!launchBusy) {
            btnStart.setText(R.string.btn_start);
            launchProgress.setVisibility(View.GONE);
        }
    }

    private void startEngineLaunch() {
        // Ignores presses without a validated folder or while a launch is already running.
        if (!gameDirValid || selectedGameDir == null || launchBusy) {
            return;
        }
        savePreferences();
        launchBusy = true;
        refreshStartButtonState();
        btnStart.setText(R.string.status_rotating);
        txtEngineStatus.setText(R.string.status_rotating);
        txtEngineStatus.setTextColor(getColor(R.color.text_secondary));

        // The engine is started later by runWhenLandscape, once the layout has actually turned
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        runWhenLandscape(this::launchEngineInLandscape);
    }

    /**
     * Polls every 50 ms until both the window and the Vulkan view are wider than tall, then runs
     * the action after a further 150 ms. After 2500 ms it runs the action at once anyway. Any
     * earlier poller is cancelled first.
     */
    private void runWhenLandscape(Runnable action) {
        View root = getWindow().getDecorView();
        long deadline = SystemClock.uptimeMillis() + 2500L;
        cancelPendingLandscapeLaunch();
        pendingLandscapeLaunch = new Runnable() {
            @Override public void run() {
                // Stops a poller that was replaced, or one that belongs to a closing activity.
                if (isFinishing() || isDestroyed() || pendingLandscapeLaunch != this) {
                    return;
                }
                boolean landscape = root.getWidth() > root.getHeight()
                        && vulkanSurfaceView.getWidth() > vulkanSurfaceView.getHeight();
                if (landscape || SystemClock.uptimeMillis() >= deadline) {
                    pendingLandscapeLaunch = null;
                    uiHandler.postDelayed(action, landscape ? 150L : 0L);
                } else {
                    uiHandler.postDelayed(this, 50L);
                }
            }
        };
        uiHandler.post(pendingLandscapeLaunch);
    }

    private void cancelPendingLandscapeLaunch() {
        if (pendingLandscapeLaunch != null) {
            uiHandler.removeCallbacks(pendingLandscapeLaunch);
            pendingLandscapeLaunch = null;
        }
    }

    /**
     * Cancels any pending landscape launch before turning back to portrait, so an engine start is
     * not fired after an error.
     */
    private void returnToPortraitLauncher() {
        cancelPendingLandscapeLaunch();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reads the options, sets the overlay's stance mode, sizes the surface and writes configs,
     * then calls nativeStartEngine. A config write failure goes through onEngineError and stops
     * the launch.
     */
    private void launchEngineInLandscape() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int preset = spnGraphicsPreset.getSelectedItemPosition();
        // Clamps a selection of -1 to index 0, a 60 fps cap.
        int fpsIdx = Math.max(0, Math.min(FPS_CAP_VALUES.length - 1,
                spnFpsCap.getSelectedItemPosition()));
        int fpsCap = FPS_CAP_VALUES[fpsIdx];
        boolean skipMovies = chkSkipMovies.isChecked();
        boolean toggleStance = chkToggleStances.isChecked();
        touchGamepadOverlay.setAngelDemonToggleMode(toggleStance);

        applyPresetSurfaceSize(preset);

        try {
            ConfigGenerator.writeMobileConfigs(
                    getFilesDir(), preset, fpsCap, panelWidth, panelHeight);
        } catch (java.io.IOException e) {
            onEngineError("Failed writing mobile DevilEngine.ini: " + e.getMessage());
            return;
        }

        btnStart.setText(R.string.status_starting);
        launchProgress.setProgress(5);
        launchProgress.setVisibility(View.VISIBLE);

        String res = NativeEngineBridge.nativeStartEngine(engineBridge,
                selectedGameDir, getFilesDir().getAbsolutePath(),
                preset, fpsCap, skipMovies, toggleStance,
                panelWidth, panelHeight);
        // Success is any result starting with "OK|". Otherwise the text after the first '|' is
        // shown, so "X|disk full" shows "disk full". A null result, or one without '|', shows
        // "Launch failed".
        if (res == null || !res.startsWith("OK|")) {
            String err = res != null && res.contains("|")
                    ? res.substring(res.indexOf('|') + 1)
                    : "Launch failed";
            onEngineError(err);
        }
    }

    /**
     * Places the pill 42 dp from the start edge with a physical gamepad and 148 dp without one, 14
     * dp from the top. For example, 148 dp at density 2.75 is 407 px.
     */
    private void updateFpsPillPosition() {
        if (txtFpsCounter == null) {
            return;
        }
        android.view.ViewGroup.LayoutParams rawLp = txtFpsCounter.getLayoutParams();
        if (!(rawLp instanceof android.view.ViewGroup.MarginLayoutParams)) {
            return;
        }
        android.view.ViewGroup.MarginLayoutParams lp =
                (android.view.ViewGroup.MarginLayoutParams) rawLp;
        float d = getResources().getDisplayMetrics().density;
        boolean physical = gamepadMapper.isPhysicalConnected();
        int lm = physical ? 42 : 148;  /* dp */
        int tm = 14;
        lp.setMarginStart(Math.round(lm * d));
        lp.topMargin = Math.round(tm * d);
        txtFpsCounter.setLayoutParams(lp);
    }

    /**
     * The baseline is taken when polling starts, so the first tick measures a real 500 ms.
     * Removing callbacks before posting prevents a second chain.
     */
    private void startFpsOverlay() {
        if (txtFpsCounter == null) return;
        updateFpsPillPosition();
        txtFpsCounter.setVisibility(View.VISIBLE);
        if (!fpsPolling) {
            fpsPolling = true;
            lastFpsSampleMs = SystemClock.elapsedRealtime();
            lastFpsPresents = NativeEngineBridge.nativeGetPresentCount();
            uiHandler.removeCallbacks(fpsPollRunnable);
            uiHandler.postDelayed(fpsPollRunnable, 500L);
        }
    }

    /**
     * Called with false on pause to keep the pill visible, and with true on destroy, error or
     * engine exit to hide it.
     */
    private void stopFpsOverlay(boolean hideView) {
        fpsPolling = false;
        uiHandler.removeCallbacks(fpsPollRunnable);
        if (hideView && txtFpsCounter != null) {
            txtFpsCounter.setVisibility(View.GONE);
        }
    }

    /**
     * A negative stage returns to the portrait launcher. Stage 100 or more enters gameplay. Any
     * other stage is progress; for example, stage 40 sets the bar to 40 and puts 40 into the
     * button label.
     */
    @Override
    public void onEngineStageChanged(int stage, String message) {
        runOnUiThread(() -> {
            if (stage < 0) {
                launchBusy = false;
                gameplayActive = false;
                returnToPortraitLauncher();
                stopFpsOverlay(true);
                splashSurfaceView.setVisibility(View.GONE);
                touchGamepadOverlay.setVisibility(View.GONE);
                launcherContainer.setVisibility(View.VISIBLE);
                txtEngineStatus.setText(message);
                txtEngineStatus.setTextColor(getColor(R.color.text_secondary));
                refreshStartButtonState();
            } else if (stage >= 100) {
                launchBusy = false;
                gameplayActive = true;
                splashSurfaceView.setVisibility(View.GONE);
                launcherContainer.setVisibility(View.GONE);
                // The touch controls are shown only when no physical gamepad is connected at the
                // moment gameplay starts.
                touchGamepadOverlay.setVisibility(
                        gamepadMapper.isPhysicalConnected() ? View.GONE : View.VISIBLE);
                startFpsOverlay();
                txtEngineStatus.setText(message);
                txtEngineStatus.setTextColor(getColor(R.color.status_ok));
            } else {
                launchProgress.setProgress(Math.max(0, Math.min(100, stage)));
                txtEngineStatus.setText(message);
                btnStart.setText(getString(R.string.btn_loading_stage_fmt, stage));
                txtEngineStatus.setTextColor(getColor(R.color.text_secondary));
            }
        });
    }

    /**
     * Hiding the splash brings the launcher back only if gameplay has not started, so it cannot
     * cover the game.
     */
    @Override
    public void onSplashVisibilityChanged(boolean visible) {
        runOnUiThread(() -> {
            if (visible) {
                launcherContainer.setVisibility(View.GONE);
                splashSurfaceView.setVisibility(View.VISIBLE);
            } else {
                splashSurfaceView.setVisibility(View.GONE);
                if (!gameplayActive) {
                    launcherContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Resets the launch and gameplay state like a negative stage does, but shows the message in
     * the error color.
     */
    @Override
    public void onEngineError(String message) {
        runOnUiThread(() -> {
            launchBusy = false;
            gameplayActive = false;
            returnToPortraitLauncher();
            stopFpsOverlay(true);
            splashSurfaceView.setVisibility(View.GONE);
            touchGamepadOverlay.setVisibility(View.GONE);
            launcherContainer.setVisibility(View.VISIBLE);
            txtEngineStatus.setText(message);
            txtEngineStatus.setTextColor(getColor(R.color.status_err));
            refreshStartButtonState();
        });
    }

    /**
     * Only during gameplay are the touch controls toggled and the pill moved, because its margin
     * depends on whether a gamepad is connected.
     */
    @Override
    public void onPhysicalGamepadActiveChanged(boolean active) {
        runOnUiThread(() -> {
            updateGamepadStatusLabel();
            if (gameplayActive) {
                touchGamepadOverlay.setVisibility(active ? View.GONE : View.VISIBLE);
                updateFpsPillPosition();
            }
        });
    }

    /**
     * Uses the view's laid-out size, if known, to refine the panel size. It then fixes the buffer
     * at the preset's render size and reports that size to native code.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        int w = vulkanSurfaceView.getWidth();
        int h = vulkanSurfaceView.getHeight();
        if (w > 0 && h > 0) {
            panelWidth = Math.max(w, h);
            panelHeight = Math.min(w, h);
        }
        int preset = spnGraphicsPreset != null ? Math.max(0, spnGraphicsPreset.getSelectedItemPosition()) : 0;
        int[] render = ConfigGenerator.computeRenderSize(preset, panelWidth, panelHeight);
        holder.setFixedSize(render[0], render[1]);
        surfaceWidth = render[0];
        surfaceHeight = render[1];
        updateViewportLabel();
        NativeEngineBridge.nativeOnSurfaceCreated(holder.getSurface(), surfaceWidth, surfaceHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            surfaceWidth = Math.max(width, height);
            surfaceHeight = Math.min(width, height);
        }
        updateViewportLabel();
        NativeEngineBridge.nativeOnSurfaceChanged(surfaceWidth, surfaceHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so applyPresetSurfaceSize stops resizing a holder whose surface is gone.
        surfaceReady = false;
        NativeEngineBridge.nativeOnSurfaceDestroyed();
    }
}
