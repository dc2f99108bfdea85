package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 启动页：工具 / 游戏 / 更多 三个标签的卡片列表，底部是液态玻璃标签栏。 */
public class MainActivity extends Activity {

    // {图标, 标题（即该页顶栏标题）, 页面}
    private static final Object[][] TOOLS = {
            {IconKit.DICE, "随机信息", RandomActivity.class},
            {IconKit.COLOR, "颜色转换", ColorToolActivity.class},
            {IconKit.QR, "二维码生成", QrActivity.class},
            {IconKit.TIME, "时间戳转换", TimeToolActivity.class},
            {IconKit.SPEED, "网络测速", NetSpeedActivity.class},
            {IconKit.DEVICE, "设备信息", DeviceInfoActivity.class},
            {IconKit.IMAGE, "图片处理", ImageToolActivity.class},
            {IconKit.PICK, "图片取色", ColorPickActivity.class},
            {IconKit.ASCII, "字符画生成器", AsciiActivity.class},
            {IconKit.WAVE, "噪音生成器", NoiseActivity.class},
            {IconKit.JSON, "JSON 格式化", JsonActivity.class},
            {IconKit.TEXT, "文本速转", TextToolActivity.class},
            {IconKit.CONVERT, "单位换算", ConvertActivity.class},
            {IconKit.HASH, "哈希校验", HashActivity.class},
            {IconKit.KEY, "密码生成器", PassGenActivity.class},
            {IconKit.LOCK, "密码便签", NotesActivity.class},
            {IconKit.MERGE, "长图拼接", LongShotActivity.class},
            {IconKit.SCAN, "扫码识别", ScanActivity.class},
            {IconKit.AI, "AI 图片超分", AiUpscaleActivity.class},
            {IconKit.WINDOW, "假弹窗生成器", FakeDialogActivity.class},
            {IconKit.TERMINAL, "文字弹幕", DanmakuActivity.class},
            {IconKit.SHIELD, "EXIF 擦除", ExifActivity.class},
            {IconKit.SPARKLE, "图片增强", EnhanceActivity.class},
    };
    private static final String[][] TABS = {
            {IconKit.TAB_TOOLS, "工具"}, {IconKit.TAB_GAME, "游戏"}, {IconKit.TAB_MORE, "更多"},
    };

    private LinearLayout body;
    private ScrollView sv;
    private GlassBar glassBar;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // From target 24 Android refuses file:// Uris leaving the app; the QR shares hand one on.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        glassBar = new GlassBar(this);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "雷电工具"));

        sv = new ScrollView(this) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                glassBar.onScroll();
            }
        };
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        // The bottom padding lets the last card scroll clear of the bar floating over the list.
        body.setPadding(pad, pad, pad, (int) ToolUi.dp(this, 100));
        sv.addView(body);
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            LinearLayout t = new LinearLayout(this);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this);
            t.addView(icon, new LinearLayout.LayoutParams((int) ToolUi.dp(this, 24), (int) ToolUi.dp(this, 24)));
            t.addView(ToolUi.label(this, TABS[i][1], 11, Color.GRAY, true), new LinearLayout.LayoutParams(-2, -2));
            t.setOnClickListener(v -> show(tab));
            glassBar.row.addView(t, new LinearLayout.LayoutParams(0, -1, 1));
        }

        FrameLayout root = new FrameLayout(this);
        root.addView(page);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, (int) ToolUi.dp(this, 64), Gravity.BOTTOM);
        bp.setMargins(pad, 0, pad, pad);
        root.addView(glassBar, bp);
        setContentView(root);
        show(0);
    }

    /** 切换标签：重建卡片列表，标签栏高亮当前项，并重新取一帧玻璃底。 */
    private void show(int tab) {
        body.removeAllViews();
        if (tab == 0) {
            for (Object[] t : TOOLS) body.addView(card((String) t[0], (String) t[1], () -> open((Class<?>) t[2])));
        } else if (tab == 1) {
            body.addView(card(IconKit.CHESS, "雷电象棋", () -> open(ChessHubActivity.class)));
        } else {
            String ai = PluginLauncher.findAi(this);
            body.addView(card(IconKit.AI, ai == null ? "AI 插件" : PluginLauncher.labelOf(this, ai), () -> {
                // Looked up again at tap time, so a choice just made in the picker opens at once.
                String p = PluginLauncher.findAi(this);
                if (p == null || !PluginLauncher.launch(this, p)) open(AppPickerActivity.class);
            }));
            body.addView(card(IconKit.WINDOW, "选择插件应用", () -> open(AppPickerActivity.class)));
            body.addView(card(IconKit.INFO, "关于", () -> IosDialog.info(this, "关于雷电工具", new String[]{
                    "雷电工具", "二十多个常用小工具与四款棋类游戏，全部在本机运行。",
                    "AI 插件", "装有 AI 超分应用时，「更多」里的插件卡片会直接打开它。",
                    "隐私", "不收集、不上传任何数据；便签以 AES 加密保存在本机。"})));
        }
        for (int i = 0; i < glassBar.row.getChildCount(); i++) {
            LinearLayout t = (LinearLayout) glassBar.row.getChildAt(i);
            int c = i == tab ? Color.parseColor("#0A84FF") : Color.parseColor("#8A8A8E");
            ((ImageView) t.getChildAt(0)).setImageDrawable(IconKit.icon(TABS[i][0], c));
            ((TextView) t.getChildAt(1)).setTextColor(c);
        }
        sv.scrollTo(0, 0);
        glassBar.requestBlur();
    }

    /** 一张入口卡片：图标 + 标题，点击执行 tap。 */
    private View card(String icon, String title, Runnable tap) {
        LinearLayout card = ToolUi.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int p = (int) ToolUi.dp(this, 14);
        card.setPadding(p, p, p, p);
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(IconKit.icon(icon, Color.parseColor("#0A84FF")));
        card.addView(iv, new LinearLayout.LayoutParams((int) ToolUi.dp(this, 26), (int) ToolUi.dp(this, 26)));
        TextView name = ToolUi.label(this, title, 16, Color.parseColor("#1C1C1E"), true);
        name.setPadding(p, 0, 0, 0);
        card.addView(name);
        card.setClickable(true);
        card.setBackground(UiFx.rippleWrap(ToolUi.round(this, "#FFFFFF", 14), 0x330A84FF));
        UiFx.press(card);
        card.setOnClickListener(v -> tap.run());
        return card;
    }

    private void open(Class<?> c) {
        startActivity(new Intent(this, c));
        UiFx.enter(this);
    }

    @Override
    protected void onDestroy() {
        glassBar.release();
        super.onDestroy();
    }
}
