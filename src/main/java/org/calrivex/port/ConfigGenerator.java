/*
 * Builds the engine, input and rendering ini files under a UserData tree below the given
 * directory, tuned by one of three numeric presets. writeMobileConfigs first creates the directory
 * tree. It then picks texture, shadow, pool and cloth settings for the preset, takes a render size
 * from computeRenderSize, and always rewrites the two generated ini files in Config. An existing
 * engine ini of more than 1 KB in the per-user game config path is patched in place instead, and
 * so is the rendering ini beside it. patchExistingIni does the patching: it replaces only the
 * values of listed keys and copies every other line. Each file is written whole as UTF-8,
 * replacing its previous contents.
 */
package org.calrivex.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes UserData/Config/*.ini with quality tiers and resolution presets.
 */
public final class ConfigGenerator {

    /**
     * Presets are compared by value and by order: preset >= PRESET_BALANCED_900P turns on
     * high-resolution textures, so the order 0, 1, 2 matters. Any other int falls into the 720p
     * tier in both switches.
     */
    public static final int PRESET_PERFORMANCE_720P = 0;
    public static final int PRESET_BALANCED_900P = 1;
    public static final int PRESET_HIGH_1080P = 2;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private ConfigGenerator() {}

    /** Picks a landscape render size for the preset, clamped to the panel size. */
    public static int[] computeRenderSize(int preset, int panelW, int panelH) {
        // Width takes the longer panel side and height the shorter, so the result is landscape in
        // either orientation. The height floor of 1 keeps the aspect division below from dividing
        // by zero. For example, a 1080x2400 portrait panel becomes sw=2400, sh=1080.
        int sw = Math.max(panelW, panelH);
        int sh = Math.max(1, Math.min(panelW, panelH));
        // A panel smaller than 320x240, including zero or negative sizes, is treated as 1280x720.
        if (sw < 320 || sh < 240) {
            sw = 1280;
            sh = 720;
        }

        int targetH;
        switch (preset) {
            case PRESET_BALANCED_900P:
                targetH = 900;
                break;
            case PRESET_HIGH_1080P:
                targetH = 1080;
                break;
            case PRESET_PERFORMANCE_720P:
            default:
                targetH = 720;
                break;
        }
        // The target is capped to the panel height. If the result is under 360 lines, the full
        // panel height is used instead, which makes targetH equal sh and selects the native-size
        // branch below.
        if (targetH > sh) {
            targetH = sh;
        }
        if (targetH < 360) {
            targetH = sh;
        }

        int targetW;
        // At full panel height the panel width is kept as is, so the native aspect is preserved
        // exactly.
        if (targetH == sh) {
            targetW = sw;
        } else {
            // Worked example: a 2400x1080 panel with the 900p preset gives aspect 2.222. Then 900
            // * 2.222 = 2000, which is even and within 2400, so the result is 2000x900.
            double aspect = (double) sw / sh;
            // Aspects from 1.0 up to just under 1.33 use 16:9 instead. For example, a 1200x1000
            // panel at 720p gives 1280, which is then clamped to 1200x720.
            if (aspect < 1.33) {
                aspect = 16.0 / 9.0;
            }
            targetW = (int) Math.round(targetH * aspect);
            // Clearing the low bit rounds the width down to an even number, so 1281 becomes 1280.
            targetW &= ~1;
            // The width is raised to at least the height first and then capped to the panel width,
            // so the panel cap wins.
            if (targetW < targetH) {
                targetW = targetH;
            }
            if (targetW > sw) {
                targetW = sw;
            }
        }
        return new int[] { targetW, targetH };
    }

