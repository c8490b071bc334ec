/*
 * Turns Android key and motion events from physical controllers into an XInput-style pad snapshot:
 * a button bitmask, two 0–255 triggers and four signed 16-bit stick values kept in fields. Each
 * accepted event updates only its own part of that state, then pushState sends the whole snapshot
 * to the native engine, so values from earlier events persist until overwritten. Any accepted
 * event marks a physical pad active, while detectConnectedGamepads rescans devices and can mark it
 * inactive; the listener hears only real transitions.
 */
package org.calrivex.port;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GamepadInputMapper {
    /**
     * Fired from setPhysicalActive only when the active flag actually changes, not on repeated
     * events with the same value.
     */
    public interface OnPhysicalStateListener {
        void onPhysicalGamepadActiveChanged(boolean connected);
    }

    /**
     * Fraction of full stick travel read as zero; applyDeadzone rescales the rest so the output
     * can still reach ±1.
     */
    private static final float STICK_DEADZONE = 0.12f;

    /**
     * Each is a distinct single bit OR-ed into buttonsMask; bits 10 and 11 are left unassigned.
     */
    public static final int XINPUT_DPAD_UP = 1 << 0;
    public static final int XINPUT_DPAD_DOWN = 1 << 1;
    public static final int XINPUT_DPAD_LEFT = 1 << 2;
    public static final int XINPUT_DPAD_RIGHT = 1 << 3;
    public static final int XINPUT_START = 1 << 4;
    public static final int XINPUT_BACK = 1 << 5;
    public static final int XINPUT_LEFT_THUMB = 1 << 6;
    public static final int XINPUT_RIGHT_THUMB = 1 << 7;
    public static final int XINPUT_LEFT_SHOULDER = 1 << 8;
    public static final int XINPUT_RIGHT_SHOULDER = 1 << 9;
    public static final int XINPUT_A = 1 << 12;
    public static final int XINPUT_B = 1 << 13;
    public static final int XINPUT_X = 1 << 14;
    public static final int XINPUT_Y = 1 << 15;

    private OnPhysicalStateListener listener;
    private boolean physicalConnected;
    /**
     * Accumulated pressed buttons: key events set and clear their own bits, while motion events
     * rewrite only the four D-pad bits.
     */
    private int buttonsMask;
    /**
     * Triggers range 0 to 255; the stick fields range -32768 to 32767, with positive Y meaning up.
     */
    private int leftTrigger;
    private int rightTrigger;
    private int thumbLX;
    private int thumbLY;
    private int thumbRX;
    private int thumbRY;

    public void setListener(OnPhysicalStateListener listener) {
        this.listener = listener;
    }

    public boolean isPhysicalConnected() {
        return physicalConnected;
    }

    public static boolean isGamepadDevice(InputDevice dev) {
        // Null devices and virtual input devices are rejected before any property is read.
        if (dev == null || dev.isVirtual()) return false;
        int sources = dev.getSources();
        // The full-mask comparison is needed because these source constants share class bits with
        // other sources, so a plain nonzero AND would also accept a keyboard.
        boolean isGamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!isGamepad) return false;
        
        String name = dev.getName();
        if (name != null) {
            // Matching is by case-insensitive substring, so any device whose name contains "touch"
            // anywhere is rejected too.
            String lower = name.toLowerCase();
            // Ignore fingerprint scanners and touchscreens
            if (lower.contains("fpc") || lower.contains("fingerprint") || lower.contains("goodix") 
                || lower.contains("silead") || lower.contains("focaltech") || lower.contains("touch")) {
                return false;
            }
        }

        // hasKeys probes the device's key layout; it must report at least one of A or B, so
        // axis-only joystick devices are turned away.
        boolean[] hasKeys = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        return hasKeys != null && hasKeys.length >= 2 && (hasKeys[0] || hasKeys[1]);
    }

    /**
     * Scans every input device and stops at the first one that passes isGamepadDevice; finding
     * none sets the active flag to false, which notifies the listener if a pad had been active.
     */
    public boolean detectConnectedGamepads() {
        boolean found = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (isGamepadDevice(dev)) {
                found = true;
                break;
            }
        }
        setPhysicalActive(found);
        return found;
    }

    /**
     * Returns true when the event is consumed, so the caller can stop further handling; events
     * from non-gamepad devices return false and change nothing.
     */
    public boolean onKeyEvent(KeyEvent event) {
        if (!isGamepadDevice(event.getDevice())) return false;
        int mapped = mapKeyCodeToXInput(event.getKeyCode());
        // A zero mapping means the key has no button bit; L2 and R2 are the only such keys still
        // consumed, as full-scale digital triggers.
        if (mapped == 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2) {
                // Any action other than ACTION_DOWN, including ACTION_UP, releases the trigger to
                // 0.
                leftTrigger = (event.getAction() == KeyEvent.ACTION_DOWN) ? 255 : 0;
                setPhysicalActive(true);
                pushState();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2) {
                rightTrigger = (event.getAction() == KeyEvent.ACTION_DOWN) ? 255 : 0;
                setPhysicalActive(true);
                pushState();
                return true;
            }
            return false;
        }
        // Other actions, such as ACTION_MULTIPLE, change no bits, yet the event is still consumed
        // and the unchanged state is pushed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            buttonsMask |= mapped;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            buttonsMask &= ~mapped;
        }
        setPhysicalActive(true);
        pushState();
        return true;
    }

    /**
     * Only ACTION_MOVE from a gamepad is handled; each such event overwrites both sticks, both
     * analog triggers and the D-pad bits at once.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!isGamepadDevice(event.getDevice())) return false;
        if (event.getAction() != MotionEvent.ACTION_MOVE) return false;

        setPhysicalActive(true);
        // Axes a device lacks read as 0 and so stay centred; the right stick comes from AXIS_Z and
        // AXIS_RZ.
        float lsxRaw = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_X));
        float lsyRaw = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_Y));
        float rsxRaw = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_Z));
        float rsyRaw = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_RZ));
        
        // Android's Y axes point down; XInput's point up
        float lsx = lsxRaw;
        float lsy = -lsyRaw;
        float rsx = rsxRaw;
        float rsy = -rsyRaw;

        // Example: a raw Y of 0.56 becomes 0.5 after the deadzone and is negated to -0.5;
        // floatToStick then rounds -16383.5 to -16383 for thumbLY.
        thumbLX = floatToStick(lsx);
        thumbLY = floatToStick(lsy);
        thumbRX = floatToStick(rsx);
        thumbRY = floatToStick(rsy);

        // Taking the larger of the trigger axis and the brake or gas axis accepts controllers that
        // report either one, since an unreported axis reads 0.
        float lt = Math.max(
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_BRAKE)
        );
        float rt = Math.max(
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_GAS)
        );
        // Example: 0.5 × 255 = 127.5 rounds to 128; the clamp keeps out-of-range axis values
        // inside 0..255.
        leftTrigger = Math.max(0, Math.min(255, Math.round(lt * 255f)));
        rightTrigger = Math.max(0, Math.min(255, Math.round(rt * 255f)));

        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The D-pad bits are cleared first so that a centred hat releases them; the next move
        // event therefore also clears D-pad bits that key events set earlier.
        buttonsMask &= ~(XINPUT_DPAD_LEFT | XINPUT_DPAD_RIGHT | XINPUT_DPAD_UP | XINPUT_DPAD_DOWN);
        // A hat reading beyond ±0.5 counts as pressed; a negative hat Y means up, so unlike the
        // sticks no sign flip is needed.
        if (hatX < -0.5f) buttonsMask |= XINPUT_DPAD_LEFT;
        if (hatX > 0.5f) buttonsMask |= XINPUT_DPAD_RIGHT;
        if (hatY < -0.5f) buttonsMask |= XINPUT_DPAD_UP;
        if (hatY > 0.5f) buttonsMask |= XINPUT_DPAD_DOWN;

        pushState();
        return true;
    }

    private void setPhysicalActive(boolean connected) {
        if (physicalConnected != connected) {
            physicalConnected = connected;
            if (listener != null) {
                listener.onPhysicalGamepadActiveChanged(connected);
            }
        }
    }

    /**
     * Sends the full snapshot each time, not just the field that changed; the last argument here
     * is always true.
     */
    private void pushState() {
        NativeEngineBridge.nativeUpdateXInput(buttonsMask, leftTrigger, rightTrigger, thumbLX, thumbLY, thumbRX, thumbRY, true);
    }

    /**
     * Returns 0 inside the deadzone and otherwise rescales the remaining travel to 0..1 with the
     * input's sign, e.g. 0.56 → (0.56 − 0.12) / 0.88 = 0.5; anything past full travel is capped at
     * 1.
     */
    private static float applyDeadzone(float v) {
        float av = Math.abs(v);
        if (av < STICK_DEADZONE) return 0f;
        return Math.signum(v) * Math.min(1f, (av - STICK_DEADZONE) / (1f - STICK_DEADZONE));
    }

    /**
     * Scales -1..1 to the signed 16-bit range: 1 gives 32767 and -1 gives -32767, so the clamps
     * only act on inputs beyond that range.
     */
    private static int floatToStick(float v) {
        int i = Math.round(v * 32767f);
        if (i > 32767) return 32767;
        if (i < -32768) return -32768;
        return i;
    }

    /**
     * Returns the single XInput bit for a face, shoulder, thumb, start/select or D-pad key code,
     * and 0 for anything else, including L2 and R2.
     */
    private static int mapKeyCodeToXInput(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return XINPUT_A;
            case KeyEvent.KEYCODE_BUTTON_B:
                return XINPUT_B;
            case KeyEvent.KEYCODE_BUTTON_X:
                return XINPUT_X;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return XINPUT_Y;
            case KeyEvent.KEYCODE_BUTTON_START:
                return XINPUT_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return XINPUT_BACK;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return XINPUT_LEFT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return XINPUT_RIGHT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return XINPUT_LEFT_THUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return XINPUT_RIGHT_THUMB;
            case KeyEvent.KEYCODE_DPAD_UP:
                return XINPUT_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return XINPUT_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return XINPUT_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return XINPUT_DPAD_RIGHT;
            default:
                return 0;
        }
    }
}
