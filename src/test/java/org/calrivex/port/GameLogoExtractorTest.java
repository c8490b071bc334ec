/*
 * Checks that GameLogoExtractor finds the executable in a game folder, walks its PE resource tree
 * and returns the widest PNG stored as an RT_ICON resource. It also checks that the extractor
 * returns null in each broken or missing case tried. The pe and png builders are package-visible
 * so LauncherJobsTest can put a real icon into its fake game folders.
 */
package org.calrivex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLogoExtractorTest {
    static final int RT_ICON = 3;
    /**
     * File offset of the only section; RES_RVA is its loaded address, so a position inside the
     * section is RVA − RES_RVA + RES_FILE in the file.
     */
    private static final int RES_FILE = 512;
    private static final int RES_RVA = 0x1000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void takesTheWidestPngIcon() throws Exception {
        // Forty zero bytes are not a PNG; they must be skipped without ending the search.
        byte[] notPng = new byte[40];
        Bitmap logo = GameLogoExtractor.loadFromGameDir(
                LauncherJobsTest.gameFolder(tmp, pe(RT_ICON, 0x10b, png(16), notPng, png(48), png(32))).getPath());
        assertNotNull(logo);
        assertEquals(48, logo.getWidth());
    }

    @Test
    public void givesNullWithoutAPngIconOrForABrokenFile() throws Exception {
        assertNull("no RT_ICON", load(pe(14, 0x10b, png(32))));
        // 0x20b marks a PE32+ optional header, which lays out its data directories differently,
        // and the result is null.
        assertNull("PE32+ header", load(pe(RT_ICON, 0x20b, png(32))));
        byte[] whole = pe(RT_ICON, 0x10b, png(32));
        // Dropping the last 20 bytes cuts into the final payload, so its data entry points past
        // the end of the file.
        byte[] cut = new byte[whole.length - 20];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        assertNull("truncated", load(cut));
        assertNull("not a PE", load("MZ but nothing more".getBytes()));
        assertNull("no executable", GameLogoExtractor.loadFromGameDir(tmp.newFolder().getPath()));
    }

    private Bitmap load(byte[] exe) throws Exception {
        return GameLogoExtractor.loadFromGameDir(LauncherJobsTest.gameFolder(tmp, exe).getPath());
    }

    static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every image is 8 px high, so only the width tells the icons apart.
        Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A PE32 file with one section at file offset 512 / RVA 0x1000 holding a resource tree:
     * root -> type dir (one id entry per payload) -> language dir -> data entry -> payload.
     */
    static byte[] pe(int type, int magic, byte[]... payloads) {
        // Offsets from the start of the section: the root directory (16-byte header plus one
        // 8-byte entry) is at 0, the type directory at 24 with its entries from 40, then one
        // 24-byte language directory and one 16-byte data entry per payload; for n = 4 these start
        // at 72 and 168, and the payloads at 232.
        int n = payloads.length;
        int langDirs = 40 + 8 * n;
        int dataEntries = langDirs + 24 * n;
        int payloadStart = dataEntries + 16 * n;
        int resSize = payloadStart;
        for (byte[] p : payloads) {
            resSize += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(RES_FILE + resSize).order(ByteOrder.LITTLE_ENDIAN);
        // 0x3c holds the file offset of the PE header, here 64.
        b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3c, 64);
        // Relative to the PE header at 64: 70 holds the section count, 84 the optional header size
        // (224, the PE32 size), and the optional header itself starts at 88.
        b.put(64, (byte) 'P').put(65, (byte) 'E').putShort(70, (short) 1).putShort(84, (short) 224);
        // 88 + 112 is the resource entry of the data directories; only its RVA is filled in.
        b.putShort(88, (short) magic).putInt(88 + 112, RES_RVA);
        int sec = 88 + 224;
        b.putInt(sec + 8, resSize).putInt(sec + 12, RES_RVA).putInt(sec + 16, resSize).putInt(sec + 20, RES_FILE);
        int r = RES_FILE;
        // The high bit marks an entry that points at a subdirectory rather than at a data entry.
        b.putShort(r + 14, (short) 1).putInt(r + 16, type).putInt(r + 20, 0x80000000 | 24);
        b.putShort(r + 24 + 14, (short) n);
        int at = payloadStart;
        for (int i = 0; i < n; i++) {
            b.putInt(r + 40 + 8 * i, i + 1).putInt(r + 44 + 8 * i, 0x80000000 | (langDirs + 24 * i));
            int lang = r + langDirs + 24 * i;
            b.putShort(lang + 14, (short) 1).putInt(lang + 16, 0x409).putInt(lang + 20, dataEntries + 16 * i);
            // Data entries hold RVAs, not file offsets, hence RES_RVA + at.
            b.putInt(r + dataEntries + 16 * i, RES_RVA + at).putInt(r + dataEntries + 16 * i + 4, payloads[i].length);
            b.position(r + at);
            b.put(payloads[i]);
            at += payloads[i].length;
        }
        return b.array();
    }
}
