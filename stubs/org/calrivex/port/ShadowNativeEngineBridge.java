/*
 * STAND-IN for the native engine library "CalriVex", which cannot be had here. It is a Robolectric
 * shadow of NativeEngineBridge (named in robolectric.properties), so the app's Java runs unchanged.
 * It renders nothing; it checks its input and drives the bridge's callbacks as an engine would.
 *
 * Game folder rule: the folder is valid when it holds Binaries/Win32/DMC-DevilMayCry.exe (names
 * matched ignoring case). DLC i (badge order Vergil, Bloody, Dante, Bone, Samurai, Gold) is found
 * when the folder's DLC sub-folder holds an entry whose name contains that word, ignoring case.
 */
package org.calrivex.port;

import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Validation checks the folder on disk and answers with pipe-separated strings (status, DLC bit
 * mask, message, detail), and start reuses it before reading the config file and launching a
 * thread that sleeps and sends stage and splash callbacks to the bridge; no frames are drawn,
 * unlike a real engine. Surface and pad calls only record their arguments in public static fields
 * for a test to read. The present count is computed from elapsed time, e.g. 2000 ms at a cap of 60
 * gives 120. A second start fails until nativeShutdown clears the thread, and reset clears the
 * recorded fields between runs.
 */
@Implements(NativeEngineBridge.class)
public class ShadowNativeEngineBridge {
    static final String[] DLC_WORDS = {"vergil", "bloody", "dante", "bone", "samurai", "gold"};

    /** UICTX_* bits that nativeGetUiContext returns; a test or run may set it. */
    public static volatile int uiContext;
    public static volatile String runtimePath;
    public static volatile Surface gameSurface;
    public static volatile int surfaceWidth, surfaceHeight;
    public static volatile Surface splashSurface;
    public static volatile int splashWidth, splashHeight;
    /** Last pad state: buttons, LT, RT, LX, LY, RX, RY, physical (1/0). */
    public static volatile int[] lastXInput;
    public static volatile int shutdownCount;

    private static volatile Thread engineThread;
    private static volatile int fpsCap;
    private static volatile long surfaceCreatedAt = -1;

    @Implementation
    protected static void nativeSetRuntimePaths(String cacheDir) {
        runtimePath = cacheDir;
    }

    @Implementation
    protected static String nativeValidateGameDir(String gameDirPath) {
        File dir = gameDirPath == null ? null : new File(gameDirPath);
        if (dir == null || !dir.isDirectory()) {
            return "ERR_DIR|0|Folder not found|" + gameDirPath;
        }
        if (findChild(findChild(findChild(dir, "Binaries"), "Win32"), "DMC-DevilMayCry.exe") == null) {
            return "ERR_EXE|0|Game executable missing|Binaries/Win32/DMC-DevilMayCry.exe";
        }
        int mask = 0;
        int found = 0;
        File dlcDir = findChild(dir, "DLC");
        String[] names = dlcDir != null ? dlcDir.list() : null;
        for (int i = 0; i < DLC_WORDS.length && names != null; i++) {
            for (String name : names) {
                if (name.toLowerCase(Locale.ROOT).contains(DLC_WORDS[i])) {
                    mask |= 1 << i;
                    found++;
                    break;
                }
            }
        }
        return "OK|" + mask + "|Game folder OK|" + found + " DLC found";
    }

