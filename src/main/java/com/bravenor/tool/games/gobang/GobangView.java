/*
 * Draws a 15x15 gomoku board, maps taps to intersections and, in AI mode, answers each black move
 * with a white move 400 ms later. Taps and the delayed AI both go through place, which stores the
 * stone, runs checkWin, flips the turn only if nobody won, redraws and asks the activity to
 * refresh its labels. onSizeChanged supplies the origin and cell size that both drawing and tap
 * mapping rely on. setActivity must be called before restart or any move.
 */
package com.bravenor.tool.games.gobang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GobangView extends View {
    private static final int N = 15;
    private static final int EMPTY = 0, BLACK = 1, WHITE = 2;
    private int[][] board = new int[N][N];
    /**
     * Package-visible so the activity can read them; winner stays 0 during play and then holds the
     * winning color, while turn is left on that color.
     */
    int turn = BLACK, winner = 0;
    /**
     * -1 means no stone has been played yet, which hides the last-move marker.
     */
    private int lastR = -1, lastC = -1;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stone = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler();
    private float originX, originY, cell;
    private GobangActivity act;

    public GobangView(Context ctx, AttributeSet a) { super(ctx, a); }

    void setActivity(GobangActivity a) { act = a; }

    public void restart() {
        // drop a pending AI move so it cannot land on the fresh board
        handler.removeCallbacksAndMessages(null);
        board = new int[N][N];
        turn = BLACK; winner = 0; lastR = -1; lastC = -1;
        invalidate();
        act.updateStatus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Dividing by 16 leaves 14 gaps plus one cell of margin. At 1080x1500 the cell is 67.5,
        // the grid spans 945, originX is 67.5 and originY is 277.5.
        cell = Math.min(w, h) / 16f;
        originX = (w - cell * (N - 1)) / 2f;
        originY = (h - cell * (N - 1)) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFD9A867); // 木板色

        // 网格线
        line.setColor(0xFF8B5A2B);
        line.setStrokeWidth(Math.max(1f, cell / 40f));
        for (int i = 0; i < N; i++) {
            float x = originX + i * cell, y = originY + i * cell;
            canvas.drawLine(x, originY, x, originY + cell * (N - 1), line);
            canvas.drawLine(originX, y, originX + cell * (N - 1), y, line);
        }
        // 星位
        line.setStyle(Paint.Style.FILL);
        // Rows and columns 3, 7 and 11 give nine star points, with the center at 7,7.
        int[] stars = {3, 7, 11};
        for (int r : stars) for (int c : stars)
            canvas.drawCircle(originX + c * cell, originY + r * cell, cell * 0.09f, line);

        // 棋子（立体感+渐变）
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            int v = board[r][c]; if (v == EMPTY) continue;
            float cx = originX + c * cell, cy = originY + r * cell, rr = cell * 0.42f;
            if (v == BLACK) {
                stone.setShader(new RadialGradient(cx - rr * 0.3f, cy - rr * 0.3f, rr * 0.1f,
                        0xFF666666, 0xFF111111, Shader.TileMode.CLAMP));
            } else {
                stone.setShader(new RadialGradient(cx - rr * 0.3f, cy - rr * 0.3f, rr * 0.1f,
                        0xFFFFFFFF, 0xFFD0D0D0, Shader.TileMode.CLAMP));
            }
            canvas.drawCircle(cx, cy, rr, stone);
            gloss.setColor(0x40FFFFFF);
            canvas.drawCircle(cx - rr * 0.25f, cy - rr * 0.3f, rr * 0.35f, gloss); // 高光
        }
        // 最后一手标记
        if (lastR >= 0) {
            marker.setColor(0xFFE53935); marker.setStyle(Paint.Style.STROKE); marker.setStrokeWidth(cell * 0.1f);
            canvas.drawCircle(originX + lastC * cell, originY + lastR * cell, cell * 0.3f, marker);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (winner != 0) return true;
        // Only the finger lift places a stone; returning true on the down event keeps the rest of
        // the gesture coming to this view.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        // Rounding picks the nearest intersection: a tap at originX + 2.4 cells gives column 2,
        // and at originX - 0.6 cells gives -1, which the bounds check rejects.
        int c = Math.round((e.getX() - originX) / cell);
        int r = Math.round((e.getY() - originY) / cell);
        if (c < 0 || c >= N || r < 0 || r >= N || board[r][c] != EMPTY) return true;
        // While the AI reply is pending it is white's turn, so taps are ignored until aiMove runs.
        if (act.isAiMode() && turn == WHITE) return true; // AI回合
        place(r, c);
        // The delayed post is what restart removes, so a reset during these 400 ms cancels the
        // reply.
        if (winner == 0 && act.isAiMode()) handler.postDelayed(this::aiMove, 400);
        return true;
    }

    private void aiMove() {
        if (winner != 0) return;
        int[] m = bestMove(WHITE);
        // bestMove returns null only when no empty point is left.
        if (m != null) place(m[0], m[1]);
    }

    private void place(int r, int c) {
        board[r][c] = turn; lastR = r; lastC = c;
        if (checkWin(r, c, turn)) winner = turn;
        else turn = (turn == BLACK) ? WHITE : BLACK;
        invalidate(); act.updateStatus();
    }

    /**
     * Counts up to four same-color stones on each side of the new stone along each of four axes;
     * six or more in a line also counts as a win.
     */
    private boolean checkWin(int r, int c, int color) {
        int[][] dirs = {{1,0},{0,1},{1,1},{1,-1}};
        for (int[] d : dirs) {
            int n = 1;
            for (int k = 1; k < 5; k++) {
                int rr = r + d[0]*k, cc = c + d[1]*k;
                if (rr<0||rr>=N||cc<0||cc>=N||board[rr][cc]!=color) break; n++;
            }
            for (int k = 1; k < 5; k++) {
                int rr = r - d[0]*k, cc = c - d[1]*k;
                if (rr<0||rr>=N||cc<0||cc>=N||board[rr][cc]!=color) break; n++;
            }
            if (n >= 5) return true;
        }
        return false;
    }

    // ===== AI =====
    private int[] bestMove(int me) {
        // Any empty point scores at least 0, so it beats the initial -1; on equal scores the first
        // point in row-major order is kept.
        int best = -1, br = -1, bc = -1;
        int opp = (me == BLACK) ? WHITE : BLACK;
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] != EMPTY) continue;
            // Blocking is weighted above attacking: an open three for the opponent adds 12000,
            // while the same open three for white adds 10000.
            int s = scorePoint(r, c, me) * 10 + scorePoint(r, c, opp) * 12;
            if (s > best) { best = s; br = r; bc = c; }
        }
        return br < 0 ? null : new int[]{br, bc};
    }

    private int scorePoint(int r, int c, int color) {
        int[][] dirs = {{1,0},{0,1},{1,1},{1,-1}};
        int total = 0;
        for (int[] d : dirs) {
            // count includes the hypothetical stone at r,c; open becomes true if either end of the
            // run is an empty point on the board.
            int count = 1; boolean open = false;
            for (int k = 1; k <= 4; k++) {
                int rr = r + d[0]*k, cc = c + d[1]*k;
                if (inBounds(rr,cc) && board[rr][cc]==color) count++;
                else { if (inBounds(rr,cc) && board[rr][cc]==EMPTY) open = true; break; }
            }
            for (int k = 1; k <= 4; k++) {
                int rr = r - d[0]*k, cc = c - d[1]*k;
                if (inBounds(rr,cc) && board[rr][cc]==color) count++;
                else { if (inBounds(rr,cc) && board[rr][cc]==EMPTY) open = true; break; }
            }
            // Completing five returns at once, ignoring the other directions.
            if (count >= 5) return 100000;
            else if (open) {
                if (count >= 4) total += 10000;
                else if (count == 3) total += 1000;
                else if (count == 2) total += 100;
                else if (count == 1) total += 10;
            }
        }
        return total;
    }
    private boolean inBounds(int r, int c) { return r>=0&&r<N&&c>=0&&c<N; }
}
