/*
 * Draws an on-screen gamepad over the game and turns multitouch input into one packed controller
 * state, sent through NativeEngineBridge.nativeUpdateXInput. onTouchEvent sends a touch that hits
 * a control to onControlDown and onControlUp. In combat mode, a touch that misses every control
 * drives a virtual left stick on the left side or a camera delta on the right side. Each change
 * ends in pushXInput, which rebuilds the button mask, the triggers and the stick axes from the
 * shared TouchCtrl state and the stance and grace fields. A main-thread Handler runs the timed
 * work: UI-context polling picks the combat or menu layout, chord ticks expire timers, and a
 * camera reset zeroes the camera axes. onSizeChanged must run before any control can be drawn or
 * hit.
 */
package org.calrivex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything here runs on the main thread: touch events, draw calls and every Handler callback
 * share the same fields without locking.
 */
public class TouchGamepadOverlayView extends View {

    /**
     * Selects the drawing routine in drawIcon and drawControlIcon. ICON_NONE has no case there, so
     * a control with it draws no icon.
     */
    private static final int ICON_SWORD = 1;
    private static final int ICON_DODGE = 2;
    private static final int ICON_GUNS = 3;
    private static final int ICON_HEAVY_SLASH = 4;
    private static final int ICON_JUMP = 5;
    private static final int ICON_ANGEL_WING = 6;
    private static final int ICON_DEMON_FLAME = 7;
    private static final int ICON_ANGEL_SCYTHE = 8;
    private static final int ICON_DEMON_AXE = 9;
    private static final int ICON_DT_FLAME = 10;
    private static final int ICON_PAUSE = 11;
    private static final int ICON_MENU = 12;
    private static final int ICON_PISTOL_MINI = 13;
    private static final int ICON_CHEVRON = 14;
    private static final int ICON_GLYPH = 15;
    private static final int ICON_NONE = 17;

    /**
     * Control ids are looked up by findById, which returns the first match, so each id must be
     * unique. Their numeric order has no effect on layout or drawing.
     */
    private static final int ID_ANGEL_LIFT = 1;
    private static final int ID_DEMON_PULL = 2;
    private static final int ID_HUMAN_SWORD = 3;
    private static final int ID_DODGE = 4;
    private static final int ID_GUN = 5;
    private static final int ID_HEAVY = 6;
    private static final int ID_JUMP = 7;
    private static final int ID_ANGEL_ATTACK = 8;
    private static final int ID_DEMON_ATTACK = 9;
    private static final int ID_DEVIL_TRIG = 10;
    private static final int ID_PAUSE = 11;
    private static final int ID_MENU = 12;
    private static final int ID_CYCLE_GUN = 13;
    private static final int ID_CYCLE_ANGEL = 14;
    private static final int ID_CYCLE_DEMON = 15;
    private static final int ID_NAV_UP = 20;
    private static final int ID_NAV_RIGHT = 23;
    private static final int ID_NAV_DOWN = 21;
    private static final int ID_NAV_LEFT = 22;

    private static final int ID_MENU_A = 24;
    private static final int ID_MENU_B = 25;

    private static final int ID_MODE_CHIP = 50;
    private static final int ID_MENU_LB = 28;
    private static final int ID_MENU_X = 26;
    private static final int ID_MENU_Y = 27;
    private static final int ID_MENU_RB = 29;
    private static final int ID_MENU_LT = 30;
    private static final int ID_MENU_RT = 31;

    /**
     * A control's chordStance. pushXInput turns a live ANGEL stance into a full left trigger and a
     * live DEMON stance into a full right trigger.
     */
    private static final int STANCE_NONE = 0;
    private static final int STANCE_ANGEL = 1;
    private static final int STANCE_DEMON = 2;

    /**
     * Per-control grace, copied into TouchCtrl.comboGraceMs: how long a stance stays live after
     * its control is released. It applies only while comboFlowGraceEnabled is set; otherwise
     * effectiveGraceMs uses CHORD_RELEASE_TRAIL_MS.
     */
    private static final long GRACE_ANGEL_LIFT_MS = 400L;
    private static final long GRACE_DEMON_PULL_MS = 150L;
    private static final long GRACE_ATTACK_MS = 420L;

    /**
     * Chord timing for stance controls. When the stance is new, the control's button bit is held
     * back CHORD_LEAD_MS so the trigger reaches the engine first, and the button then lasts at
     * least CHORD_MIN_PULSE_MS more. Example: a press at t=1000 sends the trigger at once, the
     * button bit from 1020, and keeps it until at least 1075.
     */
    private static final long CHORD_LEAD_MS = 20L;
    private static final long CHORD_MIN_PULSE_MS = 55L;
    private static final long CHORD_RELEASE_TRAIL_MS = 45L;

    /**
     * ARGB colours. drawCircleControl treats COL_WHITE and COL_SILVER as uncoloured, which gives
     * them lower glow and stroke alpha.
     */
    private static final int COL_WHITE = 0xFFF0F5FF;
    private static final int COL_SILVER = 0xFFCBD5E1;
    private static final int COL_ANGEL = 0xFF48DCFF;
    private static final int COL_DEMON = 0xFFFF8430;
    private static final int COL_CRIMSON = 0xFFFF4458;
    private static final int COL_GLYPH_A = 0xFF6CD65C;
    private static final int COL_GLYPH_B = 0xFFF05252;
    private static final int COL_GLYPH_X = 0xFF4E96FF;
    private static final int COL_GLYPH_Y = 0xFFF6CC40;

    // Masks are XInput button bits.
    private final TouchCtrl[] controls = new TouchCtrl[]{
            new TouchCtrl(ID_ANGEL_LIFT, ICON_ANGEL_WING, COL_ANGEL, true, STANCE_ANGEL,
                    GamepadInputMapper.XINPUT_X, GRACE_ANGEL_LIFT_MS, false, false, false),
            new TouchCtrl(ID_DEMON_PULL, ICON_DEMON_FLAME, COL_DEMON, true, STANCE_DEMON,
                    GamepadInputMapper.XINPUT_X, GRACE_DEMON_PULL_MS, false, false, false),
            new TouchCtrl(ID_HUMAN_SWORD, ICON_SWORD, COL_WHITE, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_Y, 0L, true, false, true),
            new TouchCtrl(ID_DODGE, ICON_DODGE, COL_WHITE, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_RIGHT_SHOULDER, 0L, false, true, false),
            new TouchCtrl(ID_GUN, ICON_GUNS, COL_WHITE, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_X, 0L, true, false, false),
            new TouchCtrl(ID_HEAVY, ICON_HEAVY_SLASH, COL_WHITE, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_B, 0L, false, true, false),
            new TouchCtrl(ID_JUMP, ICON_JUMP, COL_WHITE, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_A, 0L, false, false, false),
            new TouchCtrl(ID_ANGEL_ATTACK, ICON_ANGEL_SCYTHE, COL_ANGEL, false, STANCE_ANGEL,
                    GamepadInputMapper.XINPUT_Y, GRACE_ATTACK_MS, false, false, false),
            new TouchCtrl(ID_DEMON_ATTACK, ICON_DEMON_AXE, COL_DEMON, false, STANCE_DEMON,
                    GamepadInputMapper.XINPUT_Y, GRACE_ATTACK_MS, false, false, false),
            new TouchCtrl(ID_DEVIL_TRIG, ICON_DT_FLAME, COL_CRIMSON, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_LEFT_THUMB | GamepadInputMapper.XINPUT_RIGHT_THUMB, 0L, false, false, false),
            new TouchCtrl(ID_PAUSE, ICON_PAUSE, COL_SILVER, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_START, 0L, false, false, false).inModes(M_ALL),
            new TouchCtrl(ID_MENU, ICON_MENU, COL_SILVER, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_BACK, 0L, false, false, false).inModes(M_ALL),
            new TouchCtrl(ID_CYCLE_GUN, ICON_PISTOL_MINI, COL_SILVER, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_DPAD_UP, 0L, false, false, false),
            new TouchCtrl(ID_CYCLE_ANGEL, ICON_ANGEL_SCYTHE, COL_ANGEL, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_DPAD_LEFT, 0L, false, false, false),
            new TouchCtrl(ID_CYCLE_DEMON, ICON_DEMON_AXE, COL_DEMON, false, STANCE_NONE,
                    GamepadInputMapper.XINPUT_DPAD_RIGHT, 0L, false, false, false),
            TouchCtrl.simple(ID_NAV_UP, ICON_CHEVRON, COL_WHITE,
                    GamepadInputMapper.XINPUT_DPAD_UP, M_MENU).rot(0f),
            TouchCtrl.simple(ID_NAV_RIGHT, ICON_CHEVRON, COL_WHITE,
                    GamepadInputMapper.XINPUT_DPAD_RIGHT, M_MENU).rot(90f),
            TouchCtrl.simple(ID_NAV_DOWN, ICON_CHEVRON, COL_WHITE,
                    GamepadInputMapper.XINPUT_DPAD_DOWN, M_MENU).rot(180f),
            TouchCtrl.simple(ID_NAV_LEFT, ICON_CHEVRON, COL_WHITE,
                    GamepadInputMapper.XINPUT_DPAD_LEFT, M_MENU).rot(270f),
            TouchCtrl.simple(ID_MENU_A, ICON_GLYPH, COL_GLYPH_A,
                    GamepadInputMapper.XINPUT_A, M_MENU).glyph("A"),
            TouchCtrl.simple(ID_MENU_B, ICON_GLYPH, COL_GLYPH_B,
                    GamepadInputMapper.XINPUT_B, M_MENU).glyph("B"),
            TouchCtrl.simple(ID_MENU_X, ICON_GLYPH, COL_GLYPH_X,
                    GamepadInputMapper.XINPUT_X, M_MENU).glyph("X"),
            TouchCtrl.simple(ID_MENU_Y, ICON_GLYPH, COL_GLYPH_Y,
                    GamepadInputMapper.XINPUT_Y, M_MENU).glyph("Y"),
            TouchCtrl.simple(ID_MENU_LB, ICON_GLYPH, COL_SILVER,
                    GamepadInputMapper.XINPUT_LEFT_SHOULDER, M_MENU).glyph("LB"),
            TouchCtrl.simple(ID_MENU_RB, ICON_GLYPH, COL_SILVER,
                    GamepadInputMapper.XINPUT_RIGHT_SHOULDER, M_MENU).glyph("RB"),
            TouchCtrl.simple(ID_MENU_LT, ICON_GLYPH, COL_SILVER,
                    0, M_MENU).glyph("LT"),
            TouchCtrl.simple(ID_MENU_RT, ICON_GLYPH, COL_SILVER,
                    0, M_MENU).glyph("RT"),
            TouchCtrl.simple(ID_MODE_CHIP, ICON_NONE, COL_SILVER, 0, M_ALL),
    };

