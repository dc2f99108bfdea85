/*
 * Lets the user open an image, zoom and pan it inside a fixed-height view, and tap to read the
 * pixel color under the finger as HEX and RGB. The decoded image lives in bmp and is drawn through
 * one shared Matrix that maps bitmap coordinates to view coordinates. Pinch, double-tap and
 * one-finger drag all edit that matrix and then call clamp to keep the image centered or covering
 * the view, while fitImage resets it once the view has a size. A single tap runs the inverse of
 * the same matrix to find the bitmap pixel, and the copy button reads the HEX back out of the
 * result text.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

public class ColorPickActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * image-pick result is handled.
     */
    private static final int PICK = 7001;
    private ImageView img;
    private TextView out;
    private Bitmap bmp;
    /**
     * Holds the image's placement; every gesture edits it in place and pushes it to img, and
     * pickColor inverts it, so it should hold only uniform scale plus translation, because
     * getScale reads just the X scale.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDet;
    private GestureDetector gestureDet;
    /**
     * Previous pointer position, used to turn each move event into a pan delta.
     */
    private float lastX, lastY;
    /**
     * These starting limits apply only until fitImage replaces them with the fit-to-view scale and
     * six times that.
     */
    private float minScale = 1f;
    private float maxScale = 5f;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "图片取色"));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16);
        content.setPadding(p, p, p, p);

        LinearLayout cardA = ToolUi.card(this);
        cardA.setPadding(p, p, p, p);
        Button pick = ToolUi.iosPrimary(this, "选择图片");
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(i, PICK);
        });
        cardA.addView(pick);
        cardA.addView(ToolUi.label(this, "双指缩放 · 双击放大 · 单击取色", 12, Color.parseColor("#8A8A8E"), false));

        img = new ImageView(this);
        img.setBackgroundColor(Color.parseColor("#E9E9EA"));
        // MATRIX scale type is what makes the view draw through setImageMatrix instead of fitting
        // the image itself.
        img.setScaleType(ImageView.ScaleType.MATRIX);
        img.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 300)));
        img.setImageMatrix(matrix);

        scaleDet = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (bmp == null) return true;
                float currentScale = getScale();
                if (currentScale <= 0) return true;
                // Clamps the target scale, then converts it back to a relative factor; e.g. min
                // 0.5, max 3, current 2, detector factor 2 gives 4, clamped to 3, so factor 1.5
                // lands exactly on 3.
                float next = Math.min(Math.max(currentScale * detector.getScaleFactor(), minScale), maxScale);
                float factor = next / currentScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                img.setImageMatrix(matrix);
                clamp();
                return true;
            }
        });
        gestureDet = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                pickColor(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (bmp == null) return true;
                float current = getScale();
                // Within 15% of the fit scale counts as not zoomed; with min 0.5, any scale up to
                // 0.575 zooms to 1.3 around the tap, and anything larger resets through fitImage.
                if (current <= minScale * 1.15f) {
                    zoomTo(minScale * 2.6f, e.getX(), e.getY());
                } else {
                    fitImage();
                }
                return true;
            }
        });

        // Both detectors see every event before the pan logic runs; returning true claims the
        // gesture so later move and up events keep arriving, and with no bitmap all touches are
        // swallowed.
        img.setOnTouchListener((v, event) -> {
            if (bmp == null) return true;
            scaleDet.onTouchEvent(event);
            gestureDet.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Single-finger drag pans only when zoomed in
                    if (event.getPointerCount() == 1 && getScale() > minScale * 1.01f) {
                        // Moves by the distance since the previous event; clamp then pulls the
                        // edges back if the drag went too far.
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        img.setImageMatrix(matrix);
                        clamp();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                // Resetting the reference point when fingers are added or lifted keeps the next
                // move's delta from jumping.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
            return true;
        });
        cardA.addView(img);
        content.addView(cardA);

        LinearLayout cardB = ToolUi.card(this);
        cardB.setPadding(p, p, p, p);
        cardB.addView(ToolUi.label(this, "拾取结果", 13, Color.parseColor("#8A8A8E"), false));
        out = new TextView(this);
        out.setTextSize(14);
        out.setText("点击图片取色");
        out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 60));
        out.setPadding((int) ToolUi.dp(this, 10), (int) ToolUi.dp(this, 10), (int) ToolUi.dp(this, 10), (int) ToolUi.dp(this, 10));
        cardB.addView(out);
        Button copy = ToolUi.iosPrimary(this, "复制 HEX");
        copy.setOnClickListener(v -> {
            String text = out.getText().toString();
            // Only text written by pickColor starts with this four-character prefix (its colon is
            // full-width), so substring(4, 11) takes exactly the seven-character "#RRGGBB", e.g.
            // "HEX：#1A2B3C\nRGB…" gives "#1A2B3C".
            if (text.startsWith("HEX：")) {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cb.setPrimaryClip(ClipData.newPlainText("hex", text.substring(4, 11)));
                ToolUi.toast(this, "已复制");
            } else {
                ToolUi.toast(this, "先点图片取色");
            }
        });
        cardB.addView(copy);
        content.addView(cardB);

        scroll.addView(content);
        page.addView(scroll);
        setContentView(page);
    }

    /**
     * The horizontal scale entry stands for the whole zoom because the matrix is only ever scaled
     * uniformly.
     */
    private float getScale() {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Fits the whole bitmap and centers it; e.g. view 1000x600, bitmap 2000x1000 gives min(0.5,
     * 0.6) = 0.5, a 1000x500 image shifted by (0, 50), and maxScale 3.
     */
    private void fitImage() {
        if (bmp == null) return;
        float viewWidth = img.getWidth();
        float viewHeight = img.getHeight();
        // Before layout the view reports zero size, which is why onActivityResult posts this call.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        minScale = Math.min(viewWidth / bmp.getWidth(), viewHeight / bmp.getHeight());
        maxScale = minScale * 6f;
        matrix.setScale(minScale, minScale);
        matrix.postTranslate((viewWidth - bmp.getWidth() * minScale) / 2f, (viewHeight - bmp.getHeight() * minScale) / 2f);
        img.setImageMatrix(matrix);
    }

    /**
     * Reaches targetScale by scaling with the ratio to the current scale around the focus point;
     * it does not check maxScale itself.
     */
    private void zoomTo(float targetScale, float focusX, float focusY) {
        float current = getScale();
        if (current <= 0) return;
        float factor = targetScale / current;
        matrix.postScale(factor, factor, focusX, focusY);
        img.setImageMatrix(matrix);
        clamp();
    }

    // Centers the image on an axis where it is smaller than the view, otherwise keeps its edges outside the view
    private void clamp() {
        if (bmp == null) return;
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        float imageWidth = bmp.getWidth() * scale;
        float imageHeight = bmp.getHeight() * scale;
        float viewWidth = img.getWidth();
        float viewHeight = img.getHeight();
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];
        if (imageWidth <= viewWidth) {
            x = (viewWidth - imageWidth) / 2f;
        } else {
            // Keeps the image covering the view; e.g. view 1000, image 1500 allows x from -500 to
            // 0, so x = 100 becomes 0 and x = -700 becomes -500.
            x = Math.min(0f, Math.max(viewWidth - imageWidth, x));
        }
        if (imageHeight <= viewHeight) {
            y = (viewHeight - imageHeight) / 2f;
        } else {
            y = Math.min(0f, Math.max(viewHeight - imageHeight, y));
        }
        matrixValues[Matrix.MTRANS_X] = x;
        matrixValues[Matrix.MTRANS_Y] = y;
        // Writes back all nine entries with only the translation changed.
        matrix.setValues(matrixValues);
        img.setImageMatrix(matrix);
    }

    private void pickColor(float screenX, float screenY) {
        if (bmp == null) {
            ToolUi.toast(this, "先选择图片");
            return;
        }
        // Map the touch point back into bitmap coordinates
        float[] point = new float[]{screenX, screenY};
        Matrix inverse = new Matrix();
        // A non-invertible matrix has no pixel under the touch, so the tap is ignored.
        if (!matrix.invert(inverse)) return;
        inverse.mapPoints(point);
        // Floor rather than a cast, so -0.4 becomes -1 and is rejected instead of truncating to 0
        // and accepting a point just outside the left edge.
        int x = (int) Math.floor(point[0]);
        int y = (int) Math.floor(point[1]);
        if (x < 0 || y < 0 || x >= bmp.getWidth() || y >= bmp.getHeight()) {
            ToolUi.toast(this, "点在图片外了");
            return;
        }
        int color = bmp.getPixel(x, y);
        // Masking drops alpha so the result is always six digits; e.g. 0x80FF0000 gives "#FF0000".
        String hex = String.format(Locale.US, "#%06X", 0xFFFFFF & color);
        out.setText("HEX：" + hex + "\nRGB：" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color));
        out.setBackgroundColor(color);
        // A channel sum above 450 means an average above 150, so black text is used on light
        // colors.
        out.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 450 ? Color.BLACK : Color.WHITE);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == PICK && result == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and height, so bmp, fitImage and pickColor all work in the
                // reduced image's dimensions.
                options.inSampleSize = 2;
                bmp = BitmapFactory.decodeStream(in, null, options);
                if (bmp == null) {
                    ToolUi.toast(this, "图片解码失败");
                    return;
                }
                img.setImageBitmap(bmp);
                // Deferred until after layout so fitImage sees the view's measured size.
                img.post(this::fitImage);
            } catch (Exception e) {
                ToolUi.toast(this, "无法读取图片");
            }
        }
    }
}
