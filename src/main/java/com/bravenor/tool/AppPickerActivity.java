/*
 * Lists the device's installed non-system apps that have a launcher entry and lets the user pick
 * one. The chosen package is stored through PluginLauncher and then launched, and the screen
 * closes only when the launch succeeds. The apps are loaded once on a background thread and handed
 * to the UI thread, which fills all and then rebuilds shown through filter. The search box calls
 * filter on every edit, and the adapter draws rows from shown. Both lists are read and written
 * only on the main thread.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 应用选择器：列出本机已装的第三方应用，点选后记住该应用并直接打开它。
 */
public class AppPickerActivity extends Activity {

    /**
     * One row of the picker, holding the package name, the display label and the icon; each Item
     * is filled once in the loader and not changed afterwards.
     */
    static class Item { String pkg; String label; Drawable icon; }

    /**
     * Every loaded app in label order; filter reads this list and never modifies it, so it stays
     * the full source for each new search.
     */
    private final List<Item> all = new ArrayList<>();
    /**
     * The filtered subset that the adapter and click handler read, so list positions always index
     * this list, not all.
     */
    private final List<Item> shown = new ArrayList<>();
    private Adapter adapter;
    /**
     * Shows the loading text until the load finishes, then the not-found text whenever shown is
     * empty.
     */
    private TextView empty;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "选择插件应用"));

        LinearLayout card = ToolUi.card(this);
        int p = (int) ToolUi.dp(this, 14);
        card.setPadding(p, p, p, p);
        card.addView(ToolUi.label(this,
                "选一个你已装好的 AI 超分应用，选中后点卡片会直接打开它。", 13,
                Color.parseColor("#1C1C1E"), false));
        EditText q = ToolUi.iosInput(this, "搜索应用名称");
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
        qp.topMargin = (int) ToolUi.dp(this, 10);
        card.addView(q, qp);
        root.addView(card);

        empty = ToolUi.label(this, "正在读取已安装应用…", 13,
                Color.parseColor("#8A8A8E"), false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, (int) ToolUi.dp(this, 24), 0, (int) ToolUi.dp(this, 24));
        root.addView(empty);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(0));
        list.setBackgroundColor(Color.TRANSPARENT);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Width match-parent, height 0 and weight 1 let the list take whatever height is left
        // below the search card and the empty label.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes shown, which agrees with the adapter because filter calls
                // notifyDataSetChanged after every rebuild of shown.
                Item it = shown.get(pos);
                // The package is remembered before the launch is tried, so it stays stored even
                // when the launch fails and only the toast appears.
                PluginLauncher.rememberAi(AppPickerActivity.this, it.pkg);
                if (PluginLauncher.launch(AppPickerActivity.this, it.pkg)) {
                    finish();
                } else {
                    ToolUi.toast(AppPickerActivity.this, "打不开这个应用，换一个试试");
                }
            }
        });

        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence cs, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence cs, int a, int b, int c) {
                // Each keystroke rescans all on the UI thread and rebuilds shown from scratch.
                filter(cs.toString());
            }
            @Override public void afterTextChanged(Editable e) {}
        });

        setContentView(root);
        loadApps();
    }

    private void loadApps() {
        // Querying the package manager and loading labels and icons happen off the main thread;
        // results go into the local list res, which reaches the fields only inside runOnUiThread.
        new Thread(() -> {
            PackageManager pm = getPackageManager();
            Intent it = new Intent(Intent.ACTION_MAIN, null);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            // The query returns one entry per launcher activity, so a package with two launcher
            // activities produces two rows with the same package name.
            List<ResolveInfo> ris = pm.queryIntentActivities(it, 0);
            List<Item> res = new ArrayList<>();
            for (ResolveInfo ri : ris) {
                if (ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                // The picker's own package is skipped so it cannot select itself.
                if (pkg.equals(getPackageName())) continue;
                int flags = ri.activityInfo.applicationInfo.flags;
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; // 只列第三方
                Item item = new Item();
                item.pkg = pkg;
                item.label = ri.loadLabel(pm).toString();
                item.icon = ri.loadIcon(pm);
                res.add(item);
            }
            // Case-insensitive order, so "alpha" sorts before "Beta" even though uppercase letters
            // come first in plain string order.
            Collections.sort(res, new Comparator<Item>() {
                @Override public int compare(Item a, Item b) {
                    return a.label.compareToIgnoreCase(b.label);
                }
            });
            runOnUiThread(() -> {
                all.clear();
                all.addAll(res);
                // Once loaded, an empty list (none installed or no match) shows the not-found text.
                // filter then recomputes visibility from shown.
                empty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
                empty.setText("没找到可选的第三方应用");
                // An empty key shows the full list, whatever text is in the search box when
                // loading completes.
                filter("");
            });
        }).start();
    }

    private void filter(String s) {
        shown.clear();
        // The key is trimmed and lowercased, then matched as a substring of the lowercased label
        // or package; for example " cam " matches the label "Camera" and the package
        // "org.sample.cam". A blank key keeps every item.
        String k = s == null ? "" : s.trim().toLowerCase();
        for (Item it : all) {
            if (k.isEmpty()
                    || it.label.toLowerCase().contains(k)
                    || it.pkg.toLowerCase().contains(k)) {
                shown.add(it);
            }
        }
        adapter.notifyDataSetChanged();
        // While loading is still running, all is empty, so typing leaves the empty label visible
        // with the loading text.
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // A recycled row is reused as is; only a brand-new row goes through the construction
            // branch.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                row = new LinearLayout(AppPickerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int pad = (int) ToolUi.dp(AppPickerActivity.this, 12);
                row.setPadding(pad, pad, pad, pad);
                row.setBackground(ToolUi.round(AppPickerActivity.this, "#FFFFFF", 12));
                ImageView ic = new ImageView(AppPickerActivity.this);
                int s = (int) ToolUi.dp(AppPickerActivity.this, 34);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(s, s);
                ip.rightMargin = (int) ToolUi.dp(AppPickerActivity.this, 10);
                ic.setLayoutParams(ip);
                // The tags let the binding step below find the child views in either new or
                // recycled rows without keeping references.
                ic.setTag("icon");
                row.addView(ic);
                LinearLayout txt = new LinearLayout(AppPickerActivity.this);
                txt.setOrientation(LinearLayout.VERTICAL);
                TextView t1 = new TextView(AppPickerActivity.this);
                t1.setTextSize(15);
                t1.setTextColor(Color.parseColor("#1C1C1E"));
                t1.setTag("name");
                TextView t2 = new TextView(AppPickerActivity.this);
                t2.setTextSize(11);
                t2.setTextColor(Color.parseColor("#8A8A8E"));
                t2.setPadding(0, (int) ToolUi.dp(AppPickerActivity.this, 2), 0, 0);
                t2.setTag("pkg");
                txt.addView(t1);
                txt.addView(t2);
                row.addView(txt);
            }
            // Binding runs for new and recycled rows alike and overwrites icon, name and package,
            // so no stale content from a previous position remains.
            Item it = shown.get(position);
            ((ImageView) row.findViewWithTag("icon")).setImageDrawable(it.icon);
            ((TextView) row.findViewWithTag("name")).setText(it.label);
            ((TextView) row.findViewWithTag("pkg")).setText(it.pkg);
            return row;
        }
    }
}
