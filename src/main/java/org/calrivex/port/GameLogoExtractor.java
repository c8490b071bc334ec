/*
 * Finds a fixed-named Windows executable under Binaries/Win32 of a game folder, matching each path
 * part case-insensitively, and decodes the widest PNG-format icon in its PE resources into an
 * Android Bitmap. The parsing reads only bounded slices through RandomAccessFile. It goes from the
 * DOS header to the PE header, the PE32 optional header and the section table. It then walks the
 * resource tree from type RT_ICON through the name and language levels to the data entries. A
 * missing file, format mismatch, failed read or out-of-memory condition makes loadFromGameDir
 * return null.
 */
package org.calrivex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the game exe's PE resource directory, finds the largest RT_ICON whose
 * payload is PNG (256-px icons are stored as PNG in the .rsrc section), and
 * decodes it into a {@link Bitmap}.
 * <p>
 * Any IO/format surprise returns null instead of throwing.
 */
public final class GameLogoExtractor {

    /**
     * RT_ICON is the PE resource type id for single icon images. MAX_ICON_BYTES caps every read as
     * well as the accepted icon payload sizes.
     */
    private static final int RT_ICON = 3;
    private static final int MAX_ICON_BYTES = 4 * 1024 * 1024;

    private GameLogoExtractor() {}

    /** gameDir = folder containing the "Binaries/Win32" tree. */
    public static Bitmap loadFromGameDir(String gameDir) {
        File exe = findExe(gameDir);
        if (exe == null) return null;
        // The file is opened read-only and closed on every path. RuntimeException and
        // OutOfMemoryError are caught as well, so a header that indexes outside its buffer also
        // yields null.
        try (RandomAccessFile raf = new RandomAccessFile(exe, "r")) {
            byte[] png = extractLargestPngIcon(raf);
            if (png == null) return null;
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static File findExe(String gameDir) {
        File dir = new File(gameDir);
        // Each part is tried as written first and then by a case-insensitive scan. The last part
        // must be a regular file.
        for (String part : new String[]{"Binaries", "Win32", "DMC-DevilMayCry.exe"}) {
            File next = childIgnoreCase(dir, part);
            if (next == null) return null;
            dir = next;
        }
        return dir.isFile() ? dir : null;
    }

    private static File childIgnoreCase(File dir, String name) {
        File direct = new File(dir, name);
        if (direct.exists()) return direct;
        // list() returns null when dir is not a readable directory, and that ends the search with
        // null.
        String[] names = dir.list();
        if (names == null) return null;
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) return new File(dir, n);
        }
        return null;
    }

    /**
     * Both readers decode little-endian fields, as PE stores them. u32 can return a negative int
     * when the top bit is set, so callers mask the result.
     */
    private static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    private static int u32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    private static byte[] read(RandomAccessFile raf, long off, int len) throws IOException {
        // Each read is range-checked, so a negative offset, a length over 4 MiB, or a span past
        // the end of the file throws IOException.
        if (off < 0 || len < 0 || len > MAX_ICON_BYTES || (off + len) > raf.length()) {
            throw new IOException("out of range");
        }
        byte[] b = new byte[len];
        raf.seek(off);
        raf.readFully(b);
        return b;
    }