    /**
     * Returns the generated engine ini in the Config directory. Throws IOException if a directory
     * cannot be created, if a generated file cannot be written, or if reading the rendering ini
     * fails. Read and write failures inside patchExistingIni are not reported.
     */
    public static File writeMobileConfigs(File internalFilesDir, int preset, int fpsCap, int surfaceW, int surfaceH)
            throws IOException {
        File userDataDir = new File(internalFilesDir, "UserData");
        File configDir = new File(userDataDir, "Config");
        File saveDir = new File(userDataDir, "SaveData");
        File logsDir = new File(userDataDir, "Logs");
        File dxvkCache = new File(internalFilesDir, "dxvk_cache");

        // ensureDir uses mkdirs, so each call also creates missing parents. The cache directory
        // sits beside UserData, not inside it.
        ensureDir(userDataDir);
        ensureDir(configDir);
        ensureDir(saveDir);
        ensureDir(logsDir);
        ensureDir(dxvkCache);

        int maxLodWorld;
        int maxLodChar;
        int lodBiasWorld;
        int poolSize;
        boolean highResShadows;
        boolean enableApexCloth;
        // The 720p tier caps texture LODs at 1024, biases world textures down one level, uses a
        // 256 pool, and turns off high-resolution shadows and cloth. The 900p and 1080p tiers
        // share 2048 LODs and cloth. They differ in pool size (384 versus 512) and in
        // high-resolution shadows.
        switch (preset) {
            case PRESET_BALANCED_900P:
                maxLodWorld = 2048;
                maxLodChar = 2048;
                lodBiasWorld = 0;
                poolSize = 384;
                highResShadows = false;
                enableApexCloth = true;
                break;
            case PRESET_HIGH_1080P:
                maxLodWorld = 2048;
                maxLodChar = 2048;
                lodBiasWorld = 0;
                poolSize = 512;
                highResShadows = true;
                enableApexCloth = true;
                break;
            case PRESET_PERFORMANCE_720P:
            default:
                maxLodWorld = 1024;
                maxLodChar = 1024;
                lodBiasWorld = 1;
                poolSize = 256;
                highResShadows = false;
                enableApexCloth = false;
                break;
        }

        // The render size uses the same preset value, so an unknown preset means 720p here as
        // well.
        int[] renderSz = computeRenderSize(preset, surfaceW, surfaceH);
        int resX = renderSz[0];
        int resY = renderSz[1];
        // An fpsCap of 60 writes smoothing on with a maximum of 60. An fpsCap of 0 or below writes
        // smoothing off with a maximum of 120.
        boolean smoothFps = fpsCap > 0;
        int maxSmoothFps = smoothFps ? fpsCap : 120;

        // The generated text uses bare \n line endings. The World, Lightmap and Shadowmap groups
        // share the world LOD size and bias, while Character and Weapon use the character size
        // with bias 0. Anisotropy is 8 only for the 1080p preset and 4 otherwise.
        String engineIni =
                "; Auto-generated by DmC Recomp Android Launcher (writable UserData override)\n" +
                        "[SystemSettings]\n" +
                        "ResX=" + resX + "\n" +
                        "ResY=" + resY + "\n" +
                        "Fullscreen=False\n" +
                        "bUseVSync=False\n" +
                        "bEnableHighQualityAA=False\n" +
                        "bEnableHighResolutionShadows=" + (highResShadows ? "True" : "False") + "\n" +
                        "bEnableHighResolutionTextures=" + (preset >= PRESET_BALANCED_900P ? "True" : "False") + "\n" +
                        "bAllowD3D9MSAA=False\n" +
                        "AllowD3D11=False\n" +
                        "MaxAnisotropy=" + (preset == PRESET_HIGH_1080P ? 8 : 4) + "\n" +
                        "DynamicShadows=True\n" +
                        "TEXTUREGROUP_World=(MinLODSize=1,MaxLODSize=" + maxLodWorld + ",LODBias=" + lodBiasWorld + ")\n" +
                        "TEXTUREGROUP_Character=(MinLODSize=1,MaxLODSize=" + maxLodChar + ",LODBias=0)\n" +
                        "TEXTUREGROUP_Weapon=(MinLODSize=1,MaxLODSize=" + maxLodChar + ",LODBias=0)\n" +
                        "TEXTUREGROUP_Lightmap=(MinLODSize=1,MaxLODSize=" + maxLodWorld + ",LODBias=" + lodBiasWorld + ")\n" +
                        "TEXTUREGROUP_Shadowmap=(MinLODSize=1,MaxLODSize=" + maxLodWorld + ",LODBias=" + lodBiasWorld + ")\n\n" +
                        "[Engine.TextureStreaming]\n" +
                        "PoolSize=" + poolSize + "\n" +
                        "MemoryMargin=32\n\n" +
                        "[Engine.Engine]\n" +
                        "bDisablePhysXHardwareSupport=True\n" +
                        "bSmoothFrameRate=" + (smoothFps ? "True" : "False") + "\n" +
                        "MinSmoothedFrameRate=22\n" +
                        "MaxSmoothedFrameRate=" + maxSmoothFps + "\n" +
                        "bEnableApexClothing=" + (enableApexCloth ? "True" : "False") + "\n";

        File engineIniFile = new File(configDir, "DevilEngine.ini");
        // Written every time, replacing any earlier contents.
        writeUtf8(engineIniFile, engineIni);

        File activeEngineIni = new File(userDataDir, "My Games/UnrealEngine3/DevilGame/Config/DevilEngine.ini");
        // Only an existing file larger than 1024 bytes is patched; a missing or smaller file is
        // left untouched.
        if (activeEngineIni.isFile() && activeEngineIni.length() > 1024) {
            // Section names keep their brackets because patchExistingIni compares them with whole
            // trimmed header lines, ignoring case. Both vsync spellings are listed so whichever
            // one the file uses gets set. A key that the file lacks is never added.
            Map<String, Map<String, String>> sectionOverrides = new LinkedHashMap<>();
            Map<String, String> sysOverrides = new LinkedHashMap<>();
            sysOverrides.put("ResX", String.valueOf(resX));
            sysOverrides.put("ResY", String.valueOf(resY));
            sysOverrides.put("Fullscreen", "False");
            sysOverrides.put("UseVsync", "False");
            sysOverrides.put("bUseVSync", "False");
            sysOverrides.put("bEnableHighQualityAA", "False");
            sysOverrides.put("bEnableHighResolutionShadows", highResShadows ? "True" : "False");
            sysOverrides.put("bEnableHighResolutionTextures", preset >= PRESET_BALANCED_900P ? "True" : "False");
            sysOverrides.put("bAllowD3D9MSAA", "False");
            sysOverrides.put("AllowD3D11", "False");
            sysOverrides.put("MaxAnisotropy", String.valueOf(preset == PRESET_HIGH_1080P ? 8 : 4));
            sectionOverrides.put("[SystemSettings]", sysOverrides);

            Map<String, String> streamOverrides = new LinkedHashMap<>();
            streamOverrides.put("PoolSize", String.valueOf(poolSize));
            // The same map is registered under two header spellings, so the pool size is set under
            // either header.
            sectionOverrides.put("[TextureStreaming]", streamOverrides);
            sectionOverrides.put("[Engine.TextureStreaming]", streamOverrides);

            Map<String, String> engineOverrides = new LinkedHashMap<>();
            engineOverrides.put("bDisablePhysXHardwareSupport", "True");
            engineOverrides.put("bSmoothFrameRate", smoothFps ? "True" : "False");
            engineOverrides.put("MaxSmoothedFrameRate", String.valueOf(maxSmoothFps));
            engineOverrides.put("bEnableApexClothing", enableApexCloth ? "True" : "False");
            sectionOverrides.put("[Engine.Engine]", engineOverrides);

            patchExistingIni(activeEngineIni, sectionOverrides);
        }

        File qlocDir = new File(userDataDir, "My Games/UnrealEngine3/DevilGame");
        // This directory is created even when nothing was patched, because syncQlocConfigIni
        // writes its file here.
        ensureDir(qlocDir);
        File qlocIni = new File(qlocDir, "QlocConfig.ini");
        syncQlocConfigIni(qlocIni, resX, resY);

        String inputIni =
                "; Auto-generated by DmC Recomp Android Launcher (XInput-first mobile defaults)\n" +
                        "[Engine.PlayerInput]\n" +
                        "bEnableMouseSmoothing=False\n" +
                        "[WinDrv.WindowsClient]\n" +
                        "AllowJoystickInput=1\n";
        // Also rewritten every time. It turns off mouse smoothing and enables joystick input.
        writeUtf8(new File(configDir, "DevilInput.ini"), inputIni);

        return engineIniFile;
    }

