/*
 * Checks TouchGamepadOverlayView on its own, laid out directly at 2000 × 1000. The tests cover how
 * stance buttons time their trigger and button, and how uiContext, pause, the mode chip and menu B
 * choose between combat and menu layout. They also check that hiding or detaching the view sends a
 * neutral pad. Time only moves through idle, which advances the main looper, so each delay the
 * overlay schedules runs at a known point. assertPad compares the whole eight-int pad state.
 */
package org.calrivex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 2000 x 1000 overlay: the layout unit is 100 px. */
@RunWith(RobolectricTestRunner.class)
public class TouchGamepadOverlayViewTest {
    /**
     * Touch points in pixels for this 2000 × 1000 layout; they have to move if the layout does.
     */
    private static final float[] ANGEL_ATTACK = {1454, 684};
    private static final float[] DEMON_ATTACK = {1578, 532};
    private static final float[] SWORD = {1812, 828};
    private static final float[] PAUSE = {928, 76};
    private static final float[] MODE_CHIP = {1000, 178};
    private static final float[] MENU_B = {1867, 755};
    private TouchGamepadOverlayView overlay;

    @Before
    public void layOut() {
        ShadowNativeEngineBridge.reset();
        overlay = new TouchGamepadOverlayView(RuntimeEnvironment.getApplication());
        // Laid out without a parent, so the overlay's unit sizes come from these bounds alone.
        overlay.layout(0, 0, 2000, 1000);
    }

    @Test
    public void stancePressLeadsWithItsTriggerAndGraceFollowsToggleMode() {
        tap(ANGEL_ATTACK, MotionEvent.ACTION_DOWN);
        // On touch-down, angel attack holds the left trigger at 255 and delays its button by 20
        // ms.
        assertPad("trigger first, button held back", 0, 255, 0);
        idle(20);
        assertPad("button after the 20 ms lead", 0x8000, 255, 0);
        tap(ANGEL_ATTACK, MotionEvent.ACTION_UP);
        // 100 ms after release the button is gone but the trigger stays, because toggle mode keeps
        // the stance for a while.
        idle(100);
        assertPad("grace keeps the stance after the pulse", 0, 255, 0);
        // 500 ms after release the grace period is over.
        idle(400);
        assertPad("grace over", 0, 0, 0);

        tap(ANGEL_ATTACK, MotionEvent.ACTION_DOWN);
        tap(ANGEL_ATTACK, MotionEvent.ACTION_UP);
        idle(100);
        tap(SWORD, MotionEvent.ACTION_DOWN);
        // The sword sends 0x8000 with no trigger, and pressing it cancels the grace.
        assertPad("the human sword ends the grace", 0x8000, 0, 0);
        tap(SWORD, MotionEvent.ACTION_UP);

        overlay.setAngelDemonToggleMode(false);
        tap(DEMON_ATTACK, MotionEvent.ACTION_DOWN);
        idle(20);
        assertPad(null, 0x8000, 0, 255);
        tap(DEMON_ATTACK, MotionEvent.ACTION_UP);
        idle(110);
        // With toggle mode off the trigger outlasts the release only by a short trail, so after
        // 110 ms the pad is neutral.
        assertPad("toggle off: only the 45 ms trail", 0, 0, 0);

        overlay.setAngelDemonToggleMode(true);
        tap(ANGEL_ATTACK, MotionEvent.ACTION_DOWN);
        tap(ANGEL_ATTACK, MotionEvent.ACTION_UP);
        idle(100);
        assertPad(null, 0, 255, 0);
        overlay.setAngelDemonToggleMode(false);
        // Switching toggle mode off while a grace is running clears the trigger at once.
        assertPad("turning toggle off drops a running grace", 0, 0, 0);
    }

    @Test
    public void uiContextPauseAndChipChooseTheLayout() {
        overlay.setVisibility(View.VISIBLE);
        ShadowNativeEngineBridge.uiContext = NativeEngineBridge.UICTX_MAP_MASK;
        // Each uiContext change is given 260 ms to take effect.
        idle(260);
        assertEquals(TouchGamepadOverlayView.MODE_COMBAT, overlay.getMode());
        ShadowNativeEngineBridge.uiContext = NativeEngineBridge.UICTX_MENU_MOVIE | NativeEngineBridge.UICTX_MAP_FRONTEND;
        idle(260);
        assertEquals(TouchGamepadOverlayView.MODE_MENU, overlay.getMode());
        // After a tap on the chip, combat mode holds even though uiContext still reports a menu.
        tap(MODE_CHIP, MotionEvent.ACTION_DOWN);
        tap(MODE_CHIP, MotionEvent.ACTION_UP);
        idle(260);
        assertEquals("the chip pins combat", TouchGamepadOverlayView.MODE_COMBAT, overlay.getMode());

        ShadowNativeEngineBridge.uiContext = 0;
        idle(260);
        tap(PAUSE, MotionEvent.ACTION_DOWN);
        // Pause sends 0x10, the XInput start bit, while it is held.
        assertPad(null, 0x10, 0, 0);
        tap(PAUSE, MotionEvent.ACTION_UP);
        idle(100);
        // Pause switches to menu layout even though uiContext is 0 and the chip had pinned combat.
        assertEquals("pause opens a menu", TouchGamepadOverlayView.MODE_MENU, overlay.getMode());
        tap(new float[] {500, 400}, MotionEvent.ACTION_DOWN);
        // In menu layout a touch in the stick area produces no input.
        assertPad("no stick in menu mode", 0, 0, 0);
        tap(new float[] {500, 400}, MotionEvent.ACTION_UP);
        tap(MENU_B, MotionEvent.ACTION_DOWN);
        tap(MENU_B, MotionEvent.ACTION_UP);
        idle(100);
        // B in menu layout switches back to combat.
        assertEquals("B backs out of it", TouchGamepadOverlayView.MODE_COMBAT, overlay.getMode());
    }

    @Test
    public void hidingOrDetachingReleasesHeldInputs() {
        tap(new float[] {500, 400}, MotionEvent.ACTION_DOWN);
        // Moving 100 px right from the touch-down point deflects the stick.
        tap(new float[] {600, 400}, MotionEvent.ACTION_MOVE);
        assertNotEquals("the stick is deflected", 0, ShadowNativeEngineBridge.lastXInput[3]);
        overlay.setVisibility(View.GONE);
        assertPad("hidden: neutral pad", 0, 0, 0);

        // A real activity window, so that removing the overlay from its parent can be tested.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(overlay);
        overlay.setVisibility(View.VISIBLE);
        tap(SWORD, MotionEvent.ACTION_DOWN);
        assertPad(null, 0x8000, 0, 0);
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        assertPad("detached: neutral pad", 0, 0, 0);
    }

    private void tap(float[] at, int action) {
        // Zero down and event times and zero meta state; only the action and position matter.
        overlay.onTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs each message that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertPad(String what, int buttons, int lt, int rt) {
        // The sticks and the last value must be 0 for overlay input in these tests.
        assertArrayEquals(what, new int[] {buttons, lt, rt, 0, 0, 0, 0, 0}, ShadowNativeEngineBridge.lastXInput);
    }
}
