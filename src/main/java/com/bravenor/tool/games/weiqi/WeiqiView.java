/*
 * Draws and plays a 9×9 Go board as a custom view. Taps snap to the nearest intersection and go to
 * place, which puts the stone, removes opponent groups left without liberties and rejects suicide.
 * The board, turn, passCount and finished fields are shared state that place, pass, finishGame and
 * aiMove all update. Each change ends with invalidate and act.updateStatus, so setActivity must be
 * called before restart, a tap or a pass. In AI mode white is moved by aiMove, posted on the
 * handler 450 ms after black plays or passes, and two passes in a row end the game with area
 * scoring.
 */
package com.bravenor.tool.games.weiqi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/** 围棋 9路 自绘：落子 / 捕获 / 气检测 / 停一手胜负判定 / 简单贪心AI */
public class WeiqiView extends View {

    /**
     * Board size; the arrays, the loops and the star point at index 4 all depend on it.
     */
    private static final int N = 9;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stone = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WeiqiActivity act;
    /**
     * Delays AI moves on the UI thread; restart clears its queue.
     */
    private final Handler handler = new Handler();

    /** 0空 1黑 2白 */
    private int[][] board = new int[N][N];
    /** 1黑先手 2白后手 */
    int turn = 1;
    /** 0未分胜负或平局 1黑胜 2白胜 */
    int winner = 0;
    boolean finished = false;
    /**
     * Score summary built by finishGame; it is empty until the first game ends and restart does
     * not clear it.
     */
    String lastScore = "";

    /**
     * Grid spacing and the pixel position of intersection (0,0), set in onSizeChanged and used
     * both for drawing and for mapping touches.
     */
    private float cell, ox, oy;
    private int passCount = 0; // 连停2次 → 终局

    public WeiqiView(Context c, AttributeSet a) { super(c, a); }

    void setActivity(WeiqiActivity a) { act = a; }

    public void restart() {
        // Drops any AI move still queued from the previous game so it cannot play on the fresh
        // board.
        handler.removeCallbacksAndMessages(null);
        board = new int[N][N]; turn = 1; winner = 0; finished = false; passCount = 0;
        invalidate(); act.updateStatus();
    }

