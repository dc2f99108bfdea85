/*
 * Hosts the Chinese chess screen: it wires the back, mode and restart buttons to the XiangqiView,
 * links the view back to this activity and starts a game. updateStatus turns the view's winner and
 * redTurn fields into the title and status text, and isAiMode exposes the mode toggled here.
 */
package com.bravenor.tool.games.xiangqi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.UiFx;

/** 中国象棋 入口，含 单机AI / 双人 模式切换 */
public class XiangqiActivity extends Activity {
    private XiangqiView board;
    private TextView title, status;
    private boolean aiMode = true; // 默认开启 AI 对战

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiangqi);
        findViewById(R.id.btn_back).setOnClickListener(v -> { finish(); UiFx.exit(this); });
        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        board = findViewById(R.id.board);
        // The view is linked before the first restart call below.
        board.setActivity(this);
        findViewById(R.id.btn_mode).setOnClickListener(v -> {
            // Switching mode always restarts the game.
            aiMode = !aiMode; ((Button) v).setText(aiMode ? "单机AI" : "双人对战");
            board.restart();
        });
        findViewById(R.id.btn_restart).setOnClickListener(v -> board.restart());
        // 摆好初始棋盘并刷新状态
        board.restart();
    }

    public void updateStatus() {
        // A winner of 1 is shown as a red win, and any other non-zero value as a black win.
        if (board.winner != 0) {
            title.setText(board.winner == 1 ? "红方胜！" : "黑方胜！");
            status.setText(board.winner == 1 ? "将死，红方胜" : "帅被擒，黑方胜");
            status.setTextColor(0xFFD32F2F);
        } else {
            status.setText(board.redTurn ? "红方走棋" : "黑方走棋");
            status.setTextColor(board.redTurn ? 0xFFD32F2F : 0xFF1C1C1E);
            title.setText("中国象棋 · " + (aiMode ? "AI" : "双人"));
        }
    }

    public boolean isAiMode() { return aiMode; }
}
