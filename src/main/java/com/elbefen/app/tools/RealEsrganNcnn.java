/*
 * Wraps a native ncnn image upscaler reached through JNI. The static ensureLoaded copies two
 * shared libraries from assets into private storage and loads them once under a lock, and every
 * instance entry point calls it first. An instance then calls prepare, which copies a model's
 * param and bin files and runs native init, recording which model id is loaded. process runs only
 * after prepare has succeeded. copyAsset handles the copying of both the libraries and the models.
 */
package com.elbefen.app.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Real-ESRGAN 原生封装（JNI → ncnn）。
 */
public class RealEsrganNcnn {
    private static final String TAG = "BravenorSR";
    private final static Object LOCK = new Object();

    /**
     * Set only after both libraries load; once true, later calls skip the copying and loading.
     */
    private static boolean libLoaded = false;

    private String loadedId;   // 当前载入的模型 id
    /**
     * True only after a successful init; process returns null while it is false.
     */
    private boolean ready;

    /**
     * Only arm64-v8a counts, matching the single asset folder the libraries are copied from.
     */
    public static boolean is64Bit() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) return true;
        }
        return false;
    }

    /**
     * 延迟、安全加载 native：
     * 把 libomp.so 与 ncnn 库从 assets 复制到私有目录 → System.load 绝对路径，先 omp 再 ncnn。
     */
    public static boolean ensureLoaded(Context ctx) {
        if (libLoaded) return true;
        if (!is64Bit()) return false;
        synchronized (LOCK) {
            // Checked again inside the lock so that two threads that both saw false do not load
            // the libraries twice.
            if (libLoaded) return true;
            try {
                File dir = new File(ctx.getFilesDir(), "native");
                if (!dir.exists() && !dir.mkdirs()) return false;
                File omp = new File(dir, "libomp.so");
                File ncnn = new File(dir, "libultraclarity_ncnn.so");
                // A missing file, or one under 800 KiB, is treated as absent or truncated and is
                // copied again; size is the only check made.
                if (!omp.exists() || omp.length() < 800 * 1024) {
                    copyAsset(ctx, "ai_libs/arm64-v8a/libomp.so", omp);
                }
                if (!ncnn.exists() || ncnn.length() < 8 * 1024 * 1024) {
                    copyAsset(ctx, "ai_libs/arm64-v8a/libultraclarity_ncnn.so", ncnn);
                }
                System.load(omp.getAbsolutePath());
                System.load(ncnn.getAbsolutePath());
                libLoaded = true;
                Log.i(TAG, "native loaded from " + dir);
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "native load failed: " + t);
                libLoaded = false;
                return false;
            }
        }
    }

    public static boolean available(Context ctx) {
        return ensureLoaded(ctx);
    }

    public static boolean vulkanSupported(Context ctx) {
        if (!ensureLoaded(ctx)) return false;
        try {
            // A temporary instance exists only to reach the instance native method; any native
            // error reads as no Vulkan.
            return new RealEsrganNcnn().nativeHasVulkan();
        } catch (Throwable t) {
            return false;
        }
    }

    public interface ProgressCallback {
        void onProgress(int percent);
    }

    /**
     * 确保指定模型在 native 侧已 init。
     * 缺失或过小时把 assetDir/model.param 与 assetDir/model.bin 复制到 filesDir/ai_models/<modelId>。
     */
    public boolean prepare(Context ctx, String assetDir, String modelId, boolean useGpu) {
        if (!ensureLoaded(ctx)) {
            Log.e(TAG, "native library not loaded");
            return false;
        }
        // Skips copying and init when this model id is already loaded and ready.
        if (ready && modelId.equals(loadedId)) return true;
        try {
            // Each model id gets its own folder under filesDir, so models do not overwrite each
            // other's files.
            File dir = new File(ctx.getFilesDir(), "ai_models/" + modelId);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(TAG, "mkdir failed " + dir);
                    return false;
                }
            }
            File param = new File(dir, "model.param");
            File bin = new File(dir, "model.bin");
            if (!param.exists() || param.length() < 100) {
                copyAsset(ctx, assetDir + "/model.param", param);
            }
            if (!bin.exists() || bin.length() < 1000) {
                copyAsset(ctx, assetDir + "/model.bin", bin);
            }

            boolean ok = init(param.getAbsolutePath(), bin.getAbsolutePath(), useGpu);
            Log.i(TAG, "init(" + modelId + ")=" + ok
                + " param=" + param.length() + " bin=" + bin.length());
            // A failed init may have cleared the model loaded before, so none counts as ready.
            if (!ok) { ready = false; return false; }
            ready = true;
            loadedId = modelId;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "prepare failed: " + t);
            ready = false;
            return false;
        }
    }

    public Bitmap process(Bitmap in, int scale, int tileSize, int threads, int maxPixels, ProgressCallback cb) {
        if (!ready || in == null) return null;
        try {
            // fast is always passed as false from here.
            Bitmap r = nativeProcess(in, cb, scale, tileSize, false, threads, maxPixels);
            if (r == null) Log.e(TAG, "nativeProcess returned null");
            return r;
        } catch (Throwable t) {
            Log.e(TAG, "process failed: " + t);
            return null;
        }
    }

    private static void copyAsset(Context ctx, String assetPath, File out) throws Exception {
        // 先写 .tmp 再替换目标文件，避免留下半写的文件
        File tmp = new File(out.getPath() + ".tmp");
        try (java.io.InputStream in = ctx.getAssets().open(assetPath);
             FileOutputStream fos = new FileOutputStream(tmp)) {
            // Copies in 16 KiB chunks; the loop ends when read returns 0 or -1.
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        }
        // The old file is removed before the rename; any failure throws, and the callers' catch
        // blocks turn it into a false result.
        if (out.exists() && !out.delete()) {
            throw new java.io.IOException("覆盖失败: " + out);
        }
        if (!tmp.renameTo(out)) {
            throw new java.io.IOException("落盘失败: " + out);
        }
    }

    // jni
    private native boolean init(String paramPath, String binPath, boolean useGpu);
    /**
     * Returns the upscaled bitmap or null; scale, tileSize, threads and maxPixels come unchanged
     * from process.
     */
    private native Bitmap nativeProcess(Bitmap in, ProgressCallback cb, int scale, int tileSize,
                                         boolean fast, int threads, int maxPixels);
    private native boolean nativeHasVulkan();
}