    /**
     * These paints are shared by every draw routine. Each routine sets its own colour and stroke
     * width before use, and routines that attach a shader set it back to null so later shapes are
     * drawn plain.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wingFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wingStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wingGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects that every icon routine overwrites, so a path or rect must be drawn before
     * the next routine runs.
     */
    private final Path tmpPath = new Path();
    private final RectF tmpRect = new RectF();
    /**
     * Display density, set in init and never below 1.5. It scales stroke widths so that lines keep
     * a minimum thickness.
     */
    private float dp = 2.5f;

    /**
     * Stick geometry in view pixels, set by onSizeChanged. stickRadius stays 0 until the first
     * non-empty layout, and onDraw and pushXInput test it against 1 to skip the stick before then.
     */
    private float stickBaseX, stickBaseY, stickRadius;
    private float stickKnobX, stickKnobY;
    /**
     * Pointer id of the finger that owns the stick, or -1 when none does. Only one finger can own
     * the stick at a time.
     */
    private int stickPointerId = -1;
    private RadialGradient stickBaseGrad;
    private RadialGradient stickKnobGrad;
    /**
     * Uptime of the last stick-driven invalidate, used to hold move redraws to about one per 16
     * ms.
     */
    private long lastStickDrawMs = 0;

    /**
     * Right-stick values from the most recent camera move event, clamped to the signed 16-bit
     * range. They hold a per-event delta, not an accumulated position.
     */
    private int camRX, camRY;
    private int cameraPointerId = -1;
    /**
     * Position of the camera finger at the previous event, used to measure the next delta.
     */
    private float lastCamX, lastCamY;

    /**
     * Toggled by setAngelDemonToggleMode. It decides whether releasing a stance control keeps that
     * stance live for the control's full grace time.
     */
    private boolean comboFlowGraceEnabled = true;
    /**
     * activeGraceStance stays live until the uptime in graceUntilMs, or for as long as a
     * qualifying button is held. lastSentStance is the stance used in the last pushXInput, and
     * onControlDown reads it to decide whether a lead delay is needed.
     */
    private int activeGraceStance = STANCE_NONE;
    private long graceUntilMs = 0L;
    private int lastSentStance = STANCE_NONE;

    /**
     * Posts to the main looper, so every runnable below runs on the same thread as touch handling.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Camera axes come from single move deltas. If no further move arrives within the 55 ms posted
     * in ACTION_MOVE, this zeroes them so the view stops turning while the finger rests. It pushes
     * only when an axis was non-zero.
     */
    private final Runnable camResetRunnable = () -> {
        if (camRX != 0 || camRY != 0) {
            camRX = 0;
            camRY = 0;
            pushXInput();
        }
    };
    /**
     * Shared by scheduleNextChordTick and resetAllInputs, so removeCallbacks can cancel the one
     * pending chord tick.
     */
    private final Runnable chordTickRunnable = this::onChordTick;
    /**
     * Maps a pointer id to the control it went down on, so the release reaches that control even
     * if the finger slides off it. A finger that slides onto a different control does not press
     * it.
     */
    private final Map<Integer, TouchCtrl> pointerToCtrl = new HashMap<>();

    /**
     * Layout modes. getMode exposes the current one, and TouchCtrl.modes holds one bit per mode.
     */
    public static final int MODE_COMBAT = 0;
    public static final int MODE_MENU = 1;
    private static final int MODE_COUNT = 2;

    /**
     * Bit sets for TouchCtrl.modes. inMode tests bit 1 << mode, so M_ALL shows a control in both
     * layouts.
     */
    private static final int M_COMBAT = 1 << MODE_COMBAT;
    private static final int M_MENU = 1 << MODE_MENU;
    private static final int M_ALL = M_COMBAT | M_MENU;

    /**
     * mode is the layout now shown. manualMode is -1 while the layout is chosen automatically, or
     * the mode pinned through the chip. userMenuDepth counts menu screens entered from the pause
     * button, at most MAX_MENU_DEPTH.
     */
    private int mode = MODE_COMBAT;
    private int manualMode = -1;
    private int userMenuDepth = 0;
    private static final int MAX_MENU_DEPTH = 4;

    /**
     * Last value read from nativeGetUiContext. A change in it discards the manual and
     * pause-tracked menu state.
     */
    private int lastUiContext = 0;

    /**
     * Guards startContextPolling against starting a second poll chain, and makes an already-queued
     * poll run stop on its own.
     */
    private boolean ctxPolling = false;

