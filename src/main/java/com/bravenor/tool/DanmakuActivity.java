/*
 * Builds a screen where typed text feeds a falling-character animation and is also revealed letter
 * by letter over it, with a button that saves the animation area as a PNG. startRain hands the
 * character pool to RainView, starts its redraw loop and queues the typewriter steps; stopRain
 * halts the loop and hides the overlay. The running flag is shared between them so queued reveal
 * steps stop writing once stop is pressed. RainView keeps one falling position per column and
 * redraws every 40 ms on the main looper while started.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Random;

/** 文字弹幕/代码雨：字符集填充、底部打字机、保存截图 */
public class DanmakuActivity extends Activity {

    private EditText input;
    private RainView rain;
    private TextView typeText;
    /**
     * True between startRain and stopRain; each queued typewriter step checks it before it writes.
     */
    private boolean running = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Always appended to the user's text, and also used by RainView to pad short pools.
     */
    private static final String DEFAULT_CHARS = "0123456789ABCDEF$%#@!*雷电TOOL";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "文字弹幕"));

        int pad = (int) ToolUi.dp(this, 16);
        page.setPadding(0,0,0,pad);

        LinearLayout body = ToolUi.card(this); body.setPadding(pad,pad,pad,pad);
        body.addView(ToolUi.label(this, "输入要上屏的文字（可留空用默认代码雨）", 13, Color.parseColor("#8A8A8E"), false));
        input = ToolUi.iosInput(this, "例如：雷电TOOL 天下第一");
        body.addView(input);
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        Button start = ToolUi.iosPrimary(this, "开始弹幕"); start.setOnClickListener(v->startRain());
        Button stop = ToolUi.iosButton(this, "停止", "#FF3B30"); stop.setOnClickListener(v->stopRain());
        bar.addView(start, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(stop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(bar);
        page.addView(body);

        // Fixed at 320 dp tall and full width; the rain and the overlay are both its children, so
        // the saved image holds both but not the save button.
        FrameLayout area = new FrameLayout(this); area.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 320)));
        LinearLayout card = ToolUi.card(this); card.setPadding(0,0,0,0); card.setBackgroundColor(Color.BLACK);
        rain = new RainView(this); rain.setBackgroundColor(Color.BLACK);
        area.addView(rain);
        typeText = new TextView(this);
        typeText.setTextSize(18); typeText.setTextColor(Color.parseColor("#00FF41"));
        typeText.setGravity(Gravity.CENTER);
        typeText.setBackgroundColor(0x55000000);
        typeText.setPadding((int) ToolUi.dp(this,16), (int) ToolUi.dp(this,12), (int) ToolUi.dp(this,16), (int) ToolUi.dp(this,12));
        // Anchored to the bottom of the area and added after the rain, so it draws on top with a
        // translucent black backing.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        area.addView(typeText, tlp);
        card.addView(area);
        Button save = ToolUi.iosPrimary(this, "保存屏幕截图（整活素材）");
        save.setOnClickListener(v->saveScreen(area));
        card.addView(save);
        page.addView(card);

        setContentView(page);
    }

    private void startRain() {
        String custom = input.getText().toString().trim();
        // Typing hi gives a pool of hi followed by the defaults, so the default characters still
        // appear in the rain.
        String chars = custom.isEmpty() ? DEFAULT_CHARS : custom + DEFAULT_CHARS;
        rain.setChars(chars);
        rain.start();
        running = true;
        // With empty input the overlay types a fixed caption instead of the user's text.
        typewriter(custom.isEmpty()?"雷电TOOL 弹幕模式":custom);
    }
    private void stopRain() { rain.stop(); running = false; typeText.setText(""); typeText.setVisibility(View.GONE); }

    private void typewriter(String text) {
        typeText.setVisibility(View.VISIBLE);
        typeText.setText("");
        // One post is queued per prefix length, from 0 to text.length(), every 60 ms. A
        // 5-character text makes 6 posts, the last at 300 ms. Each post checks running, so
        // stopRain halts the reveal partway. Posts left from an earlier text are dropped first.
        handler.removeCallbacksAndMessages(null);
        for (int i=0;i<=text.length();i++) {
            final int idx = i;
            handler.postDelayed(()->{ if(!running)return; typeText.setText(text.substring(0,idx)); }, i*60L);
        }
    }

    private void saveScreen(View view) {
        try {
            // createBitmap throws when the view has no size yet; the catch turns that into a
            // failure toast.
            Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // The MediaStore insert with RELATIVE_PATH needs API 29; older systems and a null
            // insert both fall through to the failure toast.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                // The current time in the name gives each save its own file under Pictures/雷电Tool.
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "雷电Tool_弹幕_"+System.currentTimeMillis()+".png");
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+"/雷电Tool");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) { OutputStream os = getContentResolver().openOutputStream(uri); os.write(baos.toByteArray()); os.close(); ToolUi.toast(this, "截图已保存到相册"); return; }
            }
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) { ToolUi.toast(this, "保存失败："+e.getMessage()); }
    }

    /**
     * Stops the rain so its self-reposting tick does not keep running after the activity is gone.
     */
    @Override protected void onDestroy() { rain.stop(); super.onDestroy(); }

    /**
     * cols[i] is the baseline y of the next character in column i; columns are fontSize pixels
     * apart.
     */
    private static class RainView extends View {
        private int[] cols; private String chars = DEFAULT_CHARS;
        private final Paint p = new Paint(); private final Random rand = new Random();
        private int fontSize = 26; private boolean go = false;
        private final Handler h = new Handler(Looper.getMainLooper());
        /**
         * Invalidates and reposts itself every 40 ms, about 25 frames a second, until go is
         * cleared.
         */
        private final Runnable tick = new Runnable() { @Override public void run() { if(!go)return; invalidate(); h.postDelayed(this, 40); } };
        RainView(Context c) { super(c); p.setTypeface(Typeface.MONOSPACE); }
        /**
         * Pads pools shorter than 10 characters with the defaults, which also keeps the pool
         * non-empty for rand.nextInt in onDraw; an empty string becomes DEFAULT_CHARS.
         */
        void setChars(String c){chars=c; if(chars.length()<10){StringBuilder b=new StringBuilder(chars);while(b.length()<10)b.append(DEFAULT_CHARS);chars=b.toString();}}
        /**
         * start removes any pending tick first, so pressing start twice does not run two loops at
         * once.
         */
        void start(){go=true;h.removeCallbacks(tick);h.post(tick);} void stop(){go=false;h.removeCallbacks(tick);}
        /**
         * One column per fontSize pixels, at least one: a 1080 px wide view gets 41 columns, each
         * starting at a random height.
         */
        @Override protected void onSizeChanged(int w,int hh,int ow,int oh){int n=Math.max(1,w/fontSize);cols=new int[n];for(int i=0;i<n;i++)cols[i]=rand.nextInt(hh);}
        /**
         * Clears to black every frame, so only one character per column shows; about 8% are white.
         * Each column moves down one fontSize step, and past the bottom, or by a 1% chance,
         * restarts up to half a height above the top.
         */
        @Override protected void onDraw(Canvas cv){ if(cols==null)return; int hh=getHeight(); cv.drawColor(Color.BLACK); for(int i=0;i<cols.length;i++){float x=i*fontSize,y=cols[i];String ch=String.valueOf(chars.charAt(rand.nextInt(chars.length())));p.setColor(rand.nextInt(100)<8?Color.parseColor("#FFFFFF"):Color.parseColor("#00FF41"));p.setTextSize(fontSize);cv.drawText(ch,x,y,p);cols[i]=(int)y+fontSize; if(cols[i]>hh||rand.nextInt(100)<1)cols[i]=-rand.nextInt(hh/2);}}
    }
}
