/*
 * Runs the chess screen: it wires the back, mode and restart buttons to the board view and turns
 * the board's turn and winner fields into title and status text. The board calls updateStatus
 * after every restart and move, and reads isAiMode to decide whether black replies automatically.
 * Switching modes always restarts the game.
 */
package com.bravenor.tool.games.chess;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.UiFx;

/** 象棋游戏：单机 / 双人对战 */
public class ChessActivity extends Activity {

    private ChessView board;
    private TextView title, status;
    private boolean aiMode = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_chess);

        findViewById(R.id.btn_back).setOnClickListener(v -> { finish(); UiFx.exit(this); });
        title  = findViewById(R.id.title);
        status = findViewById(R.id.status);
        board  = findViewById(R.id.board);
        // This must run before the restart call below, because restart calls back into
        // updateStatus through this reference.
        board.setActivity(this);

        Button mode = findViewById(R.id.btn_mode);
        mode.setOnClickListener(v -> {
            aiMode = !aiMode;
            mode.setText(aiMode ? "单机AI" : "双人对战");
            board.restart();
        });
        findViewById(R.id.btn_restart).setOnClickListener(v -> board.restart());
        // 摆好初始棋盘并刷新状态
        board.restart();
    }

    public void updateStatus() {
        // Winner codes come from the board: 1 is white, -1 is black and 3 is stalemate. Any
        // non-zero code shows the result and skips the turn text.
        if (board.winner != 0) {
            if (board.winner == 3) {
                title.setText("和棋！"); status.setText("逼和，无子可动");
            } else {
                title.setText(board.winner == 1 ? "白方胜！" : "黑方胜！");
                status.setText(board.winner == 1 ? "将死，白方胜" : "将死，黑方胜");
            }
            return;
        }
        status.setText(board.whiteTurn ? "白方走棋" : "黑方走棋");
        status.setTextColor(0xFF1C1C1E);
        title.setText("国际象棋 · " + (aiMode ? "AI" : "双人"));
    }

    public boolean isAiMode() { return aiMode; }
}