    /**
     * Rewrites the file line by line. Inside a listed section, it replaces the value of each line
     * whose key is listed, comparing sections and keys case-insensitively through Locale.US
     * lowercasing. A read failure returns without writing, and a write failure is swallowed.
     */
    private static void patchExistingIni(File file, Map<String, Map<String, String>> sectionOverrides) {
        byte[] raw;
        try {
            // The loop keeps reading until the buffer sized by length() is full or the stream
            // reports no more bytes.
            raw = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                int off = 0;
                while (off < raw.length) {
                    int r = fis.read(raw, off, raw.length - off);
                    if (r <= 0) {
                        break;
                    }
                    off += r;
                }
            }
        } catch (IOException ignored) {
            return;
        }

        // Two maps are keyed by lowercase section name. One maps each lowercase key to its new
        // value. The other maps it to the caller's spelling, which is written in place of the
        // file's own spelling.
        Map<String, Map<String, String>> lowerSecMap = new LinkedHashMap<>();
        Map<String, Map<String, String>> origKeyMap = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> se : sectionOverrides.entrySet()) {
            String secLc = se.getKey().toLowerCase(Locale.US);
            Map<String, String> km = new LinkedHashMap<>();
            Map<String, String> okm = new LinkedHashMap<>();
            for (Map.Entry<String, String> ke : se.getValue().entrySet()) {
                String kLc = ke.getKey().toLowerCase(Locale.US);
                km.put(kLc, ke.getValue());
                okm.put(kLc, ke.getKey());
            }
            lowerSecMap.put(secLc, km);
            origKeyMap.put(secLc, okm);
        }

        String text = new String(raw, StandardCharsets.UTF_8);
        // If any CRLF appears, every line is rejoined with CRLF. Splitting with limit -1 keeps the
        // trailing empty piece, so a final newline survives, because the separator goes only
        // between pieces.
        String lineSep = text.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = text.split("\\r?\\n", -1);
        StringBuilder out = new StringBuilder(text.length() + 512);
        Map<String, String> activeMap = null;
        Map<String, String> activeOrig = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // A header switches the active section. A header with no overrides sets activeMap to
            // null, so following lines are copied unchanged until the next listed header.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                String secLc = trimmed.toLowerCase(Locale.US);
                activeMap = lowerSecMap.get(secLc);
                activeOrig = origKeyMap.get(secLc);
                out.append(line);
            } else if (activeMap != null) {
                int eq = trimmed.indexOf('=');
                // eq > 0 requires a non-empty key before '='; other lines pass through unchanged.
                // A replaced line loses its indentation and spacing, so "  resx = 800" becomes
                // "ResX=1280". Repeated keys are each replaced.
                if (eq > 0) {
                    String key = trimmed.substring(0, eq).trim();
                    String keyLc = key.toLowerCase(Locale.US);
                    String val = activeMap.get(keyLc);
                    if (val != null) {
                        String canonKey = activeOrig != null ? activeOrig.get(keyLc) : null;
                        if (canonKey == null) {
                            canonKey = key;
                        }
                        out.append(canonKey).append('=').append(val);
                    } else {
                        out.append(line);
                    }
                } else {
                    out.append(line);
                }
            } else {
                out.append(line);
            }
            if (i + 1 < lines.length) {
                out.append(lineSep);
            }
        }
        try {
            writeUtf8(file, out.toString());
        } catch (IOException ignored) {
        }
    }

    /**
     * The file is rewritten from a fresh CRLF template in three cases: it is missing, it is empty,
     * or it lacks any of [rendering], reswidth or resheight. Otherwise it is patched in place. A
     * read IOException propagates to the caller.
     */
    private static void syncQlocConfigIni(File qlocFile, int resX, int resY) throws IOException {
        if (!qlocFile.isFile() || qlocFile.length() <= 0) {
            String qlocContent = "[Game]\r\n" +
                    "BuildVersion=100\r\n\r\n" +
                    "[Rendering]\r\n" +
                    "ResWidth=" + resX + "\r\n" +
                    "ResHeight=" + resY + "\r\n" +
                    "Fullscreen=false\r\n" +
                    "VSync=false\r\n";
            writeUtf8(qlocFile, qlocContent);
            return;
        }

        byte[] raw = new byte[(int) qlocFile.length()];
        try (FileInputStream fis = new FileInputStream(qlocFile)) {
            int off = 0;
            while (off < raw.length) {
                int r = fis.read(raw, off, raw.length - off);
                if (r <= 0) {
                    break;
                }
                off += r;
            }
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        String lower = text.toLowerCase(Locale.US);
        // These are case-insensitive substring checks over the whole text, so a matching word in
        // any section or comment satisfies them.
        if (!(lower.contains("[rendering]") && lower.contains("reswidth") && lower.contains("resheight"))) {
            String qlocContent = "[Game]\r\n" +
                    "BuildVersion=100\r\n\r\n" +
                    "[Rendering]\r\n" +
                    "ResWidth=" + resX + "\r\n" +
                    "ResHeight=" + resY + "\r\n" +
                    "Fullscreen=false\r\n" +
                    "VSync=false\r\n";
            writeUtf8(qlocFile, qlocContent);
            return;
        }

        Map<String, Map<String, String>> patches = new LinkedHashMap<>();
        Map<String, String> renOverrides = new LinkedHashMap<>();
        renOverrides.put("ResWidth", String.valueOf(resX));
        renOverrides.put("ResHeight", String.valueOf(resY));
        renOverrides.put("Fullscreen", "false");
        renOverrides.put("VSync", "false");
        // Fullscreen and VSync are forced off with lowercase values, the same as in the template.
        patches.put("[Rendering]", renOverrides);
        patchExistingIni(qlocFile, patches);
    }

    private static void ensureDir(File dir) throws IOException {
        // An existing path is accepted even if it is a regular file rather than a directory.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed creating directory: " + dir.getAbsolutePath());
        }
    }

    private static void writeUtf8(File file, String content) throws IOException {
        // FileOutputStream truncates existing content. Try-with-resources closes the stream even
        // when the write throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
