/*
 * Keeps an 8x8 chess position as signed piece ids (positive white, negative black, row 0 black's
 * back rank), draws it and drives play from taps. A tap selects a piece of the side to move,
 * select collects destinations that pass isLegal and selfCheck, and a second tap on one of them
 * runs doMove. doMove applies castling, en passant and promotion, flips the turn and detects mate
 * or stalemate. In AI mode a white move is followed by a delayed aiMove for black. The castling
 * flags and en-passant squares are written by doMove and read by the legality checks; restart
 * resets them and needs setActivity called first.
 */
package com.bravenor.tool.games.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 象棋引擎：8x8。值：0空 +1~+6白(王后车象马兵) -1~-6黑
 * 含：王车易位、吃过路兵、兵升变(升后)；AI 按吃子价值贪心选步。
 */
public class ChessView extends View {

    private static final int N = 8;
    // id 1=王 2=后 3=车 4=象 5=马 6=兵
    private static final int[] VALUE = {0, 10000, 900, 500, 300, 300, 100};
    /**
     * Indexed by the absolute piece id, so index 0 is unused; onDraw picks the table by the sign
     * of the piece.
     */
    private static final String[] WHITE_SYM = {"", "♔", "♕", "♖", "♗", "♘", "♙"};
    private static final String[] BLACK_SYM = {"", "♚", "♛", "♜", "♝", "♞", "♟"};

    private int[][] board = new int[N][N];
    /**
     * Read by ChessActivity.updateStatus and flipped by doMove after every move.
     */
    boolean whiteTurn = true;
    int winner = 0; // 1白 -1黑 3和棋

    /**
     * -1 means nothing is selected; legalMoves then holds the {row, col} destinations of the
     * selected piece and is rebuilt by select.
     */
    private int selR = -1, selC = -1;
    private final List<int[]> legalMoves = new ArrayList<>();
    /**
     * Side length of one square in pixels, set in onSizeChanged; it stays zero until the view is
     * laid out.
     */
    private float cell;
    private ChessActivity act;
    /**
     * Posts the delayed AI reply; restart removes pending callbacks so an old reply cannot land on
     * a new board.
     */
    private final Handler h = new Handler();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 王车易位：true=已动过。下标 0=白 1=黑；车 0=a 线, 1=h 线
    private final boolean[] kingMoved = new boolean[2];
    private final boolean[][] rookMoved = new boolean[2][2];

    // 吃过路兵：存上一步形成的"兵前冲两格"信息
    private int enPassantRow = -1, enPassantCol = -1; // 可用吃过路兵的目标格（兵跑过的那格）
    private int enPassantCaptureRow = -1, enPassantCaptureCol = -1; // 被吃兵实际位置

    public ChessView(Context c, AttributeSet a) { super(c, a); }
    void setActivity(ChessActivity a) { act = a; }

    public void restart() {
        h.removeCallbacksAndMessages(null);
        board = new int[N][N];
        // Row 0 is black's back rank and row 7 is white's, so white pawns start on row 6 and move
        // toward row 0.
        int[] back = {-3, -5, -4, -2, -1, -4, -5, -3};
        for (int i = 0; i < N; i++) board[0][i] = back[i];
        for (int i = 0; i < N; i++) board[1][i] = -6;
        for (int i = 0; i < N; i++) board[6][i] = 6;
        for (int i = 0; i < N; i++) board[7][i] = new int[]{3, 5, 4, 2, 1, 4, 5, 3}[i];
        whiteTurn = true; winner = 0; selR = selC = -1; legalMoves.clear();
        for (int i = 0; i < 2; i++) { kingMoved[i] = false; rookMoved[i][0] = rookMoved[i][1] = false; }
        enPassantRow = enPassantCol = enPassantCaptureRow = enPassantCaptureCol = -1;
        invalidate();
        // act is dereferenced here, so setActivity must already have been called.
        act.updateStatus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The board takes 8 cells plus a 0.75-cell margin on each side, hence N + 1.5; a 950 px
        // square view gives 100 px cells.
        cell = Math.min(w, h) / (N + 1.5f);
    }