    @Override protected void onSizeChanged(int w, int h, int ol, int ot) {
        float size = Math.min(w, h);
        // Dividing by N+1 gives the 8 grid gaps plus a half-cell margin on each side; e.g. a
        // 1000×1200 view gets cell 100, ox 100 and oy 200, which centres the 800-pixel grid.
        cell = size / (N + 1);
        ox = (w - cell * (N - 1)) / 2f;
        oy = (h - cell * (N - 1)) / 2f;
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFE5B96B); // 木纹色
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        paint.setColor(0xFF9A6A2F);
        paint.setStrokeWidth(Math.max(1, cell / 50f));
        for (int i = 0; i < N; i++) {
            float x = ox + i * cell, y = oy + i * cell;
            canvas.drawLine(x, oy, x, oy + cell * (N - 1), paint);
            canvas.drawLine(ox, y, ox + cell * (N - 1), y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Row and column 4 is the centre of the 9×9 grid.
        drawPoint(canvas, 4, 4);

        for (int r = 0; r < N; r++) for (int col = 0; col < N; col++) {
            if (board[r][col] == 0) continue;
            // A radius of 0.44 of a cell leaves a small gap between neighbouring stones.
            float cx = ox + col * cell, cy = oy + r * cell, rad = cell * 0.44f;
            stone.setColor(board[r][col] == 1 ? 0xFF1C1C1C : 0xFFFFFFFF);
            canvas.drawCircle(cx, cy, rad, stone);
            // Translucent white disc offset up and left as a highlight.
            gloss.setColor(0x40FFFFFF);
            canvas.drawCircle(cx - rad * 0.25f, cy - rad * 0.3f, rad * 0.3f, gloss);
        }
    }

    private void drawPoint(Canvas canvas, int r, int c) {
        canvas.drawCircle(ox + c * cell, oy + r * cell, cell * 0.09f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (finished) return true;
        // Acting only on ACTION_UP means one tap places at most one stone, and returning true
        // keeps the rest of the gesture coming to this view.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        // Rounds to the nearest intersection: a touch 1.4 cells right of ox maps to column 1, one
        // 1.6 cells right maps to column 2.
        int c = Math.round((e.getX() - ox) / cell);
        int r = Math.round((e.getY() - oy) / cell);
        if (r < 0 || r >= N || c < 0 || c >= N) return true;
        if (board[r][c] != 0) return true;
        // Blocks taps while it is the AI's turn, including the 450 ms before its posted move runs.
        if (act.isAiMode() && turn == 2) return true;
        // The AI is scheduled only if the stone was legal and did not end the game.
        if (place(r, c) && !finished && act.isAiMode()) handler.postDelayed(this::aiMove, 450);
        return true;
    }

    /**
     * Returns false for suicide. Opponent captures run before the liberty check, so a stone that
     * takes the last liberty of an enemy group gains liberties and stays legal.
     */
    private boolean place(int r, int c) {
        board[r][c] = turn;
        capture(turn == 1 ? 2 : 1);
        // No opponent stones can have been removed at this point, since any capture would have
        // given the stone a liberty, so only the new stone is undone and the turn stays the same.
        if (!hasLiberty(r, c, turn)) { board[r][c] = 0; return false; }
        // Resetting passCount means only two passes in a row end the game.
        passCount = 0; turn = turn == 1 ? 2 : 1;
        invalidate(); act.updateStatus(); return true;
    }

    public void pass() {
        if (finished) return;
        passCount++;
        if (passCount >= 2) { finishGame(); return; }
        turn = turn == 1 ? 2 : 1;
        invalidate(); act.updateStatus();
        // After a human pass in AI mode, white is the AI's to play.
        if (act.isAiMode() && turn == 2) handler.postDelayed(this::aiMove, 450);
    }

    private void capture(int color) {
        // Scans every point, so every opponent group without a liberty is removed, not only those
        // touching the new stone.
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++)
            if (board[r][c] == color && !hasLiberty(r, c, color)) removeGroup(r, c, color);
    }

    /**
     * Breadth-first search over the connected group of color from (r,c); it returns true at the
     * first empty neighbour and false once the whole group has been visited.
     */
    private boolean hasLiberty(int r, int c, int color) {
        boolean[][] seen = new boolean[N][N];
        Deque<int[]> dq = new ArrayDeque<>();
        dq.add(new int[]{r, c}); seen[r][c] = true;
        while (!dq.isEmpty()) {
            int[] p = dq.poll();
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                int nr = p[0] + d[0], nc = p[1] + d[1];
                if (nr < 0 || nr >= N || nc < 0 || nc >= N) continue;
                int v = board[nr][nc];
                if (v == 0) return true;
                if (v == color && !seen[nr][nc]) { seen[nr][nc] = true; dq.add(new int[]{nr, nc}); }
            }
        }
        return false;
    }

