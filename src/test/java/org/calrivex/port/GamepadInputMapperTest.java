/*
 * Feeds GamepadInputMapper synthetic key and joystick events from Robolectric input devices and
 * checks the pad state it sends to the engine bridge, read back from
 * ShadowNativeEngineBridge.lastXInput. That state is eight ints: button bits, left and right
 * trigger, left stick X and Y, right stick X and Y, and a last value that is 1 for these events.
 * The steps of a test share one mapper, so a button pressed earlier stays set until its release.
 */
package org.calrivex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class GamepadInputMapperTest {
    /**
     * Id of the only device that counts as a real pad; every test starts with it plugged in.
     */
    private static final int PAD = 7;
    private final GamepadInputMapper mapper = new GamepadInputMapper();

    @Before
    public void plugPad() {
        // Clears the recorded state, so lastXInput stays null until something is sent.
        ShadowNativeEngineBridge.reset();
        addDevice(PAD, "Wireless Controller", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
    }

    @Test
    public void onlyRealGamepadsCount() {
        // Each of these devices differs from PAD in one way: its name, keyboard and D-pad sources,
        // no face-button keys, or a negative id.
        addDevice(8, "goodix_fp", InputDevice.SOURCE_GAMEPAD, true);
        addDevice(9, "USB Keyboard", InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, true);
        addDevice(10, "Racing Wheel", InputDevice.SOURCE_JOYSTICK, false);
        addDevice(-1, "Virtual", InputDevice.SOURCE_GAMEPAD, true);
        for (int id : new int[] {8, 9, 10, -1}) {
            assertFalse("device " + id, GamepadInputMapper.isGamepadDevice(InputDevice.getDevice(id)));
            assertFalse(mapper.onKeyEvent(key(id, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        }
        // Rejected events must not reach the bridge at all, not even as a neutral state.
        assertNull(ShadowNativeEngineBridge.lastXInput);
        assertTrue(GamepadInputMapper.isGamepadDevice(InputDevice.getDevice(PAD)));
    }

    @Test
    public void buttonsSetAndClearTheirBitsAndL2R2AreFullTriggers() {
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)));
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2)));
        // A (0x1000) and L1 (0x0100) are button bits, while R2 is not a bit but a full right
        // trigger of 255.
        assertArrayEquals(new int[] {0x1100, 0, 255, 0, 0, 0, 0, 1}, ShadowNativeEngineBridge.lastXInput);
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2)));
        assertTrue(mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)));
        // Once A and R2 are released only L1 is left, and Select adds 0x0020: 0x0100 | 0x0020 =
        // 0x0120.
        assertArrayEquals(new int[] {0x0120, 0, 0, 0, 0, 0, 0, 1}, ShadowNativeEngineBridge.lastXInput);
        // Returning false lets the caller handle keys the mapper does not use.
        assertFalse("unmapped key passes on",
                mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void axesUseTheDeadZoneFlipYAndTakeTheLargerTrigger() {
        assertTrue(mapper.onGenericMotionEvent(motion(PAD, MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0.34f, MotionEvent.AXIS_Y, 0.34f,
                MotionEvent.AXIS_Z, 0.1f, MotionEvent.AXIS_RZ, -1.5f,
                MotionEvent.AXIS_LTRIGGER, 0.2f, MotionEvent.AXIS_BRAKE, 0.5f,
                MotionEvent.AXIS_GAS, 1.4f, MotionEvent.AXIS_HAT_X, -1f)));
        // Worked through: the larger of LTRIGGER 0.2 and BRAKE 0.5 gives 0.5 × 255 = 127.5, sent
        // as 128; GAS 1.4 clamps to 255; X 0.34 gives 8192, below 0.34 × 32767, because the dead
        // zone is taken off first; Y is flipped to −8192; Z 0.1 stays 0; and RZ −1.5 clamps and
        // flips to 32767.
        assertArrayEquals(new int[] {GamepadInputMapper.XINPUT_DPAD_LEFT, 128, 255, 8192, -8192, 0,
                32767, 1}, ShadowNativeEngineBridge.lastXInput);

        mapper.onKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        mapper.onGenericMotionEvent(motion(PAD, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_HAT_Y, 1f));
        // DPAD_UP from the key is gone even though this event only sets HAT_Y, and the axes
        // missing from the event read as 0.
        assertArrayEquals("a move replaces the D-pad bits",
                new int[] {GamepadInputMapper.XINPUT_DPAD_DOWN, 0, 0, 0, 0, 0, 0, 1},
                ShadowNativeEngineBridge.lastXInput);
        assertFalse("only moves count", mapper.onGenericMotionEvent(
                motion(PAD, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.AXIS_X, 1f)));
    }

    /**
     * hasFaceButtons decides whether the device reports the A and B keys.
     */
    static void addDevice(int id, String name, int sources, boolean hasFaceButtons) {
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(sources).build();
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(im).addInputDevice(device);
        shadowOf(im).addInputDeviceKeys(id, hasFaceButtons
                ? new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B} : new int[0]);
    }

    /**
     * A SOURCE_GAMEPAD key event tied to the given device, with zero times, no repeat and no meta
     * state.
     */
    static KeyEvent key(int deviceId, int action, int keyCode) {
        return fromDevice(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** Robolectric's events name their device only when it is set on them. */
    private static <T extends InputEvent> T fromDevice(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    /** A joystick event with the given (axis, value) pairs. */
    static MotionEvent motion(int deviceId, int action, float... axisValues) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // The varargs come in (axis id, value) pairs, and the id is cast back to int.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        return fromDevice(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }
}