    @Override
    protected void onDraw(Canvas c) {
        // This is the same margin onTouchEvent uses to map taps back to squares.
        float ox = cell * 0.75f, oy = cell * 0.75f;
        for (int r = 0; r < N; r++)
            for (int col = 0; col < N; col++) {
                float x = ox + col * cell, y = oy + r * cell;
                p.setColor((r + col) % 2 == 0 ? 0xFFEDE4D3 : 0xFFB58863);
                c.drawRect(x, y, x + cell, y + cell, p);
            }
        if (selR >= 0) {
            p.setColor(0x8800A0FF);
            c.drawRect(ox + selC * cell, oy + selR * cell, ox + (selC + 1) * cell, oy + (selR + 1) * cell, p);
            // 合法走法提示：空格小圆点 / 吃子大圆点
            p.setColor(0x9900A0FF);
            for (int[] m : legalMoves) {
                float cx = ox + (m[1] + 0.5f) * cell, cy = oy + (m[0] + 0.5f) * cell;
                if (board[m[0]][m[1]] == 0) c.drawCircle(cx, cy, cell * 0.12f, p);
                else c.drawCircle(cx, cy, cell * 0.28f, p);
            }
        }
        p.setTextSize(cell * 0.75f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        for (int r = 0; r < N; r++)
            for (int col = 0; col < N; col++) {
                int pc = board[r][col]; if (pc == 0) continue;
                String sym = pc > 0 ? WHITE_SYM[pc] : BLACK_SYM[-pc];
                p.setColor(pc > 0 ? 0xFFFFFFFF : 0xFF2B2B2B);
                p.setShadowLayer(cell * 0.1f, 0, 0, 0xFF000000);
                // drawText takes a baseline and ascent is negative, so subtracting half of ascent
                // + descent centres the glyph vertically in its cell.
                c.drawText(sym, ox + (col + 0.5f) * cell, oy + (r + 0.5f) * cell - (fm.ascent + fm.descent) / 2, p);
                // Cleared after each piece so the shadow does not carry over to the squares drawn
                // on the next frame.
                p.clearShadowLayer();
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (winner != 0) return true;
        // In AI mode black belongs to the AI, so taps during its turn are ignored.
        if (act.isAiMode() && !whiteTurn) return true;
        // Only the finger release acts, so one tap gives one selection or one move.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        float ox = cell * 0.75f, oy = cell * 0.75f;
        // With 100 px cells ox is 75, so a tap at x = 330 gives col (int) 2.55 = 2.
        int col = (int) ((e.getX() - ox) / cell), r = (int) ((e.getY() - oy) / cell);
        if (r < 0 || r >= N || col < 0 || col >= N) return true;
        if (selR >= 0) {
            for (int[] m : legalMoves) {
                if (m[0] == r && m[1] == col) {
                    doMove(selR, selC, r, col); clearSel();
                    // The AI reply is posted 400 ms later instead of running inline, so the
                    // player's move is drawn first. It is scheduled only while the game is running
                    // and black is to move.
                    if (winner == 0 && act.isAiMode() && !whiteTurn) h.postDelayed(this::aiMove, 400);
                    return true;
                }
            }
            int pc = board[r][col];
            // Tapping another piece of the mover switches the selection; tapping anything else
            // drops it.
            if (pc != 0 && (pc > 0) == whiteTurn) select(r, col); else clearSel();
        } else {
            int pc = board[r][col];
            if (pc != 0 && (pc > 0) == whiteTurn) select(r, col);
        }
        return true;
    }

    private void select(int r, int col) {
        selR = r; selC = col; legalMoves.clear();
        for (int i = 0; i < N; i++)
            for (int j = 0; j < N; j++)
                if (isLegal(r, col, i, j) && !selfCheck(r, col, i, j))
                    legalMoves.add(new int[]{i, j});
        invalidate();
    }

    private void clearSel() { selR = selC = -1; legalMoves.clear(); invalidate(); }

    private void doMove(int fr, int fc, int tr, int tc) {
        int piece = board[fr][fc];
        boolean isWhite = piece > 0;
        int captured = board[tr][tc];
        board[tr][tc] = piece; board[fr][fc] = 0;

        // 王车易位：王走两格则移车
        if (Math.abs(piece) == 1 && Math.abs(tc - fc) == 2) {
            // A king moving to column 6 takes the rook from 7 to 5; a king moving to column 2
            // takes it from 0 to 3.
            if (tc > fc) { board[fr][5] = board[fr][7]; board[fr][7] = 0; }
            else         { board[fr][3] = board[fr][0]; board[fr][0] = 0; }
        }

        // 吃过路兵：目标格为空却有过路兵→吃掉
        if (Math.abs(piece) == 6 && captured == 0 && tr == enPassantRow && tc == enPassantCol)
            board[enPassantCaptureRow][enPassantCaptureCol] = 0;

        // 记录已动过（易位用）
        if (Math.abs(piece) == 1) kingMoved[isWhite ? 0 : 1] = true;
        else if (Math.abs(piece) == 3) { if (fc == 0) rookMoved[isWhite ? 0 : 1][0] = true; else if (fc == 7) rookMoved[isWhite ? 0 : 1][1] = true; }

        // 清除旧吃过路兵并设置新的
        enPassantRow = enPassantCol = enPassantCaptureRow = enPassantCaptureCol = -1;
        int dir = isWhite ? -1 : 1;
        // A two-square pawn advance records the skipped square. Every doMove clears it first, so
        // it lasts only for the opponent's next move. For example, white (6,4)→(4,4) gives target
        // (5,4) and capture square (4,4).
        if (Math.abs(piece) == 6 && tc == fc && Math.abs(tr - fr) == 2) {
            enPassantRow = fr + dir; enPassantCol = fc;      // 可吃目标格（兵跑过的那格）
            enPassantCaptureRow = tr; enPassantCaptureCol = tc; // 被吃兵现在的位置
        }

        // 兵升变 → 后
        if ((piece == 6 && tr == 0) || (piece == -6 && tr == 7)) board[tr][tc] = piece > 0 ? 2 : -2;

        // 吃王胜利（保底）/ 将死判定
        // Capturing a king ends the game directly, as a fallback next to mate detection.
        if (captured == -1) winner = 1; else if (captured == 1) winner = -1;
        // The turn flips before the mate test, so hasNoLegalMoves and isInCheck examine the side
        // that now has to move.
        whiteTurn = !whiteTurn;
        if (winner == 0 && hasNoLegalMoves()) {
            boolean inCheck = isInCheck(whiteTurn);
            // No moves while in check is mate for the side that just moved: after white mates,
            // whiteTurn is false, so winner becomes 1. No moves without check is stalemate, code
            // 3.
            winner = inCheck ? (whiteTurn ? -1 : 1) : 3;
        }
        invalidate(); act.updateStatus();
    }

    /** 当前方是否无合法走法（将死/逼和判定） */
    private boolean hasNoLegalMoves() {
        // Tries every own piece against every square and returns at the first move that passes
        // both checks.
        for (int r = 0; r < N; r++)
            for (int c = 0; c < N; c++) {
                int pc = board[r][c]; if (pc == 0 || (pc > 0) != whiteTurn) continue;
                for (int i = 0; i < N; i++)
                    for (int j = 0; j < N; j++)
                        if (isLegal(r, c, i, j) && !selfCheck(r, c, i, j)) return false;
            }
        return true;
    }

    /** 走法是否符合棋子规则（不检查走后自己被将） */
    private boolean isLegal(int fr, int fc, int tr, int tc) { return isLegalRaw(fr, fc, tr, tc, true); }

    /** @param allowCastle 是否允许王车易位（避免递归判定） */
    private boolean isLegalRaw(int fr, int fc, int tr, int tc, boolean allowCastle) {
        int piece = board[fr][fc]; if (piece == 0) return false;
        boolean isWhite = piece > 0;
        if (fr == tr && fc == tc) return false;
        int target = board[tr][tc];
        // Captures of the mover's own pieces are rejected here for all piece types, so the cases
        // below only check geometry and paths.
        if (target != 0 && (target > 0) == isWhite) return false;

        int t = Math.abs(piece);
        int dr = tr - fr, dc = tc - fc, ar = Math.abs(dr), ac = Math.abs(dc);
        switch (t) {
            case 1: { // 王
                if (ar <= 1 && ac <= 1) return true;
                // Attack and check tests pass false for allowCastle, because isCastlingLegal
                // itself calls isInCheck and would otherwise recurse.
                return allowCastle && isCastlingLegal(fr, fc, tr, tc);
            }
            case 2: return straightClear(fr, fc, tr, tc, true); // 后
            case 3: return straightClear(fr, fc, tr, tc, false); // 车
            // The bishop reuses the queen path and then excludes straight lines by requiring both
            // deltas to be non-zero.
            case 4: return straightClear(fr, fc, tr, tc, true) && dr != 0 && dc != 0; // 象
            // The knight needs no path check because it jumps.
            case 5: return (ar == 2 && ac == 1) || (ar == 1 && ac == 2); // 马
            case 6: { // 兵（含吃过路兵）
                int dir = isWhite ? -1 : 1, start = isWhite ? 6 : 1;
                if (dc == 0) {
                    if (board[tr][tc] != 0) return false;
                    // A double step is allowed only from the start rank and only when the skipped
                    // square is empty; for example, white (6,4)→(4,4) needs (5,4) empty.
                    if (fr == start && tr == fr + 2 * dir && board[fr + dir][fc] == 0) return true;
                    return tr == fr + dir;
                } else if (Math.abs(dc) == 1 && dr == dir) {
                    if (board[tr][tc] != 0) return true;            // 普通吃子
                    // The en-passant target is empty, so it is matched against the square doMove
                    // recorded.
                    if (tr == enPassantRow && tc == enPassantCol) return true; // 吃过路兵
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /** 王车易位合法性 */
    private boolean isCastlingLegal(int fr, int fc, int tr, int tc) {
        boolean w = (fr == 7); // 王在 e1(白) / e8(黑)
        int ci = w ? 0 : 1;    // 阵营索引（0=白, 1=黑）
        if (fc != 4 || fr != (w ? 7 : 0)) return false;
        if (kingMoved[ci]) return false;
        // Together with the isSquareAttacked checks below, the king may not castle out of check,
        // through an attacked square or onto one.
        if (isInCheck(w)) return false; // 被将不能易位

        int dc = tc - fc;
        if (dc == 2) { // 王侧易位 O-O
            // The rook must still stand on its corner with the right colour, not just carry a
            // false moved flag.
            if (rookMoved[ci][1] || board[fr][7] != (w ? 3 : -3)) return false;
            if (board[fr][5] != 0 || board[fr][6] != 0) return false;
            if (isSquareAttacked(fr, 5, !w) || isSquareAttacked(fr, 6, !w)) return false;
            return true;
        }
        if (dc == -2) { // 后侧易位 O-O-O
            if (rookMoved[ci][0] || board[fr][0] != (w ? 3 : -3)) return false;
            if (board[fr][1] != 0 || board[fr][2] != 0 || board[fr][3] != 0) return false;
            if (isSquareAttacked(fr, 3, !w) || isSquareAttacked(fr, 2, !w)) return false;
            return true;
        }
        return false;
    }

    /** 某格是否被 byWhite 方攻击 */
    private boolean isSquareAttacked(int r, int c, boolean byWhite) {
        for (int i = 0; i < N; i++)
            for (int j = 0; j < N; j++) {
                int pc = board[i][j]; if (pc == 0 || (pc > 0) != byWhite) continue;
                // A square counts as attacked if any piece of that side could move there by piece
                // rules, ignoring castling; a pawn attacks only its two forward diagonals.
                if (Math.abs(pc) == 6 ? r - i == (byWhite ? -1 : 1) && Math.abs(c - j) == 1
                        : isLegalRaw(i, j, r, c, false)) return true;
            }
        return false;
    }

    /** 直线/斜线路径无阻 */
    private boolean straightClear(int fr, int fc, int tr, int tc, boolean diag) {
        // Horizontal, vertical and (when diag is true) diagonal rays scan only the squares
        // strictly between the two ends. Any other shape returns false, which is how rook and
        // queen reject irregular moves.
        if (fr == tr && fc != tc) {
            int st = Integer.signum(tc - fc);
            for (int c = fc + st; c != tc; c += st) if (board[fr][c] != 0) return false;
            return true;
        }
        if (fc == tc && fr != tr) {
            int st = Integer.signum(tr - fr);
            for (int r = fr + st; r != tr; r += st) if (board[r][fc] != 0) return false;
            return true;
        }
        if (diag && Math.abs(tr - fr) == Math.abs(tc - fc) && tr != fr) {
            int sr = Integer.signum(tr - fr), sc = Integer.signum(tc - fc);
            for (int r = fr + sr, c = fc + sc; r != tr; r += sr, c += sc) if (board[r][c] != 0) return false;
            return true;
        }
        return false;
    }

    /**
     * Plays the move on the board, tests the mover's king and then restores every square it
     * touched, including a pawn taken en passant. The castling rook shift and promotion are not
     * applied here.
     */
    private boolean selfCheck(int fr, int fc, int tr, int tc) {
        int piece = board[fr][fc];
        int captured = board[tr][tc];
        boolean ep = Math.abs(piece) == 6 && captured == 0 && tr == enPassantRow && tc == enPassantCol;
        int epCap = ep ? board[enPassantCaptureRow][enPassantCaptureCol] : 0;
        board[tr][tc] = piece; board[fr][fc] = 0;
        if (ep) board[enPassantCaptureRow][enPassantCaptureCol] = 0;
        boolean chk = isInCheck(piece > 0);
        board[fr][fc] = piece; board[tr][tc] = captured;
        if (ep) board[enPassantCaptureRow][enPassantCaptureCol] = epCap;
        return chk;
    }

    private boolean isInCheck(boolean whiteKing) {
        int kr = -1, kc = -1, kv = whiteKing ? 1 : -1;
        for (int r = 0; r < N; r++)
            for (int c = 0; c < N; c++)
                if (board[r][c] == kv) { kr = r; kc = c; }
        // If that king is absent from the board, the side counts as not in check.
        if (kr < 0) return false;
        for (int r = 0; r < N; r++)
            for (int c = 0; c < N; c++) {
                int pc = board[r][c]; if (pc == 0 || (pc > 0) == whiteKing) continue;
                // A pawn attacks the king only through its diagonal capture case, since straight
                // pawn moves need an empty target.
                if (isLegalRaw(r, c, kr, kc, false)) return true;
            }
        return false;
    }

    // ============= AI：按吃子价值贪心 + 随机扰动 =============
    private void aiMove() {
        // Guards against a reply that was posted before the game ended.
        if (winner != 0) return;
        int[] best = null; int bestScore = Integer.MIN_VALUE;
        for (int r = 0; r < N; r++)
            for (int c = 0; c < N; c++) {
                if (board[r][c] >= 0) continue;
                for (int tr = 0; tr < N; tr++)
                    for (int tc = 0; tc < N; tc++) {
                        if (!isLegal(r, c, tr, tc) || selfCheck(r, c, tr, tc)) continue;
                        int target = board[tr][tc];
                        // The score is the captured value times 3 plus 0–29 of random noise. Any
                        // capture (at least 300) therefore beats any quiet move, and equal options
                        // are chosen at random; taking a knight scores 900–929.
                        int s = (target != 0 ? VALUE[Math.abs(target)] : 0) * 3 + (int) (Math.random() * 30);
                        if (s > bestScore) { best = new int[]{r, c, tr, tc}; bestScore = s; }
                    }
            }
        // best stays null only when black has no move that passes both checks, and then nothing is
        // played.
        if (best != null) doMove(best[0], best[1], best[2], best[3]);
    }
}
