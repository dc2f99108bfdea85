/*
 * Builds a scanner page entirely in code: a persisted on/off switch, a live camera preview, a
 * result card, an image-picker decoder and a Code128 generator with save. Camera frames and picked
 * images are decoded on short-lived background threads by one shared MultiFormatReader, locked per
 * decode, and results return to the UI thread through showResult. The switch, surface callbacks,
 * permission result and lifecycle methods all funnel into applyCamState, openCam and closeCam,
 * with camera being null meaning closed. The scanning flag allows one frame decode at a time and
 * stays set after a hit until the rescan button clears it.
 */
package com.bravenor.tool;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二合一：相机实时扫码（可手动关闭相机）+ 相册识图 + Code128条形码生成。
 * 开启/关闭替换时使用平滑动画。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * REQ_CAM matches the permission answer in onRequestPermissionsResult, and PICK matches the
     * picker reply in onActivityResult.
     */
    private static final int REQ_CAM = 6001, PICK = 6002;
    private SurfaceView preview;
    private LinearLayout camCard;
    private TextView resultTv;
    private ImageView barView;
    private EditText barIn;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Acts as the gate between frame callbacks and decode threads, and the decode thread's failure
     * path clears it. volatile keeps each write visible to the next frame check.
     */
    private volatile boolean scanning = false;
    /**
     * The default is replaced in onCreate by the stored preference. A switch click flips this
     * field itself before the callback assigns the same value again.
     */
    private boolean cameraOn = true;
    /** Set by surfaceCreated, cleared by surfaceDestroyed. */
    private boolean hasSurface = false;
    /**
     * Shared by camera and album threads, so every decodeWithState call holds this object's lock.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private View switchTrack, switchKnob;
    /**
     * Track width in pixels, stored by buildSwitch and read by applySwitch to find the knob's end
     * position.
     */
    private int switchW;
    private LinearLayout resultCard;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // decodeWithState reuses hints already set, so TRY_HARDER is set once here and applies to
        // every later decode.
        Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        // 读取保存的相机开关状态，默认开启
        cameraOn = getSharedPreferences("scan_prefs", MODE_PRIVATE).getBoolean("camera_on", true);

        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "扫码识别"));
        int pad = (int) ToolUi.dp(this,16);
        root.setPadding(0,0,0,pad);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(pad,pad,pad,pad);

        // 相机开关（替换式滑块）
        LinearLayout swCard = ToolUi.card(this);
        swCard.setPadding(pad,(int)ToolUi.dp(this,10),pad,(int)ToolUi.dp(this,10));
        LinearLayout swRow = new LinearLayout(this); swRow.setOrientation(LinearLayout.HORIZONTAL); swRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tcol = new LinearLayout(this); tcol.setOrientation(LinearLayout.VERTICAL);
        tcol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tcol.addView(ToolUi.label(this,"相机扫码", 15, Color.parseColor("#1C1C1E"), true));
        TextView tip = ToolUi.label(this,"", 12, Color.parseColor("#8A8A8E"), false); tcol.addView(tip);
        swRow.addView(tcol);
        // By the time this runs, the track click has already flipped cameraOn and animated the
        // knob. This persists the value, opens or closes the camera and updates the tip.
        View sw = buildSwitch(cameraOn, on -> {
            cameraOn = on;
            getSharedPreferences("scan_prefs", MODE_PRIVATE).edit().putBoolean("camera_on", on).apply();
            applyCamState();
            tip.setText(on ? "开启中：相机实时识别" : "已关闭：仅用相册识别");
        });
        swRow.addView(sw);
        swCard.addView(swRow); c.addView(swCard);

        // 相机预览卡
        camCard = ToolUi.card(this); camCard.setPadding(0,0,0,0);
        preview = new SurfaceView(this);
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1,(int)ToolUi.dp(this,280)));
        camCard.addView(preview);
        camCard.addView(ToolUi.label(this,"把二维码/条形码对准取景框", 12, Color.parseColor("#8A8A8E"), false));
        camCard.setPadding(0,0,0,(int)ToolUi.dp(this,10)); c.addView(camCard);

        // 结果卡
        resultCard = ToolUi.card(this); resultCard.setPadding(pad,pad,pad,pad);
        resultCard.addView(ToolUi.label(this,"识别结果", 13, Color.parseColor("#8A8A8E"), false));
        resultTv = ToolUi.label(this,"暂无结果", 14, Color.parseColor("#1C1C1E"), true); resultTv.setMinHeight((int)ToolUi.dp(this,50));
        resultTv.setPadding(0,(int)ToolUi.dp(this,6),0,(int)ToolUi.dp(this,6)); resultCard.addView(resultTv);
        LinearLayout rr = new LinearLayout(this); rr.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = ToolUi.iosPrimary(this,"复制结果"); copy.setOnClickListener(v->{
            String s = resultTv.getText().toString();
            // The placeholder, progress and failure texts count as no result and are never copied.
            if(!s.isEmpty()&&!s.equals("暂无结果")&&!s.equals("识别中…")&&!s.equals("未识别到二维码/条码")){ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("scan",s)); ToolUi.toast(this,"已复制"); }
            else ToolUi.toast(this,"还没有识别结果");
        });
        // Clearing scanning lets the next preview frame start a decode, and the reset text is one
        // the copy button refuses.
        Button again = ToolUi.iosButton(this,"重新扫描", "#0A84FF"); again.setOnClickListener(v->{resultTv.setText("暂无结果"); scanning=false;});
        rr.addView(copy,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); rr.addView(again,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        resultCard.addView(rr); c.addView(resultCard);

        // 相册识图
        LinearLayout pickCard = ToolUi.card(this); pickCard.setPadding(pad,pad,pad,pad);
        pickCard.addView(ToolUi.label(this,"相册识别（二维码/条码）", 13, Color.parseColor("#1C1C1E"), true));
        pickCard.addView(ToolUi.label(this,"从相册选择含二维码/条码的图片进行识别，无需相机。", 12, Color.parseColor("#8A8A8E"), false));
        Button pick = ToolUi.iosPrimary(this,"从相册选择图片"); pick.setOnClickListener(v->{ Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); startActivityForResult(i, PICK); });
        pickCard.addView(pick); c.addView(pickCard);

        // 条形码生成
        LinearLayout gen = ToolUi.card(this); gen.setPadding(pad,pad,pad,pad);
        gen.addView(ToolUi.label(this,"生成 Code128 条形码", 13, Color.parseColor("#1C1C1E"), true));
        barIn = ToolUi.iosInput(this,"输入条形码内容（文本/网址）"); gen.addView(barIn);
        Button gb = ToolUi.iosPrimary(this,"生成条形码"); gb.setOnClickListener(v->genBar()); gen.addView(gb);
        barView = new ImageView(this); barView.setBackgroundColor(Color.WHITE);
        barView.setLayoutParams(new LinearLayout.LayoutParams(-1,(int)ToolUi.dp(this,140))); gen.addView(barView);
        Button save = ToolUi.iosButton(this,"保存条码到相册", "#0A84FF"); save.setOnClickListener(v->saveBar()); gen.addView(save);
        c.addView(gen);

        LinearLayout help = ToolUi.card(this); help.setPadding(pad,pad,pad,pad);
        help.addView(ToolUi.label(this,"使用说明", 13, Color.parseColor("#1C1C1E"), true));
        help.addView(ToolUi.label(this,"1. 相机模式：开启后对准二维码/条码即自动识别。\n2. 相册模式：选图片识别，相机权限可不给。\n3. 相机开关状态会保存，下次打开保持。\n4. 条码生成：输入内容 → 生成 → 保存到相册。", 12, Color.parseColor("#8A8A8E"), false));
        c.addView(help);

        sv.addView(c); root.addView(sv); setContentView(root);
        // surfaceCreated fires later and calls applyCamState again if the camera is still null by
        // then.
        preview.getHolder().addCallback(this);
        applyCamState();
        tip.setText(cameraOn ? "开启中：相机实时识别" : "已关闭：仅用相册识别");
    }

    // ===== iOS 风格替换式滑块（动画） =====
    private View buildSwitch(boolean on, java.util.function.Consumer<Boolean> cb) {
        LinearLayout track = new LinearLayout(this);
        switchTrack = track; track.setOrientation(LinearLayout.HORIZONTAL); track.setGravity(Gravity.CENTER_VERTICAL);
        // The track is 46×26 dp, and the knob is a square 8 px smaller than the track height.
        switchW = (int)ToolUi.dp(this,46); int switchH = (int)ToolUi.dp(this,26); switchTrack.setLayoutParams(new LinearLayout.LayoutParams(switchW, switchH));
        switchKnob = new View(this); switchKnob.setLayoutParams(new LinearLayout.LayoutParams(switchH-8, switchH-8));
        track.addView(switchKnob); applySwitch(on); track.setOnClickListener(v->{ cameraOn=!cameraOn; applySwitch(cameraOn); cb.accept(cameraOn); });
        return track;
    }
    private void applySwitch(boolean on) {
        int switchH = (int)ToolUi.dp(this,26);
        switchTrack.setBackground(ToolUi.round(this, on?"#34C759":"#E9E9EA", (int)ToolUi.dp(this,26)));
        switchKnob.setBackground(ToolUi.round(this,"#FFFFFF",99));
        // Example at density 2: switchW is 92 and switchH is 52, so on moves the knob to
        // 92−52−8=32 px and off moves it to 8 px. The 44 px knob then ends at 76, inside the
        // track.
        float target = on ? (switchW - switchH - (int)ToolUi.dp(this,4)) : (int)ToolUi.dp(this,4);
        switchKnob.animate().translationX(target).setDuration(160).start();
    }
    private void applyCamState() {
        // On API 23+ without the grant it only requests permission, and the camera opens later in
        // onRequestPermissionsResult. Turning the switch off releases the camera before hiding the
        // card.
        if (cameraOn) { camCard.setVisibility(View.VISIBLE); if (Build.VERSION.SDK_INT>=23 && checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM); else openCam(preview.getHolder()); }
        else { closeCam(); camCard.setVisibility(View.GONE); }
    }
    // SurfaceHolder.Callback
    @Override public void surfaceCreated(SurfaceHolder holder) { hasSurface = true; if (cameraOn && camera==null) applyCamState(); }
    @Override public void surfaceChanged(SurfaceHolder holder,int f,int w,int h){}
    /**
     * Clearing hasSurface stops onResume from opening the camera onto a surface that is gone.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder){ hasSurface = false; closeCam(); }
    /**
     * Only one permission is requested, so only the first result is checked. A denial leaves the
     * album decoder as the working path.
     */
    @Override public void onRequestPermissionsResult(int rc,String[] p,int[] r){ super.onRequestPermissionsResult(rc,p,r); if(rc==REQ_CAM){ if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED) openCam(preview.getHolder()); else ToolUi.toast(this,"未授权相机，可用相册识别"); } }
    private void openCam(SurfaceHolder h){
        // previewSize is set last, so frames are decoded only once preview has started. On any
        // failure the camera is released and reset to null, and the album path still works.
        try{ if(camera!=null) closeCam(); camera = Camera.open(); Camera.Parameters p = camera.getParameters(); Camera.Size size = p.getPreviewSize(); camera.setPreviewDisplay(h); camera.setDisplayOrientation(90); camera.setPreviewCallback(this); camera.startPreview(); previewSize = size; }
        catch(Exception e){ ToolUi.toast(this,"相机打开失败，可用相册识别"); closeCam(); }
    }
    /**
     * The callback is detached before stopping so no frame arrives during release. camera is
     * nulled even if release throws, so a second call does nothing.
     */
    private void closeCam(){ if(camera!=null){ try{camera.setPreviewCallback(null); camera.stopPreview(); camera.release();}catch(Exception ignored){} camera=null; } }
    @Override protected void onPause(){ super.onPause(); closeCam(); }
    /**
     * Reopens only when a finished surface already exists; otherwise surfaceCreated handles it.
     * Permission is checked but never requested here.
     */
    @Override protected void onResume(){ super.onResume(); if(cameraOn && camera==null && preview!=null && hasSurface && !preview.getHolder().isCreating()) if(Build.VERSION.SDK_INT<23 || checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) openCam(preview.getHolder()); }
    @Override protected void onDestroy(){ closeCam(); super.onDestroy(); }

    // ===== 相机预览帧解码（YUV 数据顺时针旋转 90°，竖屏识别） =====
    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        // Only one decode runs at a time; frames that arrive while the flag is set are dropped. A
        // null previewSize means the camera is not started yet. A found code keeps the flag set
        // until 重新扫描 clears it.
        if (scanning || previewSize==null) return;
        scanning = true;
        // Dimensions are copied into locals for the worker thread before it starts.
        final int w = previewSize.width, h = previewSize.height;
        new Thread(() -> {
            try {
                byte[] rotated = rotateYuv(data, w, h); // 旋转后 宽=h 高=w
                // The rotated frame is h wide and w tall, so a 640×480 preview becomes a 480×640
                // source, read in full from offset 0,0.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false);
                BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
                // No code in the frame makes decode throw. The catch below clears scanning on the
                // UI thread so a later frame can try again.
                Result r; synchronized (reader) { r = reader.decodeWithState(bmp); }
                // On success scanning stays true, so no further frames are decoded until 重新扫描.
                runOnUiThread(() -> showResult(r.getText()));
            } catch (Exception ignored) { runOnUiThread(() -> scanning = false); }
        }).start();
    }
    private byte[] rotateYuv(byte[] src, int w, int h) {
        // Holds w*h luma bytes plus two quarter-size chroma planes. For 640×480 that is 307200 +
        // 2×76800 = 460800 bytes.
        byte[] out = new byte[w * h + (w/2) * (h/2) * 2];
        int k = 0;
        // Output row x is source column x read from the bottom up, so out[0] is src[(h−1)*w]. This
        // turns the image 90° clockwise.
        for (int x = 0; x < w; x++) for (int y = h - 1; y >= 0; y--) out[k++] = src[y * w + x];
        // The chroma bytes are moved as two separate quarter planes. PlanarYUVLuminanceSource
        // reads only the luma, so decoding depends on the first loop.
        int uvStart = w * h + (w/2) * (h/2);
        int uu = w * h, vv = uvStart;
        for (int x = 0; x < w / 2; x++) for (int y = h / 2 - 1; y >= 0; y--) {
            int idx = y * (w/2) + x;
            out[uu++] = src[w * h + idx];
            out[vv++] = src[uvStart + idx];
        }
        return out;
    }

    // ===== 相册识图（与相机完全独立，不受相机开关影响） =====
    @Override protected void onActivityResult(int rc,int rr,Intent d){
        super.onActivityResult(rc,rr,d);
        // Only a successful picker reply that carries a content Uri starts a decode.
        if(rc==PICK && rr==Activity.RESULT_OK && d!=null && d.getData()!=null){
            final Uri uri = d.getData();
            // The copy button treats this progress text as no result.
            resultTv.setText("识别中…");
            new Thread(() -> {
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    // A sample size of 2 halves each side, so a 4000×3000 photo decodes at
                    // 2000×1500 and needs 3,000,000 ints below.
                    BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inSampleSize = 2;
                    Bitmap bmp = BitmapFactory.decodeStream(is, null, opt); is.close();
                    // decodeStream returns null for unreadable image data. Throwing here sends it
                    // down the same failure path as a missing code.
                    if (bmp == null) throw new Exception("图片解码失败");
                    int bw = bmp.getWidth(), bh = bmp.getHeight();
                    int[] px = new int[bw*bh]; bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
                    RGBLuminanceSource src = new RGBLuminanceSource(bw, bh, px);
                    BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(src));
                    // Takes the same lock as the camera thread, so an album decode waits for any
                    // frame decode in progress.
                    Result r; synchronized (reader) { r = reader.decodeWithState(bb); }
                    String s = r.getText();
                    runOnUiThread(()-> showResult(s));
                } catch (Exception e) {
                    // Stream, image and barcode failures all end here with one message, which the
                    // copy button refuses.
                    runOnUiThread(()-> { resultTv.setText("未识别到二维码/条码"); ToolUi.toast(this,"图片中没有可识别的码"); });
                }
            }).start();
        }
    }
    /**
     * Callers reach this through runOnUiThread. It does not touch scanning.
     */
    private void showResult(String s){ resultTv.setText(s); resultTv.setTextColor(Color.parseColor("#1C1C1E")); ToolUi.toast(this,"识别成功"); }

    // ===== Code128 条形码生成 =====
    private Bitmap lastBar;
    private void genBar(){
        // Surrounding whitespace is dropped, and blank input stops before the writer is called.
        String s = barIn.getText().toString().trim();
        if(s.isEmpty()){ ToolUi.toast(this,"请输入条形码内容"); return; }
        try{
            // The requested 900x260 matches the bitmap size below, so every matrix cell maps to
            // one pixel; content that needs more modules widens both. Unsupported characters make
            // the writer throw, which shows the error toast.
            BitMatrix m = new Code128Writer().encode(s, BarcodeFormat.CODE_128, 900, 260);
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(),260,Bitmap.Config.ARGB_8888);
            // Sets each pixel individually, so a 900-wide code takes 234,000 setPixel calls on the
            // UI thread.
            for(int x=0;x<m.getWidth();x++) for(int y=0;y<260;y++) bmp.setPixel(x,y,m.get(x,y)?Color.BLACK:Color.WHITE);
            // lastBar is what saveBar writes, and each successful generation replaces it.
            lastBar=bmp; barView.setImageBitmap(bmp); ToolUi.toast(this,"条码已生成");
        }catch(Exception e){ ToolUi.toast(this,"内容过长或含不支持字符"); }
    }
    private void saveBar(){
        if(lastBar==null){ ToolUi.toast(this,"请先生成条形码"); return; }
        try{
            // Compression happens before the API check, so older devices also encode the PNG
            // before reaching the failure toast.
            java.io.ByteArrayOutputStream bs=new java.io.ByteArrayOutputStream(); lastBar.compress(Bitmap.CompressFormat.PNG,100,bs);
            if(Build.VERSION.SDK_INT>=29){
                // The millisecond timestamp keeps file names distinct, and RELATIVE_PATH puts the
                // image in a subfolder of Pictures.
                ContentValues cv=new ContentValues(); cv.put(MediaStore.Images.Media.DISPLAY_NAME,"雷电Tool_条码_"+System.currentTimeMillis()+".png"); cv.put(MediaStore.Images.Media.MIME_TYPE,"image/png"); cv.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/雷电Tool");
                Uri u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
                // If insert returns null, the code falls through to the version toast. A failing
                // output stream is caught and shows 保存失败.
                if(u!=null){ java.io.OutputStream os=getContentResolver().openOutputStream(u); os.write(bs.toByteArray()); os.close(); ToolUi.toast(this,"已保存到相册"); return; }
            }
            // Reached below API 29, or when MediaStore gives no Uri.
            ToolUi.toast(this,"保存失败（需要 Android 10+）");
        }catch(Exception e){ ToolUi.toast(this,"保存失败"); }
    }
}
