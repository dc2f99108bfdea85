/*
 * Shows the entry page for the built-in board games as a two-column grid of cards built from the
 * GAMES table. Each card's click handler builds a class name from the table's third column, loads
 * that class by reflection and starts it as an activity. If loading fails, it shows a toast
 * instead. Header and info cards are static text, and the page is wrapped in a ScrollView so it
 * scrolls on small screens.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 雷电象棋·棋类入口页（内置多棋种游戏，无需安装独立 APK）。
 *
 * 每款游戏的 Activity 在 com.bravenor.tool.games.&lt;game&gt; 子包内，
 * 点击卡片时按名称反射加载并启动。
 */
public class ChessHubActivity extends Activity {

    // {名称, 简介, 模块包名 games.<pkg>}
    private static final String[][] GAMES = {
            {"中国象棋", "单机 AI · 双人对战", "xiangqi"},
            {"国际象棋", "8×8 · 三级 AI", "chess"},
            {"五子棋", "15×15 · 攻防", "gobang"},
            {"围棋", "19×19 · 提子计分", "weiqi"},
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "雷电象棋"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);

        // 标题卡
        LinearLayout intro = ToolUi.card(this);
        intro.setPadding(pad, pad, pad, pad);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(IconKit.icon(IconKit.CHESS, Color.parseColor("#0A84FF")));
        logo.setLayoutParams(new LinearLayout.LayoutParams((int) ToolUi.dp(this, 24), (int) ToolUi.dp(this, 24)));
        head.addView(logo);
        head.addView(ToolUi.label(this, "  雷电象棋 · 插件", 17, Color.parseColor("#1C1C1E"), true));
        intro.addView(head);
        TextView desc = ToolUi.label(this,
                "四款棋类已内置，无需安装独立应用。\n单机 AI / 双人对战 · 全部本地运行",
                12, Color.parseColor("#8A8A8E"), false);
        desc.setPadding(0, (int) ToolUi.dp(this, 6), 0, 0);
        intro.addView(desc);
        body.addView(intro);

        // 2 列棋类卡片网格
        LinearLayout row = null;
        // Cards are placed in table order, two per row.
        for (int i = 0; i < GAMES.length; i++) {
            // Even indexes start a new horizontal row, so the four entries give two rows of two;
            // with an odd count the last row would hold a single card.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, (int) ToolUi.dp(this, 4), 0, 0);
                body.addView(row);
            }
            // row is never null here because index 0 always takes the branch above; zero width
            // with weight 1 splits each row equally among its cards.
            row.addView(buildGameCard(GAMES[i]),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        // 说明卡
        LinearLayout info = ToolUi.card(this);
        info.setPadding(pad, pad, pad, pad);
        info.addView(ToolUi.label(this, "关于此插件", 13, Color.parseColor("#1C1C1E"), true));
        info.addView(ToolUi.label(this,
                "· 棋子与棋盘纯 Canvas 绘制，无图片依赖。\n"
                        + "· AI 在本地运行，不联网、不上传对局。\n"
                        + "· 与独立版「雷电象棋」互不影响，可同时安装。",
                12, Color.parseColor("#8A8A8E"), false));
        body.addView(info);

        sv.addView(body);
        page.addView(sv);
        setContentView(page);
    }

    /** 一个棋类入口卡片：图标 + 名称 + 简介，点击进入对应小游戏。 */
    private View buildGameCard(final String[] game) {
        LinearLayout card = ToolUi.card(this);
        int p = (int) ToolUi.dp(this, 4);
        // Padding is built from one 4dp unit: 12dp left and right, 16dp top and bottom, with the
        // unit truncated to whole pixels before being multiplied.
        card.setPadding(p * 3, p * 4, p * 3, p * 4);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int m = (int) ToolUi.dp(this, 4);
        lp.setMargins(m, m, m, m);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(IconKit.icon(IconKit.CHESS));
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                (int) ToolUi.dp(this, 26), (int) ToolUi.dp(this, 26)));
        card.addView(icon);

        TextView name = ToolUi.label(this, game[0], 15, Color.parseColor("#1C1C1E"), true);
        name.setPadding(0, (int) ToolUi.dp(this, 6), 0, 0);
        card.addView(name);

        TextView sub = ToolUi.label(this, game[1], 12, Color.parseColor("#8A8A8E"), false);
        sub.setPadding(0, (int) ToolUi.dp(this, 3), 0, 0);
        card.addView(sub);

        card.setClickable(true);
        card.setFocusable(true);
        // Replaces the background set by ToolUi.card with a white rounded shape wrapped in a
        // translucent blue ripple.
        card.setBackground(UiFx.rippleWrap(ToolUi.round(this, "#FFFFFF", 14), 0x330A84FF));
        UiFx.press(card);
        card.setOnClickListener(v -> {
            // Stays null unless Class.forName succeeds; any exception during lookup leaves it null
            // and leads to the toast below.
            Class<?> c = null;
            try {
                // Example: "xiangqi" resolves to com.bravenor.tool.games.xiangqi.XiangqiActivity.
                // The class must also be declared in the manifest, or startActivity throws.
                c = Class.forName("com.bravenor.tool.games." + game[2] + "."
                        + cap(game[2]) + "Activity");
            } catch (Exception ignore) {
            }
            if (c == null) {
                ToolUi.toast(this, "该棋类模块加载失败");
                return;
            }
            startActivity(new Intent(this, c));
            UiFx.enter(this);
        });
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged, so "gobang" becomes
     * "Gobang"; an empty string would throw, so every third GAMES column must be non-empty.
     */
    private static String cap(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
