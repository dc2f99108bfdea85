/*
 * Builds a single upscaling page entirely in code: the user taps a model chip, picks an image that
 * is decoded down to a size cap, then starts a background thread that prepares the chosen model
 * and runs the engine on the loaded bitmap, posting progress back to the UI thread. The input
 * bitmap lives in src and the latest result in out. Both are shared between the UI thread and the
 * worker, so src is not recycled while the worker thread is alive. A finished result can be
 * written as a JPEG into the public Pictures directory, and a separate card either launches an
 * installed companion package or opens a download page in a browser.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbefen.app.tools.RealEsrganNcnn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AI 图片超分：内置 5 个精简模型，完整版（含更多模型与参数）引导跳转到 ElbeFen 独立应用。
 */
public class AiUpscaleActivity extends Activity {

    private static final String FULL_PKG = "com.elbefen.app";
    private static final String FULL_URL = "https://aka.doubaocdn.com/s/4ih9yTN1Pp";
    /**
     * Request code that onActivityResult checks to recognise the image picker's reply; results
     * carrying any other request code are ignored.
     */
    private static final int PICK_IMAGE = 7401;

    // 精简内置模型
    private static final Model[] MODELS = {
        new Model("esrgan_x4", "ai_models/esrgan_x4", "通用·最强 x4", "32MB · 照片细节最足", 4, 128),
        new Model("anime_x4", "ai_models/anime_x4", "动漫·插画 x4", "8.6MB · 二次元线稿", 4, 160),
        new Model("general_x4", "ai_models/general_x4", "通用·轻快 x4", "2.4MB · 速度快", 4, 192),
        new Model("cugan_x2", "ai_models/cugan_x2", "降噪 x2", "2.5MB · 去噪不发糊", 2, 192),
        new Model("waifu_x2", "ai_models/waifu_x2", "经典 waifu2x x2", "1.1MB · 老动画放大", 2, 192),
    };

    /**
     * Fixed description of one bundled model: id and dir go to the engine's prepare, title and
     * desc are only shown in the UI, scale is passed to process and also picks the input size cap,
     * and tile is passed to process as its third argument.
     */
    static class Model {
        final String id, dir, title, desc;
        final int scale, tile;
        Model(String id, String dir, String title, String desc, int scale, int tile) {
            this.id = id; this.dir = dir; this.title = title; this.desc = desc;
            this.scale = scale; this.tile = tile;
        }
    }

