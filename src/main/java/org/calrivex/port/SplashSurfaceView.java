/*
 * Surface for the engine's splash screen. LauncherActivity shows and hides it; while it is shown
 * its holder hands the surface and its size to native code, and hiding it destroys the surface,
 * which is reported the same way.
 */
package org.calrivex.port;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SplashSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public SplashSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NativeEngineBridge.nativeOnSplashSurfaceCreated(holder.getSurface(), getWidth(), getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeEngineBridge.nativeOnSplashSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeEngineBridge.nativeOnSplashSurfaceDestroyed();
    }
}
