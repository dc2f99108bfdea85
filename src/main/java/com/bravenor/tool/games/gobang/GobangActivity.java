/*
 * Hosts the gomoku screen and wires its back, mode and restart buttons to the board view. It shows
 * the turn or the result by reading the view's turn and winner fields, and the view calls
 * updateStatus after every move or restart.
 */
package com.bravenor.tool.games.gobang;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.UiFx;

public class GobangActivity extends Activity {
    private GobangView board;
    private TextView status, title;
    /**
     * Starts true, so the first game is against the AI; the mode button's label is only set when
     * toggled.
     */
    private boolean aiMode = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_gobang);

        findViewById(R.id.btn_back).setOnClickListener(v -> { finish(); UiFx.exit(this); });
        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        board = findViewById(R.id.board);
        // Must run before any restart or move, because those call back into the activity to
        // refresh its labels.
        board.setActivity(this);

        Button mode = findViewById(R.id.btn_mode);
        mode.setOnClickListener(v -> {
            aiMode = !aiMode;
            mode.setText(aiMode ? "单机AI" : "双人对战");
            // Restarting on each toggle means a pending AI reply from the old mode is dropped and
            // play begins again with black.
            board.restart();
        });

        findViewById(R.id.btn_restart).setOnClickListener(v -> board.restart());
        updateStatus();
    }

    public void updateStatus() {
        // Winner 0 means the game is still running; 1 is black and anything else is treated as
        // white.
        if (board.winner != 0) {
            status.setText(board.winner == 1 ? "黑方胜！" : "白方胜！");
            title.setText(board.winner == 1 ? "⚫ 黑胜" : "⚪ 白胜");
        } else {
            status.setText(board.turn == 1 ? "黑方落子" : "白方落子");
            title.setText("五子棋 · " + (aiMode ? "AI" : "双人"));
        }
    }

    public boolean isAiMode() { return aiMode; }
}
