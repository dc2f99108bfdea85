/*
 * Builds centered, rounded-card dialogs without the stock alert styling: a single-choice list, a
 * one-button message, a cancel/confirm pair and a scrollable list of titled sections. Each public
 * method creates a cancelable Dialog with no title bar and fills a vertical card through the
 * shared helpers card, title, textBtn and addLine. It wires every button to dismiss the dialog,
 * then hands the card to show, which styles the window, fixes the card width in dp and displays
 * it. Sizes passed through dp and roundRect scale with screen density; the raw paddings do not.
 */
package com.bravenor.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * iOS 风格的弹窗 / 单选列表 / 确认框（无 AlertDialog 系统样式）。
 */
public final class IosDialog {
    private IosDialog(){}

    /**
     * Receives the zero-based position of the tapped entry in the items array given to choice.
     */
    public interface ChoiceListener { void onPick(int index); }

    /** iOS 风格单选菜单：居中选项列表 */
    public static void choice(Context c, String title, String[] items, int checked, ChoiceListener l){
        // Tapping outside, pressing back or using the cancel row closes the dialog without calling
        // the listener.
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout card = card(c);
        card.addView(title(c, title));
        addLine(c, card);
        for (int i=0;i<items.length;i++){
            // The index is copied into a final local because the lambda cannot capture the
            // changing loop variable.
            final int idx = i;
            TextView item = new TextView(c);
            item.setText(items[i]);
            item.setTextSize(17);
            item.setTextColor(Color.parseColor("#0A84FF"));
            // An out-of-range checked value such as -1 leaves every entry unhighlighted.
            item.setTypeface(Typeface.DEFAULT, i==checked ? Typeface.BOLD : Typeface.NORMAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 16, 0, 16);
            item.setBackground(roundRect(c, i==checked ? "#E6F0FF" : "#FFFFFF", 6));
            item.setOnClickListener(v -> { d.dismiss(); l.onPick(idx); });
            card.addView(item);
            // Separators go only between entries, so three items get two inner lines, plus the one
            // after the title and the one added before cancel.
            if (i < items.length-1) addLine(c, card);
        }
        addLine(c, card);
        TextView cancel = textBtn(c, "取消", "#007AFF", false);
        cancel.setOnClickListener(v -> d.dismiss());
        card.addView(cancel);

        show(c, d, card, 280);
    }

    /** iOS 风格信息弹窗：单个「知道了」 */
    public static void message(Context c, String title, String msg){
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout card = card(c);
        card.addView(title(c, title));
        TextView tv = new TextView(c);
        tv.setText(msg);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor("#3A3A3C"));
        tv.setLineSpacing(0, 1.25f);
        // The horizontal padding scales to 22 dp, while the vertical 2 and 8 are raw pixels.
        tv.setPadding((int) dp(c,22), 2, (int) dp(c,22), 8);
        card.addView(tv);

        TextView ok = textBtn(c, "知道了", "#007AFF", true);
        ok.setOnClickListener(v -> d.dismiss());
        card.addView(ok);

