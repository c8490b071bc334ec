/*
 * Tests ConfigGenerator from the outside. They check which render size each graphics preset gives
 * for a panel, what the newly written engine, input and launcher INI files hold for each preset
 * and FPS cap, and how an existing, larger game INI is patched in place. Each test writes into its
 * own temporary folder. The read and write helpers use UTF-8 bytes, so line endings and padding
 * are compared exactly.
 */
package org.calrivex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigGeneratorTest {
    /**
     * Each test method gets a fresh root, so one test never sees files written by
     * writeMobileConfigs in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renderSizeFollowsPresetWithinPanel() {
        // Preset 0 keeps 720 lines: 720 × 2400 / 1080 = 1600 wide.
        assertArrayEquals(new int[] {1600, 720}, ConfigGenerator.computeRenderSize(0, 2400, 1080));
        // The panel's longer side is taken as its width, so a 1080 × 2400 portrait panel gives the
        // same 2000 × 900 as the landscape one.
        assertArrayEquals("portrait panel", new int[] {2000, 900},
                ConfigGenerator.computeRenderSize(1, 1080, 2400));
        assertArrayEquals("unknown preset is 720p", new int[] {1600, 720},
                ConfigGenerator.computeRenderSize(7, 2400, 1080));
        // 720 × 1801 / 1000 = 1296.72, and the width comes out as 1296.
        assertArrayEquals("odd width rounded down", new int[] {1296, 720},
                ConfigGenerator.computeRenderSize(0, 1801, 1000));
        assertArrayEquals("capped to the panel: native", new int[] {1280, 720},
                ConfigGenerator.computeRenderSize(2, 1280, 720));
        // At 720 lines, 16:9 would be 1280 wide, which is more than the 1200-pixel panel, so the
        // width is held at 1200 while the height stays 720.
        assertArrayEquals("near-square panel: 16:9 clamped to width", new int[] {1200, 720},
                ConfigGenerator.computeRenderSize(0, 1200, 1000));
        assertArrayEquals("under 360 lines: full panel", new int[] {640, 340},
                ConfigGenerator.computeRenderSize(0, 640, 340));
        assertArrayEquals("no panel: 1280x720", new int[] {1280, 720},
                ConfigGenerator.computeRenderSize(1, 0, 0));
    }

    @Test
    public void writesEngineInputAndRenderingIniPerPreset() throws Exception {
        File files = tmp.getRoot();
        // Preset 1 with a 30 FPS cap on a 2400 × 1080 panel; the call returns the generated engine
        // INI under UserData/Config.
        File engine = ConfigGenerator.writeMobileConfigs(files, 1, 30, 2400, 1080);
        assertEquals(new File(files, "UserData/Config/DevilEngine.ini"), engine);
        String ini = read(engine);
        assertTrue(ini.contains("\nResX=2000\nResY=900\n"));
        assertTrue(ini.contains("\nbEnableHighResolutionTextures=True\n"));
        assertTrue(ini.contains("\nbEnableHighResolutionShadows=False\n"));
        assertTrue(ini.contains("\nMaxAnisotropy=4\n"));
        assertTrue(ini.contains("\nPoolSize=384\n"));
        // A nonzero cap turns frame smoothing on, with the cap as the upper bound; the lower bound
        // stays at 22.
        assertTrue(ini.contains("\nbSmoothFrameRate=True\nMinSmoothedFrameRate=22\nMaxSmoothedFrameRate=30\n"));
        assertTrue(read(new File(files, "UserData/Config/DevilInput.ini"))
                .contains("[WinDrv.WindowsClient]\nAllowJoystickInput=1\n"));
        // The launcher INI is compared whole, so its CRLF endings, key order and fixed build
        // version are all part of what is checked.
        assertEquals("[Game]\r\nBuildVersion=100\r\n\r\n[Rendering]\r\nResWidth=2000\r\nResHeight=900\r\n"
                + "Fullscreen=false\r\nVSync=false\r\n",
                read(new File(files, "UserData/My Games/UnrealEngine3/DevilGame/QlocConfig.ini")));

        // Writes into the same folder again, so these asserts pass only if each call overwrites
        // the previous preset's values; a cap of 0 turns smoothing off and leaves the upper bound
        // at 120.
        ini = read(ConfigGenerator.writeMobileConfigs(files, 0, 0, 2400, 1080));
        assertTrue(ini.contains("\nbEnableHighResolutionTextures=False\n"));
        assertTrue(ini.contains("\nPoolSize=256\n"));
        assertTrue(ini.contains("\nbSmoothFrameRate=False\nMinSmoothedFrameRate=22\nMaxSmoothedFrameRate=120\n"));
        assertTrue(ini.contains("TEXTUREGROUP_World=(MinLODSize=1,MaxLODSize=1024,LODBias=1)"));

        // Preset 2 uses the full panel, and a larger texture pool and anisotropy than preset 1.
        ini = read(ConfigGenerator.writeMobileConfigs(files, 2, 60, 2400, 1080));
        assertTrue(ini.contains("\nResX=2400\nResY=1080\n"));
        assertTrue(ini.contains("\nMaxAnisotropy=8\n"));
        assertTrue(ini.contains("\nbEnableHighResolutionShadows=True\n"));
        assertTrue(ini.contains("\nPoolSize=512\n"));
    }

    @Test
    public void patchesOnlyListedKeysOfAnExistingIni() throws Exception {
        // The active engine INI sits in the game's My Games folder, separate from the generated
        // copy under UserData/Config.
        File gameDir = new File(tmp.getRoot(), "UserData/My Games/UnrealEngine3/DevilGame");
        File active = new File(gameDir, "Config/DevilEngine.ini");
        assertTrue(active.getParentFile().mkdirs());
        // The padding line pushes the file past 1 KB, which the last part of this test shows is
        // needed before anything gets patched.
        String padding = "; " + "x".repeat(1100) + "\r\n";
        // Keys are matched regardless of case and surrounding spaces and are written back in
        // canonical spelling, but only inside their own sections: Foo and the ResX under [Other]
        // come back untouched, and so do the CRLF endings.
        write(active, "[SystemSettings]\r\n  resx = 800\r\nResY=600\r\nFoo=1\r\n"
                + "[engine.engine]\r\nbsmoothframerate=False\r\n[Other]\r\nResX=5\r\n" + padding);
        // This file uses bare LF, and the expected result keeps LF, so each file keeps its own
        // line ending.
        write(new File(gameDir, "QlocConfig.ini"), "[Rendering]\nreswidth=1\nresheight=2\nExtra=3\n");

        ConfigGenerator.writeMobileConfigs(tmp.getRoot(), 1, 60, 2400, 1080);

        assertEquals("[SystemSettings]\r\nResX=2000\r\nResY=900\r\nFoo=1\r\n"
                + "[engine.engine]\r\nbSmoothFrameRate=True\r\n[Other]\r\nResX=5\r\n" + padding,
                read(active));
        assertEquals("[Rendering]\nResWidth=2000\nResHeight=900\nExtra=3\n",
                read(new File(gameDir, "QlocConfig.ini")));

        // Below the size limit nothing is patched or appended, not even keys the file lacks.
        String small = "[SystemSettings]\r\nResX=800\r\n";
        write(active, small);
        ConfigGenerator.writeMobileConfigs(tmp.getRoot(), 1, 60, 2400, 1080);
        assertEquals("a file of 1 KB or less is left alone", small, read(active));
        assertFalse(read(active).contains("MaxAnisotropy"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
