/*
 * Links Java to the CalriVex native library. Static native methods carry engine start-up,
 * surfaces, pad state and shutdown into native code. An instance holds listener callbacks, and the
 * package-private dispatch methods forward events to them. The library loads in the static
 * initializer, so the first use of any native method triggers that load.
 */
package org.calrivex.port;

import android.view.Surface;

public class NativeEngineBridge {
    public interface EngineCallbacks {
        void onEngineStageChanged(int stageOrdinal, String message);
        void onEngineError(String title);
        void onSplashVisibilityChanged(boolean visible);
    }

    /**
     * Volatile so that a listener set on one thread is seen by dispatch calls made on another.
     */
    private volatile EngineCallbacks callbacks;

    public void setCallbacks(EngineCallbacks cb) {
        this.callbacks = cb;
    }

    void dispatchStageChanged(int stageOrdinal, String message) {
        // The field is read once into a local so the null check and the call use the same listener
        // even if setCallbacks replaces it meanwhile; with no listener the event is dropped.
        EngineCallbacks cb = callbacks;
        if (cb != null) cb.onEngineStageChanged(stageOrdinal, message);
    }

    void dispatchEngineError(String title) {
        EngineCallbacks cb = callbacks;
        if (cb != null) cb.onEngineError(title);
    }

    void dispatchSplashVisibility(boolean visible) {
        EngineCallbacks cb = callbacks;
        if (cb != null) cb.onSplashVisibilityChanged(visible);
    }

    /**
     * These are distinct bit flags that can be combined; UICTX_MAP_MASK is 4 | 8 = 12 and covers
     * both map bits.
     */
    public static final int UICTX_FULLSCREEN_MOVIE = 1;
    public static final int UICTX_MENU_MOVIE = 2;
    public static final int UICTX_MAP_FRONTEND = 4;
    public static final int UICTX_MAP_GAMEPLAY = 8;
    public static final int UICTX_MAP_MASK = UICTX_MAP_FRONTEND | UICTX_MAP_GAMEPLAY;

    static {
        // If the library cannot be loaded, this throws UnsatisfiedLinkError during class
        // initialization, and no native method can be used.
        System.loadLibrary("CalriVex");
    }

    public static native String nativeValidateGameDir(String gameDirPath);
    public static native String nativeStartEngine(NativeEngineBridge bridge, String gameDirPath, String filesDir, int qualityPreset, int fpsCap, boolean skipMovies, boolean toggleStance, int panelWidth, int panelHeight);
    public static native void nativeOnSplashSurfaceCreated(Surface splashSurface, int width, int height);
    public static native void nativeOnSplashSurfaceChanged(Surface splashSurface, int width, int height);
    public static native void nativeOnSplashSurfaceDestroyed();
    public static native void nativeSetRuntimePaths(String cacheDir);

    public static native void nativeOnSurfaceCreated(Surface surface, int widthPx, int heightPx);
    public static native void nativeOnSurfaceChanged(int widthPx, int heightPx);
    public static native void nativeOnSurfaceDestroyed();

    /**
     * The argument order must match the native side; GamepadInputMapper passes triggers in 0..255
     * and stick values in -32768..32767.
     */
    public static native void nativeUpdateXInput(
        int buttonsMask,
        int leftTrigger,
        int rightTrigger,
        int thumbLX,
        int thumbLY,
        int thumbRX,
        int thumbRY,
        boolean physicalConnected
    );
    public static native long nativeGetPresentCount();
    public static native int nativeGetUiContext();
    public static native void nativeShutdown();
}