    @Implementation
    protected static String nativeStartEngine(NativeEngineBridge bridge, String gameDirPath,
            String filesDir, int qualityPreset, int fpsCapValue, boolean skipMovies,
            boolean toggleStance, int panelWidth, int panelHeight) {
        if (engineThread != null) {
            return "ERR|Engine already running";
        }
        String check = nativeValidateGameDir(gameDirPath);
        if (!check.startsWith("OK|")) {
            return "ERR|" + check.split("\\|")[2];
        }
        if (qualityPreset < 0 || qualityPreset > 2) {
            return "ERR|Unknown graphics preset " + qualityPreset;
        }
        File config = new File(filesDir, "UserData/Config");
        File engineIni = new File(config, "DevilEngine.ini");
        if (!engineIni.isFile() || !new File(config, "DevilInput.ini").isFile()) {
            return "ERR|Config files missing in " + config;
        }
        String ini;
        try {
            ini = new String(Files.readAllBytes(engineIni.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "ERR|Cannot read " + engineIni + ": " + e.getMessage();
        }
        String resolution = iniValue(ini, "ResX") + " × " + iniValue(ini, "ResY");
        fpsCap = fpsCapValue > 0 ? fpsCapValue : 120;
        long splashMs = skipMovies ? 150 : 1500;
        Thread t = new Thread(() -> {
            try {
                bridge.dispatchStageChanged(10, "Reading config: " + resolution);
                Thread.sleep(100);
                bridge.dispatchSplashVisibility(true);
                bridge.dispatchStageChanged(40, "Loading packages");
                Thread.sleep(splashMs);
                bridge.dispatchSplashVisibility(false);
                bridge.dispatchStageChanged(80, "Loading main menu");
                Thread.sleep(100);
                uiContext = NativeEngineBridge.UICTX_MAP_FRONTEND;
                bridge.dispatchStageChanged(100, "Running at " + resolution);
            } catch (InterruptedException e) {
                // nativeShutdown stops the engine; the activity is going away, so nothing is sent.
            }
        }, "engine-stand-in");
        engineThread = t;
        t.start();
        return "OK|" + resolution;
    }

    @Implementation
    protected static void nativeOnSplashSurfaceCreated(Surface surface, int width, int height) {
        splashSurface = surface;
        splashWidth = width;
        splashHeight = height;
    }

    @Implementation
    protected static void nativeOnSplashSurfaceChanged(Surface surface, int width, int height) {
        nativeOnSplashSurfaceCreated(surface, width, height);
    }

    @Implementation
    protected static void nativeOnSplashSurfaceDestroyed() {
        splashSurface = null;
        splashWidth = 0;
        splashHeight = 0;
    }

    @Implementation
    protected static void nativeOnSurfaceCreated(Surface surface, int widthPx, int heightPx) {
        gameSurface = surface;
        surfaceCreatedAt = SystemClock.elapsedRealtime();
        nativeOnSurfaceChanged(widthPx, heightPx);
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int widthPx, int heightPx) {
        surfaceWidth = widthPx;
        surfaceHeight = heightPx;
    }

    @Implementation
    protected static void nativeOnSurfaceDestroyed() {
        gameSurface = null;
        surfaceCreatedAt = -1;
    }

    @Implementation
    protected static void nativeUpdateXInput(int buttonsMask, int leftTrigger, int rightTrigger,
            int thumbLX, int thumbLY, int thumbRX, int thumbRY, boolean physicalConnected) {
        lastXInput = new int[] {buttonsMask, leftTrigger, rightTrigger, thumbLX, thumbLY,
                thumbRX, thumbRY, physicalConnected ? 1 : 0};
    }

    /** Frames presented at the FPS cap since the game surface was created, while running. */
    @Implementation
    protected static long nativeGetPresentCount() {
        Thread t = engineThread;
        long since = surfaceCreatedAt;
        if (t == null || since < 0) {
            return 0;
        }
        return (SystemClock.elapsedRealtime() - since) * fpsCap / 1000;
    }

    @Implementation
    protected static int nativeGetUiContext() {
        return uiContext;
    }

    @Implementation
    protected static void nativeShutdown() {
        shutdownCount++;
        Thread t = engineThread;
        engineThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    @Resetter
    public static void reset() {
        nativeShutdown();
        uiContext = 0;
        runtimePath = null;
        gameSurface = null;
        splashSurface = null;
        surfaceWidth = surfaceHeight = splashWidth = splashHeight = 0;
        lastXInput = null;
        shutdownCount = 0;
        surfaceCreatedAt = -1;
    }

    private static File findChild(File dir, String name) {
        String[] names = dir != null ? dir.list() : null;
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return new File(dir, names[i]);
            }
        }
        return null;
    }

    private static String iniValue(String ini, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + "=(\\S+)").matcher(ini);
        return m.find() ? m.group(1) : "?";
    }
}