    /** Walks PE -> resource directory -> RT_ICON -> largest PNG payload. */
    private static byte[] extractLargestPngIcon(RandomAccessFile raf) throws IOException {
        byte[] dosHeader = read(raf, 0, 64);
        if (dosHeader[0] != 'M' || dosHeader[1] != 'Z') return null;
        // The offset of the PE header is stored at 0x3c in the DOS header.
        int peOff = u32(dosHeader, 0x3c);
        byte[] hdr = read(raf, peOff, 24);
        if (hdr[0] != 'P' || hdr[1] != 'E' || hdr[2] != 0 || hdr[3] != 0) return null;
        // The section count is at 4 bytes into the COFF header and the optional header size at 16,
        // both counted after the 4-byte signature.
        int numSections = u16(hdr, 6);
        int optSize = u16(hdr, 20);
        // PE32 optional header (IA-32 builds): resource data dir @ opt+112.
        byte[] opt = read(raf, peOff + 24, optSize);
        // Magic 0x10b marks PE32; any other magic returns null.
        if (u16(opt, 0) != 0x10b) return null;
        int resRva = u32(opt, 112);
        if (resRva == 0) return null;

        // Each 40-byte section header supplies the virtual size, virtual address, raw size and raw
        // file pointer. The larger of the two sizes serves as the span for RVA lookup.
        byte[] secs = read(raf, peOff + 24 + optSize, numSections * 40);
        int[][] sections = new int[numSections][];
        for (int i = 0; i < numSections; i++) {
            int o = i * 40;
            int vsize = u32(secs, o + 8), vaddr = u32(secs, o + 12);
            int rawSize = u32(secs, o + 16), rawPtr = u32(secs, o + 20);
            sections[i] = new int[]{vaddr, Math.max(vsize, rawSize), rawPtr};
        }
        long resBase = rvaToOffset(sections, resRva);
        if (resBase < 0) return null;

        long iconDir = findIdEntry(raf, resBase, resBase, RT_ICON);
        if (iconDir < 0) return null;

        byte[] best = null;
        int bestWidth = 0;
        byte[] dirHdr = read(raf, iconDir, 16);
        // The named and id entry counts sit at bytes 12 and 14 of the 16-byte directory header,
        // and each entry is 8 bytes.
        int count = u16(dirHdr, 12) + u16(dirHdr, 14);
        byte[] entries = read(raf, iconDir + 16, count * 8);
        for (int i = 0; i < count; i++) {
            int off = u32(entries, i * 8 + 4);
            if ((off & 0x80000000) == 0) continue; // sub-dir = language level
            // Offsets inside the resource tree are relative to resBase, not RVAs.
            long langDir = resBase + (off & 0x7fffffff);
            byte[] langHdr = read(raf, langDir, 16);
            if ((u16(langHdr, 12) + u16(langHdr, 14)) == 0) continue;
            // Only the first language entry of each icon is used.
            int dataOff = u32(read(raf, langDir + 16, 8), 4);
            if ((dataOff & 0x80000000) != 0) continue; // nested dir (unexpected)
            byte[] dirEntry = read(raf, resBase + dataOff, 16);
            int dataRva = u32(dirEntry, 0), dataSize = u32(dirEntry, 4);
            if (dataSize < 24 || dataSize > MAX_ICON_BYTES) continue;
            long dataPos = rvaToOffset(sections, dataRva);
            if (dataPos < 0) continue;
            byte[] head = read(raf, dataPos, 24);
            boolean isPng = (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
            if (!isPng) continue; // vista-style 256 icon = PNG payload
            // The PNG IHDR width is big-endian at bytes 16 to 19, so 00 00 01 00 means 256. Only a
            // strictly wider icon replaces the current best, so the first of equal widths is kept.
            int width = ((head[16] & 0xff) << 24) | ((head[17] & 0xff) << 16)
                    | ((head[18] & 0xff) << 8) | (head[19] & 0xff);
            if (width > bestWidth) {
                bestWidth = width;
                best = read(raf, dataPos, dataSize);
            }
        }
        return best;
    }

    /** Entries: uint32 id, uint32 offset (&0x7fffffff; high bit = sub-dir). */
    private static long findIdEntry(RandomAccessFile raf, long resBase, long dirPos, int id)
            throws IOException {
        // Only the id entries, which follow the named ones, are scanned. A match whose
        // subdirectory bit is clear gives -1.
        byte[] h = read(raf, dirPos, 16);
        int named = u16(h, 12), ids = u16(h, 14);
        byte[] e = read(raf, dirPos + 16, (named + ids) * 8);
        for (int i = named; i < named + ids; i++) {
            if (u32(e, i * 8) == id) {
                int off = u32(e, i * 8 + 4);
                if ((off & 0x80000000) == 0) return -1;
                return resBase + (off & 0x7fffffff);
            }
        }
        return -1;
    }

    private static long rvaToOffset(int[][] sections, int rva) {
        // Masking to unsigned keeps RVAs at or above 2^31 in order. The result is -1 when no
        // section contains the RVA.
        long r = rva & 0xffffffffL;
        for (int[] s : sections) {
            long va = s[0] & 0xffffffffL, size = s[1] & 0xffffffffL;
            if (r >= va && r < va + size) return (r - va) + (s[2] & 0xffffffffL);
        }
        return -1;
    }
}
