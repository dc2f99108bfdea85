package com.bravenor.tool;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.MotionEvent;
import android.view.View;

/** 转场与按压反馈。 */
public class UiFx {

    public static void enter(Activity a) { a.overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out); }

    public static void exit(Activity a) { a.overridePendingTransition(R.anim.fade_in, R.anim.slide_down_out); }

    /** Shrinks the view while pressed; the touch goes on to the click listener. */
    public static void press(View v) {
        v.setOnTouchListener((view, e) -> {
            int act = e.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).start();
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            return false;
        });
    }

    public static Drawable rippleWrap(Drawable content, int color) {
        return new RippleDrawable(ColorStateList.valueOf(color), content, null);
    }
}
