/*
 * Shows a JSON formatter screen: a text input, buttons for indented or compact output, a colored
 * result view and a copy button. Both format buttons call pretty, which parses the trimmed input
 * with JSONTokener, prints it again and passes the text to highlight. highlight walks the printed
 * string once and attaches color spans to quoted strings and number runs. The copy button reads
 * whatever out currently shows, so it copies nothing useful until a format call has succeeded.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonActivity extends Activity {
    /**
     * Holds the raw text the user pastes; pretty reads it on every click and never writes to it.
     */
    private EditText in;
    /**
     * Receives the highlighted result; it keeps its previous content when parsing fails.
     */
    private TextView out;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "JSON 格式化"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16); page.setPadding(p, p, p, p);

        LinearLayout c1 = ToolUi.card(this); c1.setPadding(p, p, p, p);
        c1.addView(ToolUi.label(this, "粘贴 JSON", 13, Color.parseColor("#8A8A8E"), false));
        in = ToolUi.iosInput(this, "{\"name\":\"雷电Tool\",\"ver\":\"1.3.0\"}");
        in.setMinHeight((int) ToolUi.dp(this, 110)); in.setGravity(Gravity.TOP);
        c1.addView(in);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        // Passing true gives output indented by two spaces per level, while the compress button
        // passes false for single-line output.
        Button b1 = ToolUi.iosPrimary(this, "美化格式化"); b1.setOnClickListener(v -> pretty(true));
        Button b2 = ToolUi.iosButton(this, "压缩", "#0A84FF"); b2.setOnClickListener(v -> pretty(false));
        row.addView(b1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(b2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c1.addView(row);
        page.addView(c1);

        LinearLayout c2 = ToolUi.card(this); c2.setPadding(p, p, p, p);
        c2.addView(ToolUi.label(this, "结果（关键字高亮，点复制带走）", 13, Color.parseColor("#8A8A8E"), false));
        out = new TextView(this); out.setTextSize(12); out.setTypeface(Typeface.MONOSPACE);
        out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 120));
        c2.addView(out);
        Button cp = ToolUi.iosPrimary(this, "复制结果");
        // toString on the shown text drops the color spans, so the clipboard receives plain JSON
        // text.
        cp.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("json", out.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        c2.addView(cp);
        page.addView(c2);

        sv.addView(page); root.addView(sv);
        setContentView(root);
    }

    /**
     * Empty or whitespace-only input stops with a toast before any parsing, and the output is left
     * unchanged.
     */
    private void pretty(boolean full) {
        String s = in.getText().toString().trim();
        if (s.isEmpty()) { ToolUi.toast(this, "请先粘贴 JSON"); return; }
        try {
            // nextValue reads one value from the start of the text, which may be an object, an
            // array or a bare primitive.
            Object o = new JSONTokener(s).nextValue();
            String r;
            if (full) {
                // Only objects and arrays have an indented form; any other value, such as a number
                // or boolean, prints the same in both modes.
                r = (o instanceof JSONArray) ? ((JSONArray) o).toString(2)
                        : (o instanceof JSONObject) ? ((JSONObject) o).toString(2) : o.toString();
            } else {
                r = (o instanceof JSONArray) ? ((JSONArray) o).toString()
                        : (o instanceof JSONObject) ? ((JSONObject) o).toString() : o.toString();
            }
            out.setText(highlight(r));
        } catch (Exception e) {
            // Any parse error shows the parser's message in a toast and leaves the previous result
            // in place.
            ToolUi.toast(this, "JSON 格式错误：" + e.getMessage());
        }
    }

    // 高亮：key 蓝 / 字符串 绿 / 数字 橙
    private SpannableString highlight(String s) {
        // Scans once with index i and colors each string blue if a colon follows it directly,
        // otherwise green; number-like runs are orange. For {"a":1}, the quote at 1 scans to the
        // closing quote at 3, and the colon at 4 marks the span 1..4 as a key. The digit at 5 then
        // gets the span 5..6.
        SpannableString ss = new SpannableString(s);
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '"') {
                int j = i + 1;
                // A backslash skips the following character, so an escaped quote inside a string
                // does not end it.
                while (j < n && s.charAt(j) != '"') { if (s.charAt(j) == '\\' && j + 1 < n) j++; j++; }
                j = j + 1;  // 越过结束引号
                // 判断后面是不是 ':' -> key
                boolean isKey = (j < n && s.charAt(j) == ':');
                // Key detection needs the colon right after the closing quote. Both compact and
                // indented org.json output write it there.
                int color = isKey ? Color.parseColor("#0A84FF") : Color.parseColor("#34C759");
                // For an unterminated string, j ends at n+1, so Math.min keeps the span end inside
                // the text.
                ss.setSpan(new ForegroundColorSpan(color), i, Math.min(j, n), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Setting i to j-1 lets the shared i++ below land on the character just after the
                // closing quote.
                i = j - 1;
            } else if (c >= '0' && c <= '9' || c == '-' || c == '.') {
                // A run may only start with a digit, minus or dot, but may then continue with e, E
                // or +. This covers exponent forms such as 1.5e+3 without coloring words like
                // true.
                int j = i; while (j < n && (s.charAt(j) >= '0' && s.charAt(j) <= '9' || s.charAt(j) == '-' || s.charAt(j) == '.' || s.charAt(j) == 'e' || s.charAt(j) == 'E' || s.charAt(j) == '+')) j++;
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9500")), i, j, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                // As with strings, the following i++ resumes scanning at the first character after
                // the number run.
                i = j - 1;
            }
            i++;
        }
        return ss;
    }
}
