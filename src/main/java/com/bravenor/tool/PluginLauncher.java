/*
 * Finds and launches an external AI app by package name and remembers the choice in private
 * SharedPreferences. findAi tries the remembered package first, then walks AI_CANDIDATES in order
 * and stores the first launchable one. canLaunch and launch both return false, instead of
 * throwing, when there is no launch intent or an exception occurs.
 */
package com.bravenor.tool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** 插件启动器：调起设备上已安装的外部 App（如 AI），并记住选择。 */
public class PluginLauncher {

    private static final String PREF = "ld_plugin";
    private static final String KEY_AI = "ai_pkg";

    // AI 插件候选包名（按优先级）
    public static final String[] AI_CANDIDATES = {
            "com.elbefen.app",
    };

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String rememberedAi(Context ctx) {
        return prefs(ctx).getString(KEY_AI, null);
    }

    public static void rememberAi(Context ctx, String pkg) {
        prefs(ctx).edit().putString(KEY_AI, pkg).apply();
    }

    public static boolean canLaunch(Context ctx, String pkg) {
        // Null or empty input is rejected before the package manager is asked; rememberedAi
        // returns null when nothing has been stored.
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            return i != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean launch(Context ctx, String pkg) {
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 自动探测可用的 AI 插件包名（优先使用记忆，其次按候选列表）。 */
    public static String findAi(Context ctx) {
        String remembered = rememberedAi(ctx);
        // A remembered package that can no longer be launched falls through to the candidate list.
        // Its stored value stays until a candidate replaces it.
        if (canLaunch(ctx, remembered)) return remembered;
        for (String p : AI_CANDIDATES) {
            if (canLaunch(ctx, p)) {
                rememberAi(ctx, p);
                return p;
            }
        }
        // Returns null when neither the remembered package nor any candidate can be launched.
        return null;
    }

    public static String labelOf(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            // Falls back to the package name itself when the app can't be looked up.
            return pkg;
        }
    }
}
