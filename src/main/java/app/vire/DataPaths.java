/*
 * Opens, measures, reads and closes files under the engine's folder in the assets, through the
 * application context stored by initialize(). initialize() must run before any lookup, since every
 * method except basePath() reads that static context. Opened files are handed out as
 * AssetFileDescriptors, which the engine reads by offset and frees with 櫯(fd).
 */
package app.vire;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Knows the engine's data folder inside the app's assets and opens, reads and closes its files
 * for the engine.
 */
public final class DataPaths {
    private static Context context = null;

    /** The engine's folder inside the assets, with its closing slash. */
    public static String basePath() {
        return "vire/";
    }

    public static void initialize(Context ctx) {
        // The application context is stored instead of the caller's, so an activity passed in is
        // not held past its life.
        context = ctx.getApplicationContext();
    }

    /** Opens the named engine file; null when it is missing. */
    public AssetFileDescriptor 鷭(String name) {
        try {
            // openFd works only on assets stored uncompressed. A compressed one throws, and is
            // then reported as missing.
            return context.getAssets().openFd(basePath() + name);
        } catch (IOException e) {
            return null;
        }
    }

    /** The length in bytes of an opened file. */
    public long 鷭(AssetFileDescriptor fd) {
        return fd.getLength();
    }

    /** Reads count bytes from offset of an opened file; fewer at its end. */
    public byte[] 鷭(AssetFileDescriptor fd, int offset, int count) {
        try {
            // A stream on the descriptor itself, left unclosed: closing it (or the one
            // createInputStream gives) would close the file before the engine's next read.
            FileInputStream in = new FileInputStream(fd.getFileDescriptor());
            // The start offset is added because the asset sits inside a larger file; e.g. an asset
            // starting at 4096, read from offset 100, begins at byte 4196.
            in.getChannel().position(fd.getStartOffset() + offset);
            long length = fd.getLength();
            // count is cut to what remains after offset, and to 0 when offset is past the end;
            // e.g. length 1000, offset 900, count 500 reads 100 bytes.
            if (length != AssetFileDescriptor.UNKNOWN_LENGTH) count = (int) Math.max(0, Math.min(count, length - offset));
            return readAll(in, count);
        } catch (IOException e) {
            return null;
        }
    }

    /** Closes an opened file. */
    public void 櫯(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /** Reads the whole named engine file; null when it is missing. */
    public byte[] ˮ͈(String name) {
        try {
            InputStream in = context.getAssets().open(basePath() + name);
            try {
                // Integer.MAX_VALUE as the limit reads to the end of the file.
                return readAll(in, Integer.MAX_VALUE);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the named engine file exists. */
    public boolean 櫯(String name) {
        try {
            // Opening and then closing at once tests that the file exists without reading any
            // bytes.
            context.getAssets().open(basePath() + name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at limit or at the end of the stream. Each read asks for no more than limit
        // leaves, so the result never exceeds limit.
        while (out.size() < limit && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