        show(c, d, card, 280);
    }

    /** iOS 风格确认框：取消 + 确认（红色） */
    public static void confirm(Context c, String title, String msg, String positive, Runnable onOk){
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout card = card(c);
        card.addView(title(c, title));
        TextView tv = new TextView(c);
        tv.setText(msg);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor("#3A3A3C"));
        tv.setLineSpacing(0, 1.25f);
        tv.setPadding((int) dp(c,22), 2, (int) dp(c,22), 8);
        card.addView(tv);

        addLine(c, card);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = textBtn(c, "取消", "#007AFF", false);
        cancel.setOnClickListener(v -> d.dismiss());
        row.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView ok = textBtn(c, positive, "#FF3B30", true);
        // onOk runs only through this button; cancel, back and outside taps just dismiss.
        ok.setOnClickListener(v -> { d.dismiss(); onOk.run(); });
        row.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row);

        show(c, d, card, 280);
    }

    /** 分段信息弹窗：交替支持 section 标题与正文 */
    public static void info(Context c, String title, String[] items){
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        LinearLayout card = card(c);
        card.addView(title(c, title));

        ScrollView sc = new ScrollView(c);
        sc.setPadding((int) dp(c,22), 4, (int) dp(c,22), 4);
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        // Items are read as title/body pairs, and the i+1 bound drops an unpaired last item, so
        // five items yield two sections and the fifth is ignored.
        for (int i=0;i+1<items.length;i+=2){
            TextView st = new TextView(c);
            st.setText(items[i]);
            st.setTextSize(15);
            st.setTextColor(Color.parseColor("#1C1C1E"));
            st.setTypeface(Typeface.DEFAULT_BOLD);
            st.setPadding(0, 14, 0, 6);
            list.addView(st);
            TextView body = new TextView(c);
            body.setText(items[i+1]);
            body.setTextSize(13);
            body.setTextColor(Color.parseColor("#3A3A3C"));
            body.setLineSpacing(0, 1.25f);
            list.addView(body);
        }
        sc.addView(list);
        // Height 0 with weight 1 lets the scrolling section list take the card's leftover height,
        // leaving room for the button below it.
        card.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView ok = textBtn(c, "知道了", "#007AFF", true);
        ok.setOnClickListener(v -> d.dismiss());
        card.addView(ok);

        // This dialog is 300 dp wide, wider than the 280 used by the other three.
        show(c, d, card, 300);
    }

    // ---------- helpers ----------
    private static LinearLayout card(Context c){
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundRect(c, "#FFFFFF", 18));
        card.setPadding(0, 4, 0, 4);
        return card;
    }
    private static TextView title(Context c, String t){
        TextView tv = new TextView(c);
        tv.setText(t); tv.setTextSize(17); tv.setTextColor(Color.parseColor("#1C1C1E"));
        tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setGravity(Gravity.CENTER); tv.setPadding(0,18,0,14);
        return tv;
    }
    private static TextView textBtn(Context c, String t, String color, boolean bold){
        TextView tv = new TextView(c);
        tv.setText(t); tv.setTextSize(17); tv.setTextColor(Color.parseColor(color));
        tv.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); tv.setGravity(Gravity.CENTER); tv.setPadding(0,14,0,14);
        return tv;
    }
    /**
     * rDp is converted to pixels, so 18 gives 36 px at density 2.
     */
    private static GradientDrawable roundRect(Context c, String color, float rDp){
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(color)); g.setCornerRadius(dp(c, rDp)); return g;
    }
    private static void addLine(Context c, LinearLayout card){
        View v = new View(c); v.setBackgroundColor(Color.parseColor("#E5E5EA"));
        // The height of 1 is one raw pixel, so the hairline stays thin at any density.
        card.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
    private static void show(Context c, Dialog d, LinearLayout card, int widthDp){
        Window w = d.getWindow();
        if (w != null){
            // The unfilled GradientDrawable replaces the default window background so only the
            // card's own rounded shape is painted; dim 0.4 darkens the screen behind it.
            w.setBackgroundDrawable(new GradientDrawable());
            w.setDimAmount(0.4f);
            w.setWindowAnimations(android.R.style.Animation_Dialog);
        }
        // Same conversion as dp: 280 dp at density 3 gives 840 px, and the int cast drops any
        // fraction.
        int width = (int) (widthDp * c.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(c);
        // The wrapper centers the fixed-width card inside the dialog window.
        root.setGravity(Gravity.CENTER);
        root.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.setContentView(root);
        d.show();
    }
    private static float dp(Context c, float v){
        // Multiplies by display density, e.g. 22 dp at density 2.75 is 60.5 px, which callers cast
        // down to 60.
        return v * c.getResources().getDisplayMetrics().density;
    }
}