    /**
     * CTX_POLL_MS is the poll period. MODE_SWITCH_DELAY is the pause before a mode switch caused
     * by user button releases.
     */
    private static final long CTX_POLL_MS = 250L;
    private static final long MODE_SWITCH_DELAY = 90L;
    /**
     * Bounds of the mode chip, set in onSizeChanged. They are used both to draw the chip and, with
     * padding, to hit test it.
     */
    private final RectF chipRect = new RectF();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Each constructor calls init, so the paints are set up however the view is inflated.
     */
    public TouchGamepadOverlayView(Context context) { super(context); init(); }
    public TouchGamepadOverlayView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public TouchGamepadOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init();
    }

    /**
     * Sets the styles that never change. The density is floored at 1.5. Sizes that depend on the
     * view's dimensions are set later, in onSizeChanged.
     */
    private void init() {
        dp = Math.max(1.5f, getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
        glowPaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStyle(Paint.Style.STROKE);
        iconFill.setStyle(Paint.Style.FILL);
        iconStroke.setStyle(Paint.Style.STROKE);
        iconStroke.setStrokeCap(Paint.Cap.ROUND);
        iconStroke.setStrokeJoin(Paint.Join.ROUND);
        wingFill.setStyle(Paint.Style.FILL);
        wingStroke.setStyle(Paint.Style.STROKE);
        wingStroke.setStrokeJoin(Paint.Join.ROUND);
        wingGlow.setStyle(Paint.Style.STROKE);
        wingGlow.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed",
                Typeface.BOLD));
    }

    /**
     * Current layout mode, MODE_COMBAT or MODE_MENU.
     */
    public int getMode() { return mode; }

    /**
     * Calling this again is harmless. Removing any queued poll before posting keeps exactly one
     * self-reposting chain.
     */
    private void startContextPolling() {
        if (ctxPolling) return;
        ctxPolling = true;
        uiHandler.removeCallbacks(ctxPollRunnable);
        uiHandler.post(ctxPollRunnable);
    }

    /**
     * Clears the flag and removes both the poll and any pending delayed mode switch, so no switch
     * runs while the view is hidden or detached.
     */
    private void stopContextPolling() {
        ctxPolling = false;
        uiHandler.removeCallbacks(ctxPollRunnable);
        uiHandler.removeCallbacks(applyModeRunnable);
    }

    /**
     * Reposts itself every CTX_POLL_MS, but only while ctxPolling is still true when it runs.
     */
    private final Runnable ctxPollRunnable = new Runnable() {
        @Override public void run() {
            if (!ctxPolling) return;
            pollUiContext();
            uiHandler.postDelayed(this, CTX_POLL_MS);
        }
    };

    /**
     * Posted by scheduleModeRefresh, so a delayed switch re-evaluates the mode when it runs
     * instead of using a value fixed earlier.
     */
    private final Runnable applyModeRunnable = this::refreshMode;

    /**
     * If the native method cannot be linked, the poll is skipped and the mode stays as it is; the
     * chain still reposts. When the engine context changes, the pause-tracked depth and any manual
     * override are dropped so the engine's state decides, then refreshMode applies the result.
     */
    private void pollUiContext() {
        int ctx;
        try {
            ctx = NativeEngineBridge.nativeGetUiContext();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        if (ctx != lastUiContext) {
            lastUiContext = ctx;
            userMenuDepth = 0;
            manualMode = -1;
        }
        refreshMode();
    }

    /**
     * Pause-tracked menus take priority over the engine context. Examples: ctx 0x6 gives menu
     * through bit 0x2, 0x4 gives menu, 0xC gives combat, 0 gives combat.
     */
    private int computeAutoMode() {
        if (userMenuDepth > 0) return MODE_MENU;
        final int ctx = lastUiContext;
        // A menu movie forces menu; the frontend map without the gameplay map also means menu.
        if ((ctx & NativeEngineBridge.UICTX_MENU_MOVIE) != 0) return MODE_MENU;
        final int flags = ctx & NativeEngineBridge.UICTX_MAP_MASK;
        if (flags == NativeEngineBridge.UICTX_MAP_FRONTEND) return MODE_MENU;
        return MODE_COMBAT;
    }

    /**
     * Gives the mode the engine context alone asks for, by zeroing userMenuDepth for the call and
     * then restoring it.
     */
    private int computeBaseMode() {
        final int saved = userMenuDepth;
        userMenuDepth = 0;
        final int base = computeAutoMode();
        userMenuDepth = saved;
        return base;
    }

    /**
     * A manual choice overrides the automatic one, and nothing happens when the wanted mode is
     * already shown. Inputs are cleared before the switch so nothing held in the old layout stays
     * pressed. pushXInput then sends a neutral state, and the view fades in from 20% alpha over
     * 180 ms.
     */
    private void refreshMode() {
        final int want = (manualMode >= 0) ? manualMode : computeAutoMode();
        if (want == mode) return;
        resetAllInputs();
        mode = want;
        pushXInput();
        animate().cancel();
        setAlpha(0.20f);
        animate().alpha(1f).setDuration(180).start();
        invalidate();
    }

    /**
     * Removing before posting merges repeated requests, so only the last request within 90 ms
     * runs.
     */
    private void scheduleModeRefresh() {
        uiHandler.removeCallbacks(applyModeRunnable);
        uiHandler.postDelayed(applyModeRunnable, MODE_SWITCH_DELAY);
    }

    /**
     * Tracks menus opened with the pause button that the engine context does not report. It does
     * nothing while a manual mode is pinned or while the engine alone asks for menu. From combat,
     * releasing pause sets depth 1 and schedules a switch to menu. Example: pause gives depth 1, A
     * gives 2, B gives 1, B gives 0, and the view goes back to combat 90 ms later.
     */
    private void onMenuTrackingRelease(TouchCtrl c) {
        if (manualMode >= 0) return;
        if (computeBaseMode() == MODE_MENU) return;
        if (mode != MODE_MENU) {
            if (c.id == ID_PAUSE) {
                userMenuDepth = 1;
                scheduleModeRefresh();
            }
            return;
        }

        // With no tracked depth there is nothing to count, so menu button releases are ignored.
        // Pause closes every level, A goes one deeper up to the cap, B goes back one, and any
        // other control returns without a change.
        if (userMenuDepth <= 0) return;
        switch (c.id) {
            case ID_PAUSE: userMenuDepth = 0; break;
            case ID_MENU_A: userMenuDepth = Math.min(MAX_MENU_DEPTH, userMenuDepth + 1); break;
            case ID_MENU_B: userMenuDepth--; break;
            default: return;
        }
        // The clamp keeps the depth from going negative before the return to the automatic mode is
        // scheduled.
        if (userMenuDepth <= 0) {
            userMenuDepth = 0;
            scheduleModeRefresh();
        }
    }

    /**
     * Steps to the next mode, wrapping with MODE_COUNT. If that mode is what the automatic choice
     * would pick, the override is cleared so the view follows the engine again; otherwise it is
     * pinned. Example: the engine wants combat and combat is shown, so a tap pins menu; the next
     * tap targets combat, which equals the automatic choice, so manualMode goes back to -1.
     */
    private void cycleManualMode() {
        final int next = (mode + 1) % MODE_COUNT;
        userMenuDepth = 0;
        final int auto = computeAutoMode();
        manualMode = (next == auto) ? -1 : next;
        refreshMode();
    }

    /**
     * Tests the control's mode set against the bit for the current layout.
     */
    private boolean inMode(TouchCtrl c) { return (c.modes & (1 << mode)) != 0; }

    /**
     * Appends a dot when a manual override is in force, so the chip shows that automatic switching
     * is off.
     */
    private String modeLabel() {
        final String base;
        switch (mode) {
            case MODE_MENU:   base = "☰  MENU"; break;
            case MODE_COMBAT:
            default:          base = "⚔  COMBAT"; break;
        }
        return manualMode >= 0 ? base + "  •" : base;
    }

    /**
     * Polling starts only when the view is visible; setVisibility starts it later otherwise.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) startContextPolling();
    }

    /**
     * Disabling ends any running grace at once and pushes the change, so a trigger held by grace
     * is released now. Enabling takes effect from the next stance press.
     */
    public void setAngelDemonToggleMode(boolean enabled) {
        comboFlowGraceEnabled = enabled;
        if (!enabled) {
            activeGraceStance = STANCE_NONE;
            graceUntilMs = 0L;
            pushXInput();
            invalidate();
        }
    }

    /**
     * Stops polling and any pending mode switch, and clears local touch state and pushes the
     * neutral state, since no more events will arrive for fingers still down.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopContextPolling();
        resetAllInputs();
        pushXInput();
    }

    /**
     * Hiding stops polling, drops every held input and pushes the neutral state. Showing resumes
     * polling.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            stopContextPolling();
            resetAllInputs();
            pushXInput();
        } else {
            startContextPolling();
        }
    }

    /**
     * Cancels the camera and chord timers first so neither fires on cleared state. It then
     * releases every control, centres the knob and ends any grace. It does not push; refreshMode,
     * hiding, detaching and the ACTION_CANCEL path call pushXInput afterward.
     */
    private void resetAllInputs() {
        uiHandler.removeCallbacks(camResetRunnable);
        uiHandler.removeCallbacks(chordTickRunnable);
        pointerToCtrl.clear();
        for (TouchCtrl c : controls) {
            c.pressed = false;
            c.pressedAtMs = 0;
            c.chordLeadUntilMs = 0;
            c.pulseHoldUntilMs = 0;
        }
        stickPointerId = -1;
        // Putting the knob back on the base makes the next push report zero stick axes.
        stickKnobX = stickBaseX;
        stickKnobY = stickBaseY;
        cameraPointerId = -1;
        camRX = 0;
        camRY = 0;
        activeGraceStance = STANCE_NONE;
        graceUntilMs = 0L;
        lastSentStance = STANCE_NONE;
    }

    /**
     * Lays out everything in units of a tenth of the shorter side, so the layout scales with the
     * screen. X is measured from the left or the right edge and Y mostly from the bottom. Example:
     * 2400x1080 gives unit 108, stickRadius 153.36 and a stick centre of (226.8, 851.04).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-size pass leaves stickRadius at 0, so drawing and stick output stay off until a
        // real size arrives.
        if (w <= 0 || h <= 0) return;

        final float unit = Math.min(w, h) / 10f;

        // One corner effect rounds the sector corners of the wings for fill, glow and stroke
        // alike.
        final CornerPathEffect wingCorner = new CornerPathEffect(unit * 0.14f);
        wingFill.setPathEffect(wingCorner);
        wingStroke.setPathEffect(wingCorner);
        wingGlow.setPathEffect(wingCorner);

        stickRadius = unit * 1.42f;
        stickBaseX = unit * 2.1f;
        stickBaseY = h - unit * 2.12f;
        stickKnobX = stickBaseX;
        stickKnobY = stickBaseY;

        // The base gradient uses absolute coordinates. The knob gradient is centred on the origin
        // because drawJoystick translates to the knob before drawing it.
        stickBaseGrad = new RadialGradient(stickBaseX, stickBaseY, stickRadius,
                new int[]{0x1E0A101A, 0x380E1420, 0x2ADCE8F8},
                new float[]{0f, 0.88f, 1f}, Shader.TileMode.CLAMP);
        stickKnobGrad = new RadialGradient(0f, 0f, stickRadius * 0.36f,
                new int[]{0x24FFFFFF, 0x52EBF4FF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);

        // The two wings form a ring just outside the stick base. Android arc angles run clockwise
        // from the positive x axis, so angel lift covers -98° to -46° (up and slightly right) and
        // demon pull covers -38° to 14° (right), with an 8° gap between them.
        final float wingInner = stickRadius + unit * 0.20f;
        final float wingOuter = stickRadius + unit * 1.22f;
        placeWing(ID_ANGEL_LIFT, stickBaseX, stickBaseY, wingInner, wingOuter, -98f, 52f);
        placeWing(ID_DEMON_PULL, stickBaseX, stickBaseY, wingInner, wingOuter, -38f, 52f);

        // A column of three weapon-cycle buttons near the left edge, spaced 1.13 units apart.
        final float colX = unit * 0.92f;
        final float dpadR = unit * 0.48f;
        placeCircle(ID_CYCLE_GUN, colX, unit * 2.75f, dpadR);
        placeCircle(ID_CYCLE_ANGEL, colX, unit * 3.88f, dpadR);
        placeCircle(ID_CYCLE_DEMON, colX, unit * 5.01f, dpadR);

        // The combat action cluster, placed from the right and bottom edges so it stays in the
        // corner at any aspect ratio.
        final float heroR = unit * 1.04f;
        final float actionR = unit * 0.66f;
        final float subR = unit * 0.66f;
        final float backX = w - unit * 1.88f;
        final float backY = h - unit * 1.72f;
        placeCircle(ID_HUMAN_SWORD, backX, backY, heroR);

        final float dodgeX = w - unit * 4.18f;
        final float dodgeY = h - unit * 1.48f;
        placeCircle(ID_DODGE, dodgeX, dodgeY, actionR);

        final float gunX = w - unit * 3.82f;
        final float gunY = h - unit * 3.04f;
        placeCircle(ID_GUN, gunX, gunY, actionR);

        final float heavyX = w - unit * 2.62f;
        final float heavyY = h - unit * 4.06f;
        placeCircle(ID_HEAVY, heavyX, heavyY, actionR);

        final float jumpX = w - unit * 1.12f;
        final float jumpY = h - unit * 3.94f;
        placeCircle(ID_JUMP, jumpX, jumpY, actionR);

        final float specialX = w - unit * 5.76f;
        final float specialY = h - unit * 1.46f;
        placeCircle(ID_DEVIL_TRIG, specialX, specialY, unit * 0.62f);

        final float angelX = w - unit * 5.46f;
        final float angelY = h - unit * 3.16f;
        placeCircle(ID_ANGEL_ATTACK, angelX, angelY, subR);

        final float demonX = w - unit * 4.22f;
        final float demonY = h - unit * 4.68f;
        placeCircle(ID_DEMON_ATTACK, demonX, demonY, subR);

        // Pause and menu sit 0.72 units either side of the top centre and appear in both layouts.
        final float topY = unit * 0.76f;
        final float startX = w * 0.5f - unit * 0.72f;
        placeCircle(ID_PAUSE, startX, topY, unit * 0.46f);
        placeCircle(ID_MENU, w * 0.5f + unit * 0.72f, topY, unit * 0.46f);

        // A four-way pad on the left, with the face buttons mirrored on the right. They overlap
        // combat controls in screen space, but inMode keeps only one layout drawn and hit tested.
        final float menuCx = unit * 2.45f;
        final float menuCy = h - unit * 2.45f;
        final float menuGap = unit * 1.12f;
        final float menuR = unit * 0.66f;
        placeCircle(ID_NAV_UP, menuCx, menuCy - menuGap, menuR);
        placeCircle(ID_NAV_DOWN, menuCx, menuCy + menuGap, menuR);
        placeCircle(ID_NAV_LEFT, menuCx - menuGap, menuCy, menuR);
        placeCircle(ID_NAV_RIGHT, menuCx + menuGap, menuCy, menuR);

        final float faceCx = w - unit * 2.45f;
        final float faceCy = h - unit * 2.45f;
        final float faceGap = unit * 1.12f;
        final float faceR = unit * 0.68f;
        // A is drawn 8% larger than the other face buttons.
        placeCircle(ID_MENU_A, faceCx, faceCy + faceGap, faceR * 1.08f);
        placeCircle(ID_MENU_B, faceCx + faceGap, faceCy, faceR);
        placeCircle(ID_MENU_X, faceCx - faceGap, faceCy, faceR);
        placeCircle(ID_MENU_Y, faceCx, faceCy - faceGap, faceR);

        // The shoulder row along the top, with the triggers outermost.
        final float tY = unit * 0.95f;
        final float tR = unit * 0.50f;
        placeCircle(ID_MENU_LT, unit * 0.95f, tY, tR);
        placeCircle(ID_MENU_LB, unit * 2.20f, tY, tR);
        placeCircle(ID_MENU_RB, w - unit * 2.20f, tY, tR);
        placeCircle(ID_MENU_RT, w - unit * 0.95f, tY, tR);

        // The chip gets circle geometry too, but findControlAt hit tests it through chipRect, not
        // through that circle.
        final float chipW = unit * 2.7f;
        final float chipH = unit * 0.62f;
        final float chipY = unit * 1.78f;
        chipRect.set(w * 0.5f - chipW * 0.5f, chipY - chipH * 0.5f,
                w * 0.5f + chipW * 0.5f, chipY + chipH * 0.5f);
        final TouchCtrl chip = findById(ID_MODE_CHIP);
        if (chip != null) {
            chip.cx = w * 0.5f; chip.cy = chipY; chip.r = chipH * 0.5f;
        }
        // Base text size for the chip label. drawControlIcon changes it for glyphs and restores it
        // afterward.
        textPaint.setTextSize(unit * 0.30f);
    }

    /**
     * Does nothing for an unknown id. The icon is centred in the circle. The idle gradient is dark
     * with a faint accent at the rim, and the active gradient is the accent with alpha rising
     * toward the rim. Gradients are rebuilt on each layout because they hold absolute coordinates.
     */
    private void placeCircle(int id, float cx, float cy, float r) {
        final TouchCtrl c = findById(id);
        if (c == null) return;
        c.cx = cx;
        c.cy = cy;
        c.r = r;
        c.iconX = cx;
        c.iconY = cy;
        c.iconSize = r * (c.isHero ? 0.75f : 0.74f);
        final int cr = Color.red(c.accentColor);
        final int cg = Color.green(c.accentColor);
        final int cb = Color.blue(c.accentColor);
        c.idleGrad = new RadialGradient(cx, cy, r,
                new int[]{0x3A0A0E18, 0x460E1420, Color.argb(0x1E, cr, cg, cb)},
                new float[]{0f, 0.80f, 1f}, Shader.TileMode.CLAMP);
        c.activeGrad = new RadialGradient(cx, cy, r,
                new int[]{Color.argb(0x7D, cr, cg, cb), Color.argb(0xA5, cr, cg, cb), Color.argb(0xD2, cr, cg, cb)},
                new float[]{0f, 0.72f, 1f}, Shader.TileMode.CLAMP);
    }

    /**
     * Builds an annular sector: the outer arc runs forward, the inner arc runs back, and close
     * joins the ends. The icon sits at the middle angle and middle radius. cx, cy and r are set
     * around the icon so circle-based code has a centre, but hit testing uses the arc fields.
     * Example: angel lift's icon is at -72°, 0.71 units beyond stickRadius.
     */
    private void placeWing(int id, float ox, float oy, float innerR, float outerR,
                           float startDeg, float sweepDeg) {
        final TouchCtrl c = findById(id);
        if (c == null) return;
        c.arcOriginX = ox;
        c.arcOriginY = oy;
        c.innerR = innerR;
        c.outerR = outerR;
        c.startDeg = startDeg;
        c.sweepDeg = sweepDeg;

        c.wingPath.reset();
        final RectF outer = new RectF(ox - outerR, oy - outerR, ox + outerR, oy + outerR);
        final RectF inner = new RectF(ox - innerR, oy - innerR, ox + innerR, oy + innerR);
        // forceMoveTo true starts a new contour after reset instead of drawing a line from the
        // previous point.
        c.wingPath.arcTo(outer, startDeg, sweepDeg, true);
        c.wingPath.arcTo(inner, startDeg + sweepDeg, -sweepDeg, false);
        c.wingPath.close();

        final float midRad = (float) Math.toRadians(startDeg + sweepDeg * 0.5f);
        final float midR = (innerR + outerR) * 0.5f;
        c.iconX = ox + (float) Math.cos(midRad) * midR;
        c.iconY = oy + (float) Math.sin(midRad) * midR;
        c.iconSize = (outerR - innerR) * 0.5f;
        c.cx = c.iconX;
        c.cy = c.iconY;
        c.r = (outerR - innerR) * 0.55f;

        final int cr = Color.red(c.accentColor);
        final int cg = Color.green(c.accentColor);
        final int cb = Color.blue(c.accentColor);
        // Both gradients are centred on the icon with a radius of 1.15 times the band thickness,
        // so the colour fades across the whole sector.
        c.idleGrad = new RadialGradient(c.iconX, c.iconY, (outerR - innerR) * 1.15f,
                new int[]{Color.argb(0x2E, cr, cg, cb), Color.argb(0x3E, 0x0A, 0x10, 0x1A)},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        c.activeGrad = new RadialGradient(c.iconX, c.iconY, (outerR - innerR) * 1.15f,
                new int[]{Color.argb(0x9B, cr, cg, cb), Color.argb(0x69, cr, cg, cb)},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);
    }

    /**
     * Linear scan that returns the first control with the id, or null. Every caller checks for
     * null.
     */
    private TouchCtrl findById(int id) {
        for (TouchCtrl c : controls) if (c.id == id) return c;
        return null;
    }

    /**
     * Nothing is drawn until layout gives the stick a radius. The stance is computed once per
     * frame so the stick rim and the buttons agree. The joystick appears only in combat, and
     * controls are drawn in array order.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stickRadius <= 1f) return;
        final long now = SystemClock.uptimeMillis();
        final int liveStance = computeEffectiveStance(now);

        if (mode == MODE_COMBAT) drawJoystick(canvas, liveStance);

        for (TouchCtrl c : controls) {
            if (!inMode(c)) continue;
            if (c.id == ID_MODE_CHIP) drawModeChip(canvas, c);
            else if (c.isArcWing) drawWingControl(canvas, c, liveStance, now);
            else drawCircleControl(canvas, c, liveStance, now);
        }
    }

    /**
     * The fill darkens while pressed. The outline uses COL_GLYPH_A in menu mode and COL_CRIMSON in
     * combat, and it is more opaque while a manual override is pinned.
     */
    private void drawModeChip(Canvas canvas, TouchCtrl c) {
        final float rr = chipRect.height() * 0.5f;
        fillPaint.setShader(null);
        fillPaint.setColor(c.pressed ? 0x960A0C14 : 0x600A0C14);
        canvas.drawRoundRect(chipRect, rr, rr, fillPaint);
        final int accent = (mode == MODE_MENU) ? COL_GLYPH_A : COL_CRIMSON;
        strokePaint.setStrokeWidth(Math.max(1.2f, dp * 0.8f));
        strokePaint.setColor(Color.argb(manualMode >= 0 ? 0xE6 : 0x96,
                Color.red(accent), Color.green(accent), Color.blue(accent)));
        canvas.drawRoundRect(chipRect, rr, rr, strokePaint);
        textPaint.setColor(0xE1F0F5FF);
        // ascent is negative, so this centres the text. Example: ascent -24 and descent 6 put the
        // baseline 9 px below centreY.
        final float baseline = chipRect.centerY() - (textPaint.descent() + textPaint.ascent()) * 0.5f;
        canvas.drawText(modeLabel(), chipRect.centerX(), baseline, textPaint);
    }

    /**
     * The rim takes the live stance colour and brightens while a finger owns the stick. Four small
     * triangles at 85% of the radius mark the directions. The knob is drawn after translating to
     * its position so the origin-centred knob gradient moves with it.
     */
    private void drawJoystick(Canvas canvas, int liveStance) {
        fillPaint.setShader(stickBaseGrad);
        canvas.drawCircle(stickBaseX, stickBaseY, stickRadius, fillPaint);
        fillPaint.setShader(null);

        final int rimCol = liveStance == STANCE_ANGEL ? COL_ANGEL
                : liveStance == STANCE_DEMON ? COL_DEMON : COL_WHITE;
        strokePaint.setStrokeWidth(Math.max(1.4f, dp * 0.8f));
        strokePaint.setColor(Color.argb(stickPointerId != -1 ? 0xD2 : 0x87,
                Color.red(rimCol), Color.green(rimCol), Color.blue(rimCol)));
        canvas.drawCircle(stickBaseX, stickBaseY, stickRadius, strokePaint);

        iconFill.setColor(0x73E1EBF8);
        final float tickDist = stickRadius * 0.85f;
        final float tickSz = stickRadius * 0.065f;
        drawTinyTriangle(canvas, stickBaseX, stickBaseY - tickDist, tickSz, 0f);
        drawTinyTriangle(canvas, stickBaseX + tickDist, stickBaseY, tickSz, 90f);
        drawTinyTriangle(canvas, stickBaseX, stickBaseY + tickDist, tickSz, 180f);
        drawTinyTriangle(canvas, stickBaseX - tickDist, stickBaseY, tickSz, 270f);

        final float knobR = stickRadius * 0.35f;
        canvas.save();
        canvas.translate(stickKnobX, stickKnobY);
        fillPaint.setShader(stickKnobGrad);
        canvas.drawCircle(0, 0, knobR, fillPaint);
        fillPaint.setShader(null);
        glowPaint.setStrokeWidth(Math.max(2.6f, dp * 1.9f));
        glowPaint.setColor(Color.argb(stickPointerId != -1 ? 0x3A : 0x18,
                Color.red(rimCol), Color.green(rimCol), Color.blue(rimCol)));
        canvas.drawCircle(0, 0, knobR, glowPaint);
        strokePaint.setStrokeWidth(Math.max(1.6f, dp * 0.95f));
        strokePaint.setColor(Color.argb(stickPointerId != -1 ? 0xF5 : 0xB9, 0xF5, 0xFA, 0xFF));
        canvas.drawCircle(0, 0, knobR, strokePaint);
        canvas.restore();
    }

    /**
     * At rotation 0 the triangle points up; 90 points right, and so on. It fills with iconFill,
     * whose colour the caller sets.
     */
    private void drawTinyTriangle(Canvas canvas, float x, float y, float sz, float rotDeg) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotDeg);
        tmpPath.reset();
        tmpPath.moveTo(0, -sz);
        tmpPath.lineTo(sz * 0.85f, sz * 0.7f);
        tmpPath.lineTo(-sz * 0.85f, sz * 0.7f);
        tmpPath.close();
        canvas.drawPath(tmpPath, iconFill);
        canvas.restore();
    }

    /**
     * engaged also covers a running pulse, so a quick tap stays visibly lit for the pulse.
     * stanceLit keeps the wing highlighted while its stance is live through grace after release.
     * Idle icons brighten the accent by 0x4B per channel, capped at 255; engaged icons are white
     * and 7% larger.
     */
    private void drawWingControl(Canvas canvas, TouchCtrl c, int liveStance, long now) {
        final boolean engaged = c.pressed || now < c.pulseHoldUntilMs;
        final boolean stanceLit = engaged
                || (liveStance != STANCE_NONE && liveStance == c.chordStance);
        final int cr = Color.red(c.accentColor), cg = Color.green(c.accentColor), cb = Color.blue(c.accentColor);

        wingFill.setShader(engaged ? c.activeGrad : c.idleGrad);
        canvas.drawPath(c.wingPath, wingFill);
        wingFill.setShader(null);

        wingGlow.setStrokeWidth(Math.max(3.0f, dp * 2.2f));
        wingGlow.setColor(Color.argb(engaged ? 0x5F : stanceLit ? 0x38 : 0x1A, cr, cg, cb));
        canvas.drawPath(c.wingPath, wingGlow);

        wingStroke.setStrokeWidth(Math.max(1.5f, dp * 0.95f));
        wingStroke.setColor(Color.argb(engaged ? 0xFF : stanceLit ? 0xF0 : 0xCD, cr, cg, cb));
        canvas.drawPath(c.wingPath, wingStroke);

        final int iconCol = engaged ? 0xFFFFFFFF
                : Color.argb(0xF5,
                Math.min(0xFF, cr + 0x4B), Math.min(0xFF, cg + 0x4B), Math.min(0xFF, cb + 0x4B));
        drawIcon(canvas, c.icon, c.iconX, c.iconY, c.iconSize * (engaged ? 1.07f : 1.0f), iconCol);
    }

    /**
     * Idle inheritsGrace controls (dodge and heavy in the array) take the live stance colour, so
     * they show which stance a press would keep. The alphas step down from engaged to
     * stance-matched to coloured to hero to plain. The hero and devil trigger controls also get an
     * inner ring at 88% of the radius.
     */
    private void drawCircleControl(Canvas canvas, TouchCtrl c, int liveStance, long now) {
        final boolean engaged = c.pressed || now < c.pulseHoldUntilMs;
        final boolean stanceWarm = c.chordStance != STANCE_NONE
                && liveStance == c.chordStance;
        final int ringColor = (c.inheritsGrace && !engaged && liveStance != STANCE_NONE)
                ? (liveStance == STANCE_ANGEL ? COL_ANGEL : COL_DEMON)
                : c.accentColor;
        final int cr = Color.red(ringColor), cg = Color.green(ringColor), cb = Color.blue(ringColor);

        fillPaint.setShader(engaged ? c.activeGrad : c.idleGrad);
        canvas.drawCircle(c.cx, c.cy, c.r, fillPaint);
        fillPaint.setShader(null);

        final boolean colored = ringColor != COL_WHITE && ringColor != COL_SILVER;
        glowPaint.setStrokeWidth(Math.max(2.6f, (c.isHero ? 2.6f : 2.1f) * dp));
        final int glowAlpha = engaged ? 0x5A : stanceWarm ? 0x37 : colored ? 0x24 : c.isHero ? 0x1C : 0x12;
        glowPaint.setColor(Color.argb(glowAlpha, cr, cg, cb));
        canvas.drawCircle(c.cx, c.cy, c.r, glowPaint);

        final float sw = Math.max(1.4f, (c.isHero ? 1.15f : 0.85f) * dp);
        strokePaint.setStrokeWidth(sw);
        final int strokeAlpha = engaged ? 0xFF : stanceWarm ? 0xF0
                : c.isHero ? 0xE1 : colored ? 0xCD : 0xAA;
        strokePaint.setColor(Color.argb(strokeAlpha, cr, cg, cb));
        canvas.drawCircle(c.cx, c.cy, c.r, strokePaint);

        if (c.isHero || c.id == ID_DEVIL_TRIG) {
            strokePaint.setStrokeWidth(Math.max(1.0f, dp * 0.55f));
            strokePaint.setColor(Color.argb(engaged ? 0x96 : 0x34, cr, cg, cb));
            canvas.drawCircle(c.cx, c.cy, c.r * 0.88f, strokePaint);
        }

        final int icCol = engaged ? 0xFFFFFFFF
                : colored ? Color.argb(0xF5, Math.min(0xFF, cr + 0x46), Math.min(0xFF, cg + 0x46), Math.min(0xFF, cb + 0x46))
                : 0xF2F6FAFF;
        drawControlIcon(canvas, c, c.iconSize * (engaged ? 1.07f : 1.0f), icCol);
    }

    /**
     * Translates to the icon centre so each routine draws around the origin in units of s. save
     * and restore undo any rotate or scale a routine applies. Icons with no case draw nothing.
     */
    private void drawIcon(Canvas canvas, int icon, float cx, float cy, float s, int color) {
        iconFill.setColor(color);
        iconStroke.setColor(color);
        iconStroke.setStrokeWidth(Math.max(2.0f, s * 0.13f));
        canvas.save();
        canvas.translate(cx, cy);
        switch (icon) {
            case ICON_SWORD: drawSwordIcon(canvas, s); break;
            case ICON_DODGE: drawDodgeIcon(canvas, s); break;
            case ICON_GUNS: drawTwinGunsIcon(canvas, s); break;
            case ICON_PISTOL_MINI: drawSinglePistolIcon(canvas, s); break;
            case ICON_HEAVY_SLASH: drawHeavySlashIcon(canvas, s); break;
            case ICON_JUMP: drawJumpIcon(canvas, s); break;
            case ICON_ANGEL_WING: drawAngelWingIcon(canvas, s); break;
            case ICON_DEMON_FLAME: drawDemonFlameIcon(canvas, s); break;
            case ICON_ANGEL_SCYTHE: drawScytheIcon(canvas, s); break;
            case ICON_DEMON_AXE: drawAxeIcon(canvas, s); break;
            case ICON_DT_FLAME: drawDtFlameIcon(canvas, s); break;
            case ICON_PAUSE: drawPauseIcon(canvas, s); break;
            case ICON_MENU: drawMenuIcon(canvas, s); break;
            default: break;
        }
        canvas.restore();
    }

    /**
     * Glyph text uses 1.45 times s for one letter and 1.05 times s for longer labels such as LB,
     * so two characters fit. The shared text size is restored afterward. Chevrons point up at 0°
     * and are turned by iconRot to match their direction.
     */
    private void drawControlIcon(Canvas canvas, TouchCtrl c, float s, int color) {
        if (c.icon == ICON_GLYPH && c.label != null) {
            textPaint.setColor(color);
            final float old = textPaint.getTextSize();
            textPaint.setTextSize(s * (c.label.length() > 1 ? 1.05f : 1.45f));
            final float baseline = c.iconY - (textPaint.descent() + textPaint.ascent()) * 0.5f;
            canvas.drawText(c.label, c.iconX, baseline, textPaint);
            textPaint.setTextSize(old);
            return;
        }
        if (c.icon == ICON_CHEVRON) {
            iconStroke.setColor(color);
            iconStroke.setStrokeWidth(Math.max(2.4f, s * 0.20f));
            canvas.save();
            canvas.translate(c.iconX, c.iconY);
            canvas.rotate(c.iconRot);
            tmpPath.reset();
            tmpPath.moveTo(-s * 0.55f, s * 0.25f);
            tmpPath.lineTo(0, -s * 0.32f);
            tmpPath.lineTo(s * 0.55f, s * 0.25f);
            canvas.drawPath(tmpPath, iconStroke);
            canvas.restore();
            return;
        }
        drawIcon(canvas, c.icon, c.iconX, c.iconY, s, color);
    }

    /**
     * The rotation stays inside drawIcon's save, so it does not leak. The routine fills a blade, a
     * crossguard, a grip and a pommel.
     */
    private void drawSwordIcon(Canvas c, float s) {
        c.rotate(-42f);
        tmpPath.reset();
        tmpPath.moveTo(0, -s * 1.02f);
        tmpPath.lineTo(s * 0.17f, -s * 0.68f);
        tmpPath.lineTo(s * 0.14f, s * 0.30f);
        tmpPath.lineTo(-s * 0.14f, s * 0.30f);
        tmpPath.lineTo(-s * 0.17f, -s * 0.68f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        tmpPath.reset();
        tmpPath.moveTo(-s * 0.44f, s * 0.24f);
        tmpPath.lineTo(-s * 0.26f, s * 0.38f);
        tmpPath.lineTo(s * 0.26f, s * 0.38f);
        tmpPath.lineTo(s * 0.44f, s * 0.24f);
        tmpPath.lineTo(s * 0.30f, s * 0.46f);
        tmpPath.lineTo(-s * 0.30f, s * 0.46f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        tmpRect.set(-s * 0.075f, s * 0.44f, s * 0.075f, s * 0.86f);
        c.drawRoundRect(tmpRect, s * 0.04f, s * 0.04f, iconFill);
        c.drawCircle(0, s * 0.92f, s * 0.11f, iconFill);
    }

    /**
     * A filled bolt shape with three short speed lines trailing to its left, drawn with a thinner
     * stroke.
     */
    private void drawDodgeIcon(Canvas c, float s) {
        tmpPath.reset();
        tmpPath.moveTo(-s * 0.42f, -s * 0.72f);
        tmpPath.lineTo(s * 0.74f, -s * 0.10f);
        tmpPath.lineTo(s * 0.08f, s * 0.05f);
        tmpPath.lineTo(s * 0.60f, s * 0.70f);
        tmpPath.lineTo(-s * 0.56f, s * 0.14f);
        tmpPath.lineTo(0, -s * 0.04f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        iconStroke.setStrokeWidth(Math.max(1.8f, s * 0.10f));
        c.drawLine(-s * 0.86f, -s * 0.36f, -s * 0.38f, -s * 0.36f, iconStroke);
        c.drawLine(-s * 0.92f, s * 0.02f, -s * 0.48f, s * 0.02f, iconStroke);
        c.drawLine(-s * 0.78f, s * 0.40f, -s * 0.38f, s * 0.40f, iconStroke);
    }

    /**
     * scale(-1, 1) mirrors the second pistol. Each copy has its own save and restore so the mirror
     * and tilt do not build up.
     */
    private void drawTwinGunsIcon(Canvas c, float s) {
        for (int side = -1; side <= 1; side += 2) {
            c.save();
            c.scale(side, 1f);
            c.rotate(-25f);
            tmpPath.reset();
            tmpPath.moveTo(-s * 0.40f, -s * 0.28f);
            tmpPath.lineTo(s * 0.86f, -s * 0.28f);
            tmpPath.lineTo(s * 0.86f, -s * 0.02f);
            tmpPath.lineTo(-s * 0.04f, -s * 0.02f);
            tmpPath.lineTo(-s * 0.20f, s * 0.58f);
            tmpPath.lineTo(-s * 0.48f, s * 0.52f);
            tmpPath.lineTo(-s * 0.32f, -s * 0.04f);
            tmpPath.lineTo(-s * 0.44f, -s * 0.10f);
            tmpPath.close();
            c.drawPath(tmpPath, iconFill);
            c.restore();
        }
    }

    /**
     * Rotated inside drawIcon's save, like the other tilted icons.
     */
    private void drawSinglePistolIcon(Canvas c, float s) {
        c.rotate(-16f);
        tmpPath.reset();
        tmpPath.moveTo(-s * 0.66f, -s * 0.34f);
        tmpPath.lineTo(s * 0.84f, -s * 0.34f);
        tmpPath.lineTo(s * 0.84f, -s * 0.02f);
        tmpPath.lineTo(-s * 0.08f, -s * 0.02f);
        tmpPath.lineTo(-s * 0.28f, s * 0.64f);
        tmpPath.lineTo(-s * 0.60f, s * 0.58f);
        tmpPath.lineTo(-s * 0.44f, -s * 0.02f);
        tmpPath.lineTo(-s * 0.70f, -s * 0.10f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * Two crescents built from paired curves that meet at their start and end points.
     */
    private void drawHeavySlashIcon(Canvas c, float s) {
        tmpPath.reset();
        tmpPath.moveTo(-s * 0.72f, s * 0.68f);
        tmpPath.cubicTo(s * 0.66f, s * 0.60f, s * 0.82f, -s * 0.54f, -s * 0.18f, -s * 0.84f);
        tmpPath.cubicTo(s * 0.36f, -s * 0.38f, s * 0.26f, s * 0.28f, -s * 0.72f, s * 0.68f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        tmpPath.reset();
        tmpPath.moveTo(-s * 0.66f, s * 0.32f);
        tmpPath.quadTo(s * 0.10f, s * 0.10f, -s * 0.16f, -s * 0.48f);
        tmpPath.quadTo(s * 0.28f, -s * 0.02f, -s * 0.66f, s * 0.32f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * Two stacked upward chevrons, filled as closed outlines.
     */
    private void drawJumpIcon(Canvas c, float s) {
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.80f);
        tmpPath.lineTo(s * 0.74f, -s * 0.08f);
        tmpPath.lineTo(s * 0.50f, s * 0.10f);
        tmpPath.lineTo(0f, -s * 0.38f);
        tmpPath.lineTo(-s * 0.50f, s * 0.10f);
        tmpPath.lineTo(-s * 0.74f, -s * 0.08f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.14f);
        tmpPath.lineTo(s * 0.60f, s * 0.46f);
        tmpPath.lineTo(s * 0.40f, s * 0.64f);
        tmpPath.lineTo(0f, s * 0.22f);
        tmpPath.lineTo(-s * 0.40f, s * 0.64f);
        tmpPath.lineTo(-s * 0.60f, s * 0.46f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * Each wing is drawn once per side, mirrored by scale. A small diamond between them is drawn
     * after the loop in unmirrored space.
     */
    private void drawAngelWingIcon(Canvas c, float s) {
        for (int side = -1; side <= 1; side += 2) {
            c.save();
            c.scale(side, 1f);
            tmpPath.reset();
            tmpPath.moveTo(s * 0.08f, s * 0.44f);
            tmpPath.cubicTo(s * 0.42f, s * 0.46f, s * 0.88f, s * 0.06f, s * 1.02f, -s * 0.52f);
            tmpPath.lineTo(s * 0.68f, -s * 0.18f);
            tmpPath.lineTo(s * 0.76f, -s * 0.56f);
            tmpPath.lineTo(s * 0.44f, -s * 0.14f);
            tmpPath.lineTo(s * 0.48f, -s * 0.48f);
            tmpPath.cubicTo(s * 0.26f, -s * 0.16f, s * 0.14f, s * 0.12f, s * 0.08f, s * 0.44f);
            tmpPath.close();
            c.drawPath(tmpPath, iconFill);
            c.restore();
        }
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.62f);
        tmpPath.lineTo(s * 0.16f, -s * 0.32f);
        tmpPath.lineTo(0f, -s * 0.40f);
        tmpPath.lineTo(-s * 0.16f, -s * 0.32f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * Four curves, symmetric about the y axis, form a closed flame with a point at the top.
     */
    private void drawDemonFlameIcon(Canvas c, float s) {
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.82f);
        tmpPath.cubicTo(s * 0.24f, -s * 0.44f, s * 0.44f, -s * 0.28f, s * 0.36f, -s * 0.58f);
        tmpPath.cubicTo(s * 0.72f, -s * 0.16f, s * 0.66f, s * 0.48f, 0f, s * 0.76f);
        tmpPath.cubicTo(-s * 0.66f, s * 0.48f, -s * 0.72f, -s * 0.16f, -s * 0.36f, -s * 0.58f);
        tmpPath.cubicTo(-s * 0.44f, -s * 0.28f, -s * 0.24f, -s * 0.44f, 0f, -s * 0.82f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * The handle is stroked and the blade is filled, with a thicker stroke than drawIcon's
     * default.
     */
    private void drawScytheIcon(Canvas c, float s) {
        iconStroke.setStrokeWidth(Math.max(2.2f, s * 0.15f));
        c.drawLine(-s * 0.58f, s * 0.72f, s * 0.36f, -s * 0.58f, iconStroke);
        tmpPath.reset();
        tmpPath.moveTo(s * 0.38f, -s * 0.62f);
        tmpPath.cubicTo(-s * 0.08f, -s * 0.88f, -s * 0.74f, -s * 0.54f, -s * 0.76f, s * 0.04f);
        tmpPath.cubicTo(-s * 0.48f, -s * 0.34f, -s * 0.04f, -s * 0.46f, s * 0.26f, -s * 0.38f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * The 36° tilt applies to the handle and to both mirrored blades.
     */
    private void drawAxeIcon(Canvas c, float s) {
        c.rotate(36f);
        iconStroke.setStrokeWidth(Math.max(2.4f, s * 0.16f));
        c.drawLine(0f, -s * 0.80f, 0f, s * 0.84f, iconStroke);
        for (int side = -1; side <= 1; side += 2) {
            c.save();
            c.scale(side, 1f);
            tmpPath.reset();
            tmpPath.moveTo(s * 0.06f, -s * 0.56f);
            tmpPath.cubicTo(s * 0.42f, -s * 0.68f, s * 0.72f, -s * 0.56f, s * 0.76f, -s * 0.24f);
            tmpPath.cubicTo(s * 0.72f, s * 0.08f, s * 0.40f, s * 0.14f, s * 0.06f, -s * 0.02f);
            tmpPath.close();
            c.drawPath(tmpPath, iconFill);
            c.restore();
        }
    }

    /**
     * The inner cutout changes iconFill's colour. drawIcon sets the colour again on its next call,
     * so later icons are not affected.
     */
    private void drawDtFlameIcon(Canvas c, float s) {
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.88f);
        tmpPath.cubicTo(s * 0.28f, -s * 0.38f, s * 0.70f, -s * 0.08f, s * 0.56f, s * 0.46f);
        tmpPath.cubicTo(s * 0.44f, s * 0.74f, s * 0.18f, s * 0.82f, 0f, s * 0.82f);
        tmpPath.cubicTo(-s * 0.18f, s * 0.82f, -s * 0.44f, s * 0.74f, -s * 0.56f, s * 0.46f);
        tmpPath.cubicTo(-s * 0.70f, -s * 0.08f, -s * 0.28f, -s * 0.38f, 0f, -s * 0.88f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
        iconFill.setColor(0x9B14080C);
        tmpPath.reset();
        tmpPath.moveTo(0f, -s * 0.05f);
        tmpPath.cubicTo(s * 0.22f, s * 0.22f, s * 0.18f, s * 0.54f, 0f, s * 0.62f);
        tmpPath.cubicTo(-s * 0.18f, s * 0.54f, -s * 0.22f, s * 0.22f, 0f, -s * 0.05f);
        tmpPath.close();
        c.drawPath(tmpPath, iconFill);
    }

    /**
     * Two rounded bars, each gap away from centre.
     */
    private void drawPauseIcon(Canvas c, float s) {
        final float bw = s * 0.28f;
        final float bh = s * 0.70f;
        final float gap = s * 0.17f;
        tmpRect.set(-gap - bw, -bh, -gap, bh);
        c.drawRoundRect(tmpRect, bw * 0.35f, bw * 0.35f, iconFill);
        tmpRect.set(gap, -bh, gap + bw, bh);
        c.drawRoundRect(tmpRect, bw * 0.35f, bw * 0.35f, iconFill);
    }

    /**
     * Three stroked lines spaced 0.48 s apart.
     */
    private void drawMenuIcon(Canvas c, float s) {
        iconStroke.setStrokeWidth(Math.max(2.0f, s * 0.15f));
        final float hw = s * 0.68f;
        final float dy = s * 0.48f;
        c.drawLine(-hw, -dy, hw, -dy, iconStroke);
        c.drawLine(-hw, 0f, hw, 0f, iconStroke);
        c.drawLine(-hw, dy, hw, dy, iconStroke);
    }

    /**
     * Returns true for down, up, cancel and move, so the view keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int idx = event.getActionIndex();
        final int pid = event.getPointerId(idx);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final float x = event.getX(idx);
                final float y = event.getY(idx);
                boolean needsDraw = false;
                // Controls take priority. The stick and camera only get touches that miss every
                // control in the current layout.
                final TouchCtrl hit = findControlAt(x, y);
                if (hit != null) {
                    onControlDown(hit);
                    pointerToCtrl.put(pid, hit);
                    needsDraw = true;
                } else if (mode == MODE_COMBAT) {
                    // The left 44% of the width is the stick zone and the rest is the camera zone.
                    // Each zone takes one finger, so extra fingers there are ignored, and in menu
                    // mode a touch that misses is ignored too.
                    if (stickPointerId == -1 && x < getWidth() * 0.44f) {
                        stickPointerId = pid;
                        updateStick(x, y);
                        needsDraw = true;
                    } else if (cameraPointerId == -1 && x >= getWidth() * 0.44f) {
                        cameraPointerId = pid;
                        lastCamX = x;
                        // The first camera touch only records a position; axes change on the next
                        // move.
                        lastCamY = y;
                    }
                }
                // Pushing on every down lets a press reach the engine in the same event.
                pushXInput();
                if (needsDraw) { lastStickDrawMs = SystemClock.uptimeMillis(); invalidate(); }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean needsDraw = false;
                // The control is found by pointer id, not by position, so it is released even if
                // the finger moved off it.
                final TouchCtrl c = pointerToCtrl.remove(pid);
                if (c != null) { onControlUp(c); needsDraw = true; }
                // Cancel releases the stick and the camera whichever pointer the event names.
                if (pid == stickPointerId || action == MotionEvent.ACTION_CANCEL) {
                    if (stickPointerId != -1) needsDraw = true;
                    stickPointerId = -1;
                    stickKnobX = stickBaseX;
                    stickKnobY = stickBaseY;
                }
                if (pid == cameraPointerId || action == MotionEvent.ACTION_CANCEL) {
                    cameraPointerId = -1;
                    uiHandler.removeCallbacks(camResetRunnable);
                    camRX = 0;
                    camRY = 0;
                }
                // Cancel also drops controls still held by other fingers, because the system will
                // send them no release.
                if (action == MotionEvent.ACTION_CANCEL) { resetAllInputs(); needsDraw = true; }
                pushXInput();
                if (needsDraw) { lastStickDrawMs = SystemClock.uptimeMillis(); invalidate(); }
                return true;
            }
            // One move event carries every active pointer, so each is checked against the stick
            // and camera owners.
            case MotionEvent.ACTION_MOVE: {
                boolean stickMoved = false;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    final int mpid = event.getPointerId(i);
                    final float x = event.getX(i);
                    final float y = event.getY(i);
                    if (mpid == stickPointerId) { updateStick(x, y); stickMoved = true; }
                    else if (mpid == cameraPointerId) {
                        // Pixel movement times 650, with Y flipped so an upward drag is positive.
                        // Example: 10 px right gives 6500, and 60 px gives 39000, which clampStick
                        // cuts to 32767.
                        final float dx = (x - lastCamX) * 650f;
                        final float dy = (lastCamY - y) * 650f;
                        lastCamX = x; lastCamY = y;
                        camRX = clampStick(Math.round(dx));
                        camRY = clampStick(Math.round(dy));
                        uiHandler.removeCallbacks(camResetRunnable);
                        // Restarting the 55 ms reset on every move keeps the camera turning only
                        // while the finger moves.
                        uiHandler.postDelayed(camResetRunnable, 55);
                    }
                }
                pushXInput();
                if (stickMoved) {
                    final long now = SystemClock.uptimeMillis();
                    // Axes are pushed on every event, but redraws are held to about one per 16 ms.
                    if (now - lastStickDrawMs >= 16L) { lastStickDrawMs = now; invalidate(); }
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * pressedAtMs lets computeEffectiveStance pick the latest stance press. The chip only records
     * the press; its action runs on release.
     */
    private void onControlDown(TouchCtrl c) {
        final long now = SystemClock.uptimeMillis();
        c.pressed = true;
        c.pressedAtMs = now;

        if (c.id == ID_MODE_CHIP) return;

        // Menu-only controls skip chord logic, but get a minimum pulse so the engine sees even a
        // quick tap for 55 ms.
        if ((c.modes & M_COMBAT) == 0) {
            c.pulseHoldUntilMs = now + CHORD_MIN_PULSE_MS;
            scheduleNextChordTick(now);
            return;
        }

        // Pressing a stance control cancels trailing pulses of other released stance controls, so
        // an old stance does not stay live, and starts the grace window from now.
        if (c.chordStance != STANCE_NONE) {
            for (TouchCtrl other : controls) {
                if (other != c && !other.pressed && other.chordStance != STANCE_NONE) {
                    other.chordLeadUntilMs = 0;
                    other.pulseHoldUntilMs = 0;
                }
            }
            activeGraceStance = c.chordStance;
            graceUntilMs = now + effectiveGraceMs(c);
            // If the stance was already sent, the trigger is down and the button can go out at
            // once. Otherwise the button waits CHORD_LEAD_MS. Example: at t=5000 the push sends a
            // full left trigger without bit 0x4000; the tick at 5020 adds the bit and the pulse
            // runs to 5075.
            if (lastSentStance == c.chordStance) {
                c.chordLeadUntilMs = 0;
                c.pulseHoldUntilMs = now + CHORD_MIN_PULSE_MS;
            } else {
                c.chordLeadUntilMs = now + CHORD_LEAD_MS;
                c.pulseHoldUntilMs = c.chordLeadUntilMs + CHORD_MIN_PULSE_MS;
            }
            scheduleNextChordTick(now);
        } else if (c.resetsGrace) {
            clearAllChordTrails();
        } else if (c.inheritsGrace && activeGraceStance != STANCE_NONE && now < graceUntilMs) {
            graceUntilMs = Math.max(graceUntilMs, now + 260L);
            scheduleNextChordTick(now);
        }
    }

    /**
     * A chip release cycles the mode and nothing else. Every other release first updates menu
     * tracking.
     */
    private void onControlUp(TouchCtrl c) {
        final long now = SystemClock.uptimeMillis();
        c.pressed = false;
        if (c.id == ID_MODE_CHIP) { cycleManualMode(); return; }
        onMenuTrackingRelease(c);

        // A pulse that has not ended yet is kept, so a short tap still lasts 55 ms; the scheduled
        // tick ends it.
        if ((c.modes & M_COMBAT) == 0) {
            if (c.pulseHoldUntilMs <= now) c.pulseHoldUntilMs = 0;
            scheduleNextChordTick(now);
            return;
        }

        // Grace ends at the later of pulse end plus 45 ms and now plus the control's grace.
        // Example: angel lift pressed at 5000 and released at 5030 gives max(5120, 5430) = 5430.
        // It changes grace only if this stance is still the active one.
        if (c.chordStance != STANCE_NONE) {
            final long grace = effectiveGraceMs(c);
            final long minEnd = Math.max(
                    c.pulseHoldUntilMs + CHORD_RELEASE_TRAIL_MS, now + grace);
            if (activeGraceStance == c.chordStance) graceUntilMs = Math.max(graceUntilMs, minEnd);
            scheduleNextChordTick(now);
        } else if (c.inheritsGrace && activeGraceStance != STANCE_NONE
                && now >= graceUntilMs && !isAnyStanceButtonHeld(activeGraceStance)) {
            activeGraceStance = STANCE_NONE;
            graceUntilMs = 0;
        }
    }

    /**
     * With the toggle off, every stance control trails its release by CHORD_RELEASE_TRAIL_MS,
     * whatever its own grace.
     */
    private long effectiveGraceMs(TouchCtrl c) {
        return comboFlowGraceEnabled ? c.comboGraceMs : CHORD_RELEASE_TRAIL_MS;
    }

    /**
     * Controls still held keep their timers; only released ones are cleared.
     */
    private void clearAllChordTrails() {
        activeGraceStance = STANCE_NONE;
        graceUntilMs = 0;
        for (TouchCtrl o : controls)
            if (!o.pressed) { o.chordLeadUntilMs = 0; o.pulseHoldUntilMs = 0; }
    }

    /**
     * Ends passed lead and pulse timers, and ends grace once it has expired and no qualifying
     * button holds it. It always pushes, because button bits appear after a lead and disappear
     * after a pulse even when nothing is redrawn.
     */
    private void onChordTick() {
        final long now = SystemClock.uptimeMillis();
        boolean visualChanged = false;
        for (TouchCtrl c : controls) {
            if (c.chordLeadUntilMs > 0 && now >= c.chordLeadUntilMs) {
                c.chordLeadUntilMs = 0; visualChanged = true;
            }
            if (!c.pressed && c.pulseHoldUntilMs > 0 && now >= c.pulseHoldUntilMs) {
                c.pulseHoldUntilMs = 0; visualChanged = true;
            }
        }

        if (activeGraceStance != STANCE_NONE && now >= graceUntilMs
                && !isAnyStanceButtonHeld(activeGraceStance)) {
            activeGraceStance = STANCE_NONE; graceUntilMs = 0; visualChanged = true;
        }
        pushXInput();
        scheduleNextChordTick(now);
        if (visualChanged) invalidate();
    }

    /**
     * Counts pressed controls of that stance and also any pressed inheritsGrace control of any
     * stance, so holding dodge keeps a stance alive.
     */
    private boolean isAnyStanceButtonHeld(int stance) {
        for (TouchCtrl c : controls)
            if (c.pressed && (c.chordStance == stance || c.inheritsGrace)) return true;
        return false;
    }

    /**
     * Keeps one pending tick at the earliest future deadline among leads, pulses of released
     * controls and grace. With no deadline left, no tick is posted and the chain stops. Example:
     * deadlines at +20 and +75 tick at 20, then reschedule for the remaining 55. The delay is at
     * least 4 ms.
     */
    private void scheduleNextChordTick(long now) {
        uiHandler.removeCallbacks(chordTickRunnable);
        long nextDelay = Long.MAX_VALUE;
        for (TouchCtrl c : controls) {
            if (c.chordLeadUntilMs > now) nextDelay = Math.min(nextDelay, c.chordLeadUntilMs - now);
            if (!c.pressed && c.pulseHoldUntilMs > now)
                nextDelay = Math.min(nextDelay, c.pulseHoldUntilMs - now);
        }
        if (activeGraceStance != STANCE_NONE && graceUntilMs > now)
            nextDelay = Math.min(nextDelay, graceUntilMs - now);
        if (nextDelay != Long.MAX_VALUE)
            uiHandler.postDelayed(chordTickRunnable, Math.max(4L, nextDelay));
    }

    /**
     * Among stance controls that are pressed or still pulsing, the most recent press wins; >= lets
     * a later array entry win a tie. If none qualify, the grace stance applies while unexpired or
     * held. Otherwise there is no stance.
     */
    private int computeEffectiveStance(long now) {
        int bestStance = STANCE_NONE;
        long bestTime = -1;
        for (TouchCtrl c : controls) {
            if (c.chordStance == STANCE_NONE) continue;
            if (!c.pressed && now >= c.pulseHoldUntilMs) continue;
            if (c.pressedAtMs >= bestTime) { bestTime = c.pressedAtMs; bestStance = c.chordStance; }
        }
        if (bestStance != STANCE_NONE) return bestStance;
        if (activeGraceStance != STANCE_NONE
                && (now < graceUntilMs || isAnyStanceButtonHeld(activeGraceStance)))
            return activeGraceStance;
        return STANCE_NONE;
    }

    /**
     * Checks in priority order: the chip with 35% padding, then the wings in array order, then the
     * nearest circle control within 1.15 times its radius.
     */
    private TouchCtrl findControlAt(float x, float y) {
        final float chipPad = chipRect.height() * 0.35f;
        if (x >= chipRect.left - chipPad && x <= chipRect.right + chipPad
                && y >= chipRect.top - chipPad && y <= chipRect.bottom + chipPad) {
            final TouchCtrl chip = findById(ID_MODE_CHIP);
            if (chip != null) return chip;
        }
        for (TouchCtrl c : controls) {
            if (!c.isArcWing || !inMode(c)) continue;
            // The radial test pads the band by 10% of its thickness. The angle test widens the arc
            // by 2.5° each side. atan2 with screen Y pointing down uses the same clockwise angles
            // as arcTo.
            final float dx = x - c.arcOriginX, dy = y - c.arcOriginY;
            final float dist = (float) Math.hypot(dx, dy);
            final float pad = (c.outerR - c.innerR) * 0.10f;
            if (dist < c.innerR - pad || dist > c.outerR + pad) continue;
            final float deg = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (isAngleInArc(deg, c.startDeg - 2.5f, c.sweepDeg + 5f)) return c;
        }
        TouchCtrl best = null;
        float bestDistSq = Float.MAX_VALUE;
        for (TouchCtrl c : controls) {
            if (c.isArcWing || !inMode(c) || c.id == ID_MODE_CHIP) continue;
            final float dx = x - c.cx, dy = y - c.cy;
            final float hr = c.r * 1.15f;
            final float d2 = dx * dx + dy * dy;
            // When enlarged circles overlap, the control whose centre is nearest wins.
            if (d2 <= hr * hr && d2 < bestDistSq) { bestDistSq = d2; best = c; }
        }
        return best;
    }

    /**
     * Brings the offset from the start into [0, 360) before comparing with the sweep. Example:
     * start -40.5 and sweep 57; 10° gives 50.5, inside; 170° gives 210.5, outside.
     */
    private static boolean isAngleInArc(float deg, float startDeg, float sweepDeg) {
        float rel = deg - startDeg;
        while (rel < 0) rel += 360f;
        while (rel >= 360f) rel -= 360f;
        return rel <= sweepDeg;
    }

    /**
     * Beyond the rim the knob is pulled back onto the rim in the same direction. The 0.001 check
     * keeps the division away from zero. Example: radius 150 and a finger 300 px right put the
     * knob 150 px right, which is a full positive X axis.
     */
    private void updateStick(float x, float y) {
        float dx = x - stickBaseX, dy = y - stickBaseY;
        final float dist = (float) Math.hypot(dx, dy);
        if (dist > stickRadius && dist > 0.001f) {
            dx = dx / dist * stickRadius;
            dy = dy / dist * stickRadius;
        }
        stickKnobX = stickBaseX + dx;
        stickKnobY = stickBaseY + dy;
    }

    /**
     * Controls outside the current layout or still in their lead delay add no bits. Each trigger
     * is full (255) for its stance or its menu glyph and 0 otherwise. Stick axes scale the knob
     * offset by the radius, with Y flipped so up is positive, and are zero in menu mode.
     */
    private void pushXInput() {
        final long now = SystemClock.uptimeMillis();
        final int stance = computeEffectiveStance(now);
        int mask = 0;
        boolean menuLt = false, menuRt = false;

        for (TouchCtrl c : controls) {
            final boolean active = c.pressed || now < c.pulseHoldUntilMs;
            if (!active) continue;
            if (!inMode(c) || now < c.chordLeadUntilMs) continue;

            if (c.id == ID_MENU_LT) menuLt = true;
            if (c.id == ID_MENU_RT) menuRt = true;
            mask |= c.xinputMask;
        }
        // Recorded for onControlDown's check on whether a new stance press needs a lead delay.
        lastSentStance = stance;

        final int lt = (stance == STANCE_ANGEL || menuLt) ? 255 : 0;
        final int rt = (stance == STANCE_DEMON || menuRt) ? 255 : 0;

        final boolean liveStick = mode == MODE_COMBAT && stickRadius > 1f;
        int lx = 0, ly = 0;
        if (liveStick) {
            // Example: a knob 76.7 px right with radius 153.4 gives 0.5, and 0.5 times 32767
            // rounds to 16384.
            lx = clampStick(Math.round(((stickKnobX - stickBaseX) / stickRadius) * 32767f));
            ly = clampStick(Math.round(((stickBaseY - stickKnobY) / stickRadius) * 32767f));
        }
        NativeEngineBridge.nativeUpdateXInput(mask, lt, rt, lx, ly, camRX, camRY, false);
    }

    /**
     * Keeps values in the signed 16-bit stick range, from -32768 to 32767.
     */
    private static int clampStick(int v) {
        if (v > 32767) return 32767;
        if (v < -32768) return -32768;
        return v;
    }

    /**
     * Final fields hold fixed configuration. The geometry fields are written by placeCircle and
     * placeWing, and the pressed and timer fields by touch handling. modes defaults to combat
     * only.
     */
    private static final class TouchCtrl {
        final int id;
        final int icon;
        final int accentColor;
        final boolean isArcWing;
        final int chordStance;
        final int xinputMask;
        final long comboGraceMs;
        final boolean resetsGrace;
        final boolean inheritsGrace;
        final boolean isHero;
        int modes = M_COMBAT;

        float cx, cy, r;
        float iconX, iconY, iconSize, iconRot;
        float arcOriginX, arcOriginY, innerR, outerR, startDeg, sweepDeg;
        String label;

        final Path wingPath = new Path();
        RadialGradient idleGrad, activeGrad;
        boolean pressed;
        /**
         * Uptime milliseconds, with 0 meaning unset. The lead and pulse checks treat 0 as already
         * expired.
         */
        long pressedAtMs, chordLeadUntilMs, pulseHoldUntilMs;

        TouchCtrl(int id, int icon, int accentColor, boolean isArcWing,
                  int chordStance, int xinputMask, long comboGraceMs,
                  boolean resetsGrace, boolean inheritsGrace, boolean isHero) {
            this.id = id;
            this.icon = icon;
            this.accentColor = accentColor;
            this.isArcWing = isArcWing;
            this.chordStance = chordStance;
            this.xinputMask = xinputMask;
            this.comboGraceMs = comboGraceMs;
            this.resetsGrace = resetsGrace;
            this.inheritsGrace = inheritsGrace;
            this.isHero = isHero;
        }

        /**
         * A plain control with no stance, no grace, no grace flags and no hero styling, shown in
         * the given modes.
         */
        static TouchCtrl simple(int id, int icon, int color, int xinputMask, int modes) {
            final TouchCtrl c = new TouchCtrl(id, icon, color, false, STANCE_NONE,
                    xinputMask, 0L, false, false, false);
            c.modes = modes;
            return c;
        }

        /**
         * Each setter returns this so it can be chained inside the controls array initializer.
         */
        TouchCtrl glyph(String text) { label = text; return this; }
        TouchCtrl rot(float deg) { iconRot = deg; return this; }
        TouchCtrl inModes(int m) { modes = m; return this; }
    }
}