    private void removeGroup(int r, int c, int color) {
        boolean[][] seen = new boolean[N][N];
        Deque<int[]> dq = new ArrayDeque<>();
        dq.add(new int[]{r, c}); seen[r][c] = true;
        while (!dq.isEmpty()) {
            int[] p = dq.poll();
            // Clears each stone as it is dequeued; seen keeps a stone from being queued twice.
            board[p[0]][p[1]] = 0;
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                int nr = p[0] + d[0], nc = p[1] + d[1];
                if (nr < 0 || nr >= N || nc < 0 || nc >= N) continue;
                if (board[nr][nc] == color && !seen[nr][nc]) { seen[nr][nc] = true; dq.add(new int[]{nr, nc}); }
            }
        }
    }

    /** 终局：棋盘子数 + 空域归属 计分 */
    private void finishGame() {
        finished = true;
        int b = 0, w = 0;
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] == 1) b++; if (board[r][c] == 2) w++;
        }
        int bt = 0, wt = 0;
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] != 0) continue;
            // Each empty point is scored by flood-filling its own region, so a region of k points
            // is counted k times, each time adding one point for its owner.
            int owner = territoryOwner(r, c);
            if (owner == 1) bt++; else if (owner == 2) wt++;
        }
        int bs = b + bt, ws = w + wt;
        // Equal totals leave winner at 0, which marks a draw.
        if (bs > ws) winner = 1; else if (ws > bs) winner = 2; else winner = 0;
        lastScore = "黑 " + bs + "（子" + b + "+空" + bt + "） vs 白 " + ws + "（子" + w + "+空" + wt + "）";
        invalidate(); act.updateStatus();
    }

    /**
     * Flood-fills the empty region around (r,c) and records which colours border it; it returns 1
     * or 2 when only that colour touches the region, and 0 when both do or neither does, e.g. on
     * an empty board.
     */
    private int territoryOwner(int r, int c) {
        boolean[][] seen = new boolean[N][N];
        Deque<int[]> dq = new ArrayDeque<>();
        dq.add(new int[]{r, c}); seen[r][c] = true;
        int b = 0, w = 0;
        while (!dq.isEmpty()) {
            int[] p = dq.poll();
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                int nr = p[0] + d[0], nc = p[1] + d[1];
                if (nr < 0 || nr >= N || nc < 0 || nc >= N) continue;
                int v = board[nr][nc];
                if (v == 1) b = 1; else if (v == 2) w = 1;
                else if (!seen[nr][nc]) { seen[nr][nc] = true; dq.add(new int[]{nr, nc}); }
            }
        }
        return b != 0 && w != 0 ? 0 : b != 0 ? 1 : w != 0 ? 2 : 0;
    }

    /** 简单贪心AI：先吃子 / 不送气 / 随机微扰 */
    private void aiMove() {
        if (finished) return;
        int bestR = -1, bestC = -1, bestScore = Integer.MIN_VALUE;
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] != 0) continue;
            int myTurn = turn;
            // capture below changes board, so the position is copied and restored after each
            // trial.
            int[][] backup = deepCopy(board);
            board[r][c] = myTurn;
            int captured = countStones(myTurn == 1 ? 2 : 1);
            capture(myTurn == 1 ? 2 : 1);
            int afterCap = countStones(myTurn == 1 ? 2 : 1);
            // Opponent stones removed by this trial, worth 50 each.
            int capScore = (captured - afterCap) * 50;
            boolean suicide = !hasLiberty(r, c, myTurn);
            board = backup;
            if (suicide) continue;
            // Counted on the restored board, so this is the number of empty points beside (r,c)
            // before placing, from 0 to 4.
            int libs = countLiberties(r, c, myTurn);
            // The random term is 0 to 39 and outweighs the liberty term (at most 12). A two-stone
            // capture scoring at least 100 beats any non-capturing move, which tops out at 51, but
            // a one-stone capture can lose to one.
            int score = capScore + libs * 3 + (int) (Math.random() * 40);
            if (score > bestScore) { bestScore = score; bestR = r; bestC = c; }
        }
        // With no legal point the AI passes, which ends the game if the human has just passed.
        if (bestR < 0) pass(); else place(bestR, bestC);
    }

    private int[][] deepCopy(int[][] a) {
        int[][] c = new int[N][N];
        for (int i = 0; i < N; i++) System.arraycopy(a[i], 0, c[i], 0, N);
        return c;
    }

    private int countStones(int color) {
        int n = 0; for (int[] row : board) for (int v : row) if (v == color) n++;
        return n;
    }

    /**
     * Counts only the empty orthogonal neighbours of this single point, not of its group.
     */
    private int countLiberties(int r, int c, int color) {
        int n = 0; int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
        for (int[] d : dirs) {
            int nr = r + d[0], nc = c + d[1];
            if (nr < 0 || nr >= N || nc < 0 || nc >= N) continue;
            if (board[nr][nc] == 0) n++;
        }
        return n;
    }
}
