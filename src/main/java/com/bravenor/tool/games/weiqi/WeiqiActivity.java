/*
 * Wires the Go screen's back, mode, pass and restart buttons to its board view and shows turn or
 * result text read from that view's public fields. Toggling the mode flips between AI and
 * two-player play and restarts the board.
 */
package com.bravenor.tool.games.weiqi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.UiFx;

public class WeiqiActivity extends Activity {
    private WeiqiView board;
    private TextView status, title;
    /**
     * Starts true, so the first game is against the AI.
     */
    private boolean aiMode = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_weiqi);

        findViewById(R.id.btn_back).setOnClickListener(v -> { finish(); UiFx.exit(this); });
        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        board = findViewById(R.id.board);
        // Gives the view its activity reference before any button can reach it.
        board.setActivity(this);

        Button mode = findViewById(R.id.btn_mode);
        mode.setOnClickListener(v -> {
            aiMode = !aiMode;
            mode.setText(aiMode ? "单机AI" : "双人对战");
            // Restarting on each toggle begins a fresh game under the new mode.
            board.restart();
        });
        // Passing is handled by the board view; the activity only forwards the tap, except on the
        // AI's turn (white in AI mode).
        findViewById(R.id.btn_pass).setOnClickListener(v -> { if (!aiMode || board.turn == 1) board.pass(); });
        findViewById(R.id.btn_restart).setOnClickListener(v -> board.restart());
        updateStatus();
    }

    public void updateStatus() {
        // Once finished, the title reads black for winner 1, white for 2 and a draw for any other
        // value, and the status line shows the view's lastScore text.
        if (board.finished) {
            title.setText(board.winner == 1 ? "黑胜" : board.winner == 2 ? "白胜" : "和棋");
            status.setText(board.lastScore);
        } else {
            // Turn 1 is black; any other value is shown as white.
            status.setText(board.turn == 1 ? "黑方落子" : "白方落子");
            title.setText("围棋 9路 · " + (aiMode ? "AI" : "双人"));
        }
    }
    public boolean isAiMode() { return aiMode; }
}