    /**
     * Index into MODELS; it is read when an image is loaded (for the size cap) and again when run
     * starts, so picking another model later does not re-decode an image that is already loaded.
     */
    private int selected = 0;
    private TextView[] chips;
    private Button startBtn, saveBtn;
    private ImageView preview;
    private ProgressBar bar;
    private TextView status;
    /**
     * src is the decoded input shown before processing; out is the latest upscaled result and the
     * only bitmap that save writes.
     */
    private Bitmap src, out;
    /**
     * One engine instance is reused across runs; prepare is called again at the start of every
     * run.
     */
    private final RealEsrganNcnn engine = new RealEsrganNcnn();
    // The running upscale reads its source bitmap until it ends, so that bitmap is not recycled
    // while this thread is alive.
    private Thread worker;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "AI 图片超分"));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16);
        body.setPadding(p, p, p, p);

        // 模型选择
        LinearLayout c1 = ToolUi.card(this);
        c1.setPadding(p, p, p, p);
        c1.addView(ToolUi.label(this, "选择模型（已内置，无需下载）", 13,
            Color.parseColor("#1C1C1E"), true));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, (int) ToolUi.dp(this, 10), 0, 0);
        chips = new TextView[MODELS.length];
        for (int i = 0; i < MODELS.length; i++) {
            // The loop index is copied to a final local so the click lambda can capture it.
            final int k = i;
            TextView ch = new TextView(this);
            ch.setText(MODELS[i].title);
            ch.setTextSize(13);
            ch.setGravity(Gravity.CENTER);
            ch.setPadding((int) ToolUi.dp(this, 14), (int) ToolUi.dp(this, 8),
                (int) ToolUi.dp(this, 14), (int) ToolUi.dp(this, 8));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, 0, (int) ToolUi.dp(this, 8), 0);
            ch.setLayoutParams(cp);
            // A tap stores the index, repaints every chip and shows the model's title and
            // description.
            ch.setOnClickListener(v -> {
                selected = k;
                paintChips();
                status.setText("已选择：" + MODELS[k].title + " · " + MODELS[k].desc);
            });
            chips[i] = ch;
            row.addView(ch);
        }
        hs.addView(row);
        c1.addView(hs);
        body.addView(c1);

        // 选图 + 预览
        LinearLayout c2 = ToolUi.card(this);
        c2.setPadding(p, p, p, p);
        Button pick = ToolUi.iosButton(this, "从相册选择图片", "#0A84FF");
        pick.setOnClickListener(v -> pickImage());
        c2.addView(pick);
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int) ToolUi.dp(this, 200));
        pi.setMargins(0, (int) ToolUi.dp(this, 12), 0, 0);
        preview.setLayoutParams(pi);
        preview.setBackground(ToolUi.round(this, "#F2F2F7", 12));
        c2.addView(preview);
        body.addView(c2);

        // 进度 + 按钮
        LinearLayout c3 = ToolUi.card(this);
        c3.setPadding(p, p, p, p);
        startBtn = ToolUi.iosPrimary(this, "开始超分");
        startBtn.setOnClickListener(v -> run());
        c3.addView(startBtn);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int) ToolUi.dp(this, 6));
        bp.setMargins(0, (int) ToolUi.dp(this, 12), 0, 0);
        bar.setLayoutParams(bp);
        c3.addView(bar);
        status = ToolUi.label(this, "选一张图，然后点开始", 12, Color.parseColor("#8A8A8E"), false);
        status.setPadding(0, (int) ToolUi.dp(this, 8), 0, 0);
        c3.addView(status);
        saveBtn = ToolUi.iosButton(this, "保存到相册", "#0A84FF");
        saveBtn.setVisibility(View.GONE);
        saveBtn.setOnClickListener(v -> save());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int) ToolUi.dp(this, 44));
        sp.setMargins(0, (int) ToolUi.dp(this, 10), 0, 0);
        saveBtn.setLayoutParams(sp);
        c3.addView(saveBtn);
        body.addView(c3);

        // 完整版引导
        LinearLayout c4 = ToolUi.card(this);
        c4.setPadding(p, p, p, p);
        c4.addView(ToolUi.label(this, "完整版 · 独立应用", 13, Color.parseColor("#1C1C1E"), true));
        TextView desc = ToolUi.label(this,
            "内置的是精简版：5 个精选模型，选图即出图。\n"
                + "ElbeFen 完整版带全套 realesrgan / realcugan 模型和更多参数选项，安装包约 86MB，需要单独安装；装好之后本页会变成「打开完整版」。",
            11, Color.parseColor("#8A8A8E"), false);
        desc.setPadding(0, (int) ToolUi.dp(this, 8), 0, (int) ToolUi.dp(this, 12));
        c4.addView(desc);
        // The label is chosen once, when the page is built, but the click handler checks
        // installation again so it acts on the current state even if the label is out of date.
        Button go = ToolUi.iosButton(this,
            PluginHost.isInstalled(this, FULL_PKG) ? "打开完整版" : "下载完整版（86MB）", "#0A84FF");
        go.setOnClickListener(v -> {
            if (PluginHost.isInstalled(this, FULL_PKG)) {
                PluginHost.launch(this, FULL_PKG);
                UiFx.enter(this);
            } else {
                // startActivity throws if no app handles the VIEW intent; the catch turns that
                // into a toast instead of a crash.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FULL_URL)));
                } catch (Exception e) {
                    ToolUi.toast(this, "没有可用的浏览器打开下载页");
                }
            }
        });
        c4.addView(go);
        body.addView(c4);

        TextView foot = ToolUi.label(this,
            "全部在手机本地计算，图片不会上传。x4 模型处理时长通常 10 秒到 2 分钟，取决于图片大小和手机性能，处理时请不要退出页面。",
            11, Color.parseColor("#999999"), false);
        foot.setPadding(0, (int) ToolUi.dp(this, 14), 0, (int) ToolUi.dp(this, 8));
        body.addView(foot);

        scroll.addView(body);
        page.addView(scroll);
        setContentView(page);
        // Must run after the chips array is filled, so chip 0 starts out highlighted.
        paintChips();

        // On a 32-bit runtime the start button stays disabled for good, because resetBtns is only
        // reached through run, which cannot be started.
        if (!RealEsrganNcnn.is64Bit()) {
            status.setText("本机为 32 位环境，AI 超分需要 64 位，无法使用");
            startBtn.setEnabled(false);
            startBtn.setAlpha(0.5f);
        }
    }

    /**
     * Highlights the chip at selected in blue with white text and draws the others grey with dark
     * text.
     */
    private void paintChips() {
        for (int i = 0; i < chips.length; i++) {
            boolean on = i == selected;
            chips[i].setTextColor(on ? Color.WHITE : Color.parseColor("#1C1C1E"));
            chips[i].setBackground(ToolUi.round(this, on ? "#0A84FF" : "#F2F2F7", 16));
        }
    }

    private void pickImage() {
        // An openable document request returns a content Uri that the content resolver can stream
        // from.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("image/*");
        startActivityForResult(it, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a reply to another request leaves the loaded image and the UI
        // unchanged.
        if (req != PICK_IMAGE || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        try {
            // 先只读尺寸，再按需抽样解码，避免大图爆内存
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            o.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(is, null, o);
            }
            int maxSide = MODELS[selected].scale >= 4 ? 800 : 1200; // x4 模型输入边长上限更小
            // sample doubles while halving once more would still leave the longest side at least
            // maxSide; e.g. 4000 px with maxSide 800: 2000 and then 1000 pass, 500 fails, so
            // sample is 4 and the decoded side is about 1000.
            int sample = 1, biggest = Math.max(o.outWidth, o.outHeight);
            while (biggest / (sample * 2) >= maxSide) sample *= 2;
            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = sample;
            Bitmap b;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                b = android.graphics.BitmapFactory.decodeStream(is, null, o2);
            }
            if (b == null) { status.setText("图片读取失败"); return; }
            // inSampleSize only works in powers of two, so an exact scale follows: 1000×750 with
            // maxSide 800 gives r = 0.8 and 800×600; Math.max keeps a very thin image at least one
            // pixel wide.
            if (b.getWidth() > maxSide || b.getHeight() > maxSide) {
                float r = (float) maxSide / Math.max(b.getWidth(), b.getHeight());
                Bitmap s = Bitmap.createScaledBitmap(b,
                    Math.max(1, Math.round(b.getWidth() * r)),
                    Math.max(1, Math.round(b.getHeight() * r)), true);
                // createScaledBitmap can return the same object, which must not be recycled.
                if (s != b) b.recycle();
                b = s;
            }
            // Frees the previous source only when it is a different object from the new one and no
            // upscale still reads it; otherwise the garbage collector frees it later.
            if (src != null && src != b && (worker == null || !worker.isAlive())) src.recycle();
            src = b;
            preview.setImageBitmap(src);
            // Save is hidden so an older result is not offered as the output for the new image;
            // out itself is kept until it is replaced or the page is destroyed.
            saveBtn.setVisibility(View.GONE);
            status.setText("已载入 " + src.getWidth() + "×" + src.getHeight() + "，点「开始超分」");
        } catch (Exception e) {
            status.setText("图片读取失败：" + e.getMessage());
        }
    }

    private void run() {
        // The local copy keeps this run on the bitmap it started with even if a new image is
        // picked meanwhile; onActivityResult does not recycle src while the worker is alive.
        Bitmap input = src;
        if (input == null) {
            status.setText("请先选择一张图片");
            return;
        }
        Model m = MODELS[selected];
        // Disabling start stops a second concurrent run; resetBtns enables it again on the prepare
        // failure, null result and success paths.
        startBtn.setEnabled(false);
        startBtn.setAlpha(0.5f);
        saveBtn.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        status.setText("正在加载模型（首次需要解包，请稍候）…");
        worker = new Thread(() -> {
            // Prepare runs off the UI thread because, as the status text says, the first load may
            // need to unpack the model.
            if (!engine.prepare(this, m.dir, m.id, false)) {
                ui(() -> {
                    status.setText("模型加载失败，该模型文件可能不完整");
                    resetBtns();
                });
                return;
            }
            ui(() -> status.setText("推理中…"));
            // Each progress value is forwarded to the UI thread; the call blocks this worker until
            // it returns a bitmap or null.
            Bitmap result = engine.process(input, m.scale, m.tile, 2, 14_000_000, pct ->
                ui(() -> {
                    // The bar is clamped to 0–100 (e.g. -1 shows 0, 120 shows 100), while the
                    // status text shows the raw value.
                    bar.setProgress(pct < 0 ? 0 : (pct > 100 ? 100 : pct));
                    status.setText("推理中 " + pct + "%");
                }));
            // A null result is treated as failure of inference.
            if (result == null) {
                ui(() -> {
                    status.setText("推理失败，试试换一个小一点的模型或图片");
                    resetBtns();
                });
                return;
            }
            ui(() -> {
                // A result that arrives after the page is gone is only freed.
                if (isDestroyed()) { result.recycle(); return; }
                // The previous result is freed unless it is the same object as the new one.
                if (out != null && out != result) out.recycle();
                out = result;
                preview.setImageBitmap(out);
                bar.setProgress(100);
                status.setText("完成：" + out.getWidth() + "×" + out.getHeight()
                    + "（" + m.title + "）");
                saveBtn.setVisibility(View.VISIBLE);
                resetBtns();
            });
        });
        // The worker field is replaced on each run; only the disabled start button keeps runs from
        // overlapping.
        worker.start();
    }

    private void resetBtns() {
        startBtn.setEnabled(true);
        startBtn.setAlpha(1f);
    }

    private void save() {
        // Nothing to save until a run has finished on this page.
        if (out == null) return;
        try {
            File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "雷电工具");
            // A failed mkdirs becomes an IOException so the same catch reports it in a toast.
            if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("无法创建目录");
            // Millisecond timestamps keep successive saves from overwriting each other unless two
            // land in the same millisecond.
            String name = "SR_" + System.currentTimeMillis() + ".jpg";
            File f = new File(dir, name);
            try (OutputStream os = new FileOutputStream(f)) {
                // JPEG at quality 95, so any transparency in the result is not kept.
                out.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            // Scanning the new file makes it show up in gallery apps without waiting for a later
            // media scan.
            android.media.MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, null);
            ToolUi.toast(this, "已保存到 相册/雷电工具/" + name);
        } catch (Exception e) {
            ToolUi.toast(this, "保存失败：" + e.getMessage());
        }
    }

    /**
     * Posts the runnable to the main thread, the only thread allowed to touch these views; the
     * worker goes through here for every UI update.
     */
    private void ui(Runnable r) {
        runOnUiThread(r);
    }

    @Override
    protected void onDestroy() {
        // src is kept while the worker is alive because the worker may still be reading it; out is
        // freed either way, and a result that arrives later is freed by the isDestroyed check in
        // run.
        if (src != null && (worker == null || !worker.isAlive())) {
            src.recycle();
            src = null;
        }
        if (out != null) {
            out.recycle();
            out = null;
        }
        super.onDestroy();
    }
}
