/*
 * Draws a xiangqi board, turns taps into moves and plays black itself when the activity reports AI
 * mode. The shared `board` array is read by drawing, rule checks and search. Taps pick a piece,
 * and `select` fills `legalMoves` from `isLegal`. A second tap on a target calls `doMove`, which
 * updates the board, turn and winner and starts the slide animation. In AI mode `aiMove` is then
 * posted on `handler` and searches with alpha-beta on the same array, undoing every trial move.
 * `setActivity` must run before `restart` or any touch, because `act` is used without a null check
 * there.
 */
package com.bravenor.tool.games.xiangqi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Board view and game logic. board[row][col] holds 0 for empty, a positive piece code for red or
 * its negative for black; black starts on rows 0-4 at the top.
 */
public class XiangqiView extends View {
    // 0 空 1帅 2仕 3相 4马 5车 6炮 7兵（正值=红） 负值=黑
    private int[][] board = new int[ROWS][COLS];
    /**
     * Package-private, unlike the other fields; `doMove` flips `redTurn` and sets `winner`.
     */
    boolean redTurn = true; int winner = 0; // 0未终 1红胜 -1黑胜
    /**
     * A value of -1 means nothing is selected; `onDraw` and `onTouchEvent` test `selR >= 0`.
     */
    private int selR = -1, selC = -1;
    /**
     * Each entry is a {row, col} target for the selected piece; `select` rebuilds the list, and
     * `clearSel` and `restart` empty it.
     */
    private final List<int[]> legalMoves = new ArrayList<>();
    /**
     * Set in `onSizeChanged`: `cell` is the pixel spacing of grid lines, and `ox`/`oy` is the
     * pixel position of intersection (0,0).
     */
    private float cell, ox, oy;
    private XiangqiActivity act;
    /**
     * Delays the AI reply; `restart` removes pending callbacks so a queued `aiMove` cannot play on
     * a fresh board.
     */
    private final Handler handler = new Handler();

    // 走子动画状态
    private boolean animActive = false;
    /**
     * The source and target squares of the sliding piece and its code; `animProgress` runs from 0
     * to 1.
     */
    private int animFromR, animFromC, animToR, animToC, animPiece;
    private float animProgress;

    private static final int ROWS = 10, COLS = 9;
    /**
     * `line` and `text` are changed by both `onDraw` and `drawPiece`, so each sets colour and size
     * before drawing.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wood = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XiangqiView(Context c, AttributeSet a) { super(c, a); }

    void setActivity(XiangqiActivity a) { act = a; }
    /**
     * Requires `act`, since `updateStatus` is called without a null check.
     */
    public void restart() {
        handler.removeCallbacksAndMessages(null);
        board = new int[ROWS][COLS]; redTurn = true; winner = 0; selC = -1; selR = -1; legalMoves.clear();
        setupPieces(); invalidate(); act.updateStatus();
    }

    /**
     * Assumes an all-zero board. Cannons sit on row 2 (black) and row 7 (red) at columns 1 and 7,
     * and soldiers on the even columns 0-8 of rows 3 and 6.
     */
    private void setupPieces() {
        // 黑方在上 (row 0-4)
        int[] bs = {-5,-4,-3,-2,-1,-2,-3,-4,-5};
        for (int c=0;c<COLS;c++) board[0][c] = bs[c];
        board[2][1] = -6; board[2][7] = -6;
        for (int c=0;c<COLS;c+=2) board[3][c] = -7;
        // 红方在下 (row 5-9)
        int[] rs = {5,4,3,2,1,2,3,4,5};
        for (int c=0;c<COLS;c++) board[9][c] = rs[c];
        board[7][1] = 6; board[7][7] = 6;
        for (int c=0;c<COLS;c+=2) board[6][c] = 7;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // One cell of margin is left in the limiting direction. For w=900 and h=1100,
        // cell=min(90,100)=90, ox=(900-720)/2=90 and oy=(1100-810)/2=145.
        cell = Math.min(w / (float)(COLS + 1), h / (float)(ROWS + 1));
        ox = (w - cell * (COLS - 1)) / 2f; oy = (h - cell * (ROWS - 1)) / 2f;
    }

    /**
     * Layers are painted bottom to top: background, grid, river text, palace diagonals, selection
     * marks, resting pieces, then the moving piece.
     */
    @Override protected void onDraw(Canvas cv) {
        wood.setColor(0xFFD9A867); cv.drawRect(0, 0, getWidth(), getHeight(), wood);
        line.setColor(0xFF8B5A2B); line.setStrokeWidth(Math.max(1, cell / 50));
        for (int r=0;r<ROWS;r++) cv.drawLine(ox, oy+r*cell, ox+cell*(COLS-1), oy+r*cell, line);
        for (int c=0;c<COLS;c++) {
            // Each vertical line stops at row 4 and restarts at row 5, edge columns included,
            // leaving the river open.
            float x = ox + c*cell; cv.drawLine(x, oy, x, oy+cell*4, line);
            cv.drawLine(x, oy+cell*5, x, oy+cell*(ROWS-1), line);
        }
        text.setColor(0xFF8B5A2B); text.setTextSize(cell*0.5f); text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        Paint.FontMetrics fm = text.getFontMetrics();
        // Ascent is negative, so subtracting this midpoint moves the baseline down until the
        // glyphs centre on the target y.
        float th = (fm.ascent + fm.descent) / 2f; // 垂直居中偏移（抵消 baseline）
        cv.drawText("楚  河", ox+cell*2, oy+cell*4.5f - th, text);
        cv.drawText("汉  界", ox+cell*6, oy+cell*4.5f - th, text);
        // Palace diagonals span columns 3-5, over rows 0-2 and rows 7-9.
        float dx1 = ox+cell*3, dx2 = ox+cell*5;
        cv.drawLine(dx1, oy, dx2, oy+cell*2, line); cv.drawLine(dx2, oy, dx1, oy+cell*2, line);
        cv.drawLine(dx1, oy+cell*7, dx2, oy+cell*(ROWS-1), line); cv.drawLine(dx2, oy+cell*7, dx1, oy+cell*(ROWS-1), line);
        if (selR >= 0) {
            sel.setColor(0x5500A0FF); sel.setStyle(Paint.Style.FILL);
            cv.drawCircle(ox+selC*cell, oy+selR*cell, cell*0.46f, sel);
            sel.setColor(0x7700A0FF);
            for (int[] m : legalMoves) cv.drawCircle(ox+m[1]*cell, oy+m[0]*cell, cell*0.12f, sel);
        }
        for (int r=0;r<ROWS;r++) for (int c=0;c<COLS;c++) {
            // During a slide the target square already holds the moved piece, so it is skipped
            // here and drawn at the interpolated point below.
            if (board[r][c]!=0 && !(animActive && r==animToR && c==animToC)) drawPiece(cv, ox+c*cell, oy+r*cell, board[r][c]);
        }
        if (animActive) {
            // Grid coordinates are interpolated, then scaled. From column 1 to column 4 at
            // progress 0.5, the piece is drawn at column 2.5.
            float sx = ox+(animFromC+(animToC-animFromC)*animProgress)*cell;
            float sy = oy+(animFromR+(animToR-animFromR)*animProgress)*cell;
            drawPiece(cv, sx, sy, animPiece);
        }
    }

    /**
     * Indexed by the absolute piece code; index 0 is unused.
     */
    private static final String[] RED_NAME = {"","帅","仕","相","马","车","炮","兵"};
    private static final String[] BLACK_NAME = {"","将","士","象","马","车","炮","卒"};

    private void drawPiece(Canvas cv, float x, float y, int p) {
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFFF5E7C8); bg.setStyle(Paint.Style.FILL);
        cv.drawCircle(x, y, cell*0.46f, bg);
        // STROKE makes this circle an outline; `drawLine` calls elsewhere are unaffected by style.
        line.setColor(0xFF6D4A2A); line.setStyle(Paint.Style.STROKE); cv.drawCircle(x, y, cell*0.46f, line);
        text.setTextSize(cell*0.55f); text.setFakeBoldText(true); text.setTextAlign(Paint.Align.CENTER);
        // `p` must be nonzero with |p| in 1..7, or the lookup throws.
        String t = p>0? RED_NAME[p] : BLACK_NAME[-p];
        text.setColor(p>0? 0xFFC62828 : 0xFF263238);
        Paint.FontMetrics fm = text.getFontMetrics();
        float th = (fm.ascent + fm.descent) / 2f;
        cv.drawText(t, x, y - th, text);
    }

    /**
     * Every event returns true so the view keeps receiving the gesture through ACTION_UP.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (winner != 0) return true;
        if (animActive) return true;
        // In AI mode black belongs to the AI, so taps during its turn are ignored.
        if (act.isAiMode() && !redTurn) return true;
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        // Snaps to the nearest intersection. With ox=90 and cell=90, x=200 gives round(1.22)=1.
        // x=50 gives round(-0.44)=0, still on the board, while x=40 gives -1 and is rejected.
        int c = Math.round((e.getX()-ox)/cell); int r = Math.round((e.getY()-oy)/cell);
        if (r<0||r>=ROWS||c<0||c>=COLS) return true;
        if (selR >= 0) {
            for (int[] m : legalMoves) if (m[0]==r && m[1]==c) {
                doMove(selR, selC, r, c); clearSel();
                // The 500 ms delay outlasts the 220 ms slide.
                if (winner==0 && act.isAiMode() && !redTurn) handler.postDelayed(this::aiMove, 500);
                return true;
            }
            int p = board[r][c];
            // A tap on another own piece switches the selection; any other tap just deselects.
            if (p!=0 && (p>0) == redTurn) select(r, c); else clearSel();
            return true;
        }
        int p = board[r][c];
        if (p!=0 && (p>0) == redTurn) select(r, c);
        return true;
    }

    /**
     * Scans all 90 squares with `isLegal` only; `genMoves` also filters with `selfCheck`.
     */
    private void select(int r, int c) {
        selR = r; selC = c; legalMoves.clear();
        for (int r2=0;r2<ROWS;r2++) for (int c2=0;c2<COLS;c2++)
            if (isLegal(r, c, r2, c2)) legalMoves.add(new int[]{r2,c2});
        invalidate();
    }
    private void clearSel(){ selR=-1; selC=-1; legalMoves.clear(); invalidate(); }

    private void doMove(int fr, int fc, int tr, int tc) {
        int p = board[fr][fc], t = board[tr][tc];
        board[tr][tc] = p; board[fr][fc] = 0;
        // Capturing a general (code ±1) wins for the mover.
        if (t==1 || t==-1) winner = p>0? 1: -1;
        redTurn = !redTurn;
        // Runs after the turn flips. A move that leaves the generals facing loses for the side
        // that made it.
        if (winner==0 && kingsFace()) winner = p>0? -1: 1;
        startMoveAnim(fr, fc, tr, tc, p);
        invalidate(); act.updateStatus();
    }

    /**
     * Touch stays blocked until `onAnimationEnd` clears `animActive`.
     */
    private void startMoveAnim(int fr, int fc, int tr, int tc, int piece) {
        animActive = true; animFromR = fr; animFromC = fc; animToR = tr; animToC = tc;
        animPiece = piece; animProgress = 0f;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(220);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> { animProgress = (float)a.getAnimatedValue(); invalidate(); });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { animActive = false; invalidate(); }
        });
        anim.start();
    }

    private boolean kingsFace() {
        int rr=-1,rc=-1,br=-1,bc=-1;
        // Keeps the last square found for each general.
        for(int i=0;i<ROWS;i++)for(int j=0;j<COLS;j++){if(board[i][j]==1){rr=i;rc=j;}if(board[i][j]==-1){br=i;bc=j;}}
        if(rr<0||br<0) return false;
        if(rc!=bc) return false;
        // At most one of these loops runs, depending on which general is higher; both find the
        // generals facing when the squares strictly between them are empty.
        for(int i=rr+1;i<br;i++) if(board[i][rc]!=0) return false;
        for(int i=br+1;i<rr;i++) if(board[i][rc]!=0) return false;
        return true;
    }

    // === 规则 ===
    private boolean isLegal(int fr, int fc, int tr, int tc) {
        int p = board[fr][fc]; if (p==0) return false;
        boolean red = p>0; int abs = Math.abs(p);
        if (tr==fr&&tc==fc) return false;
        int t = board[tr][tc]; if (t!=0 && (t>0)==red) return false;
        int dr=tr-fr, dc=tc-fc;
        switch(abs) {
            case 1: return Math.abs(dr)+Math.abs(dc)==1
                    && (red? (tr>=7&&tr<=9&&tc>=3&&tc<=5) : (tr>=0&&tr<=2&&tc>=3&&tc<=5));
            case 2: return Math.abs(dr)==1&&Math.abs(dc)==1
                    && (red?(tr>=7&&tr<=9&&tc>=3&&tc<=5):(tr>=0&&tr<=2&&tc>=3&&tc<=5));
            // Elephants stay on their own side (red rows 5-9, black 0-4). From (9,2) to (7,4), the
            // eye at (8,3) must be empty.
            case 3: if (red&&tr<5) return false; if (!red&&tr>=5) return false;
                return Math.abs(dr)==2&&Math.abs(dc)==2 && board[fr+dr/2][fc+dc/2]==0;
            case 4:
                // The leg is the adjacent square in the long direction; (9,1)→(7,2) needs (8,1)
                // empty.
                if (Math.abs(dr)==2&&Math.abs(dc)==1) return board[fr+Integer.signum(dr)][fc]==0;
                if (Math.abs(dr)==1&&Math.abs(dc)==2) return board[fr][fc+Integer.signum(dc)]==0;
                return false;
            case 5: return lineMove(fr,fc,tr,tc,0);
            case 6: return lineMove(fr,fc,tr,tc,1);
            case 7:
                // Red moves up, so dr must be ≤0. One forward step is always allowed, and a
                // one-column sideways step only after crossing (fr<5). Black mirrors this with
                // fr>4.
                if (red) { if (dr>0) return false; return dr==-1? dc==0 : (fr<5? dc!=0&&Math.abs(dc)==1&&dr==0 : false); }
                if (dr<0) return false; return dr==1? dc==0 : (fr>4? dc!=0&&Math.abs(dc)==1&&dr==0 : false);
        }
        return false;
    }

    /**
     * Mode 0 is the chariot: no piece between. Mode 1 is the cannon: a quiet move needs none, a
     * capture exactly one. From the opening position, red's cannon (7,1) capturing at (0,1) counts
     * only (2,1), so c=1 and the capture is legal.
     */
    private boolean lineMove(int fr,int fc,int tr,int tc,int mode) {
        int dr=tr-fr, dc=tc-fc;
        if (dr!=0&&dc!=0) return false;
        if (dr!=0) { int s=Integer.signum(dr); int c=0;
            for(int i=fr+s;i!=tr;i+=s) if(board[i][fc]!=0)c++;
            int t=board[tr][tc];
            return mode==0? c==0 : (t==0? c==0 : c==1); }
        int s=Integer.signum(dc); int c=0;
        for(int i=fc+s;i!=tc;i+=s) if(board[fr][i]!=0)c++;
        int t=board[tr][tc];
        return mode==0? c==0 : (t==0? c==0 : c==1);
    }

    /**
     * Plays the move on the board, tests it, then restores both squares, so board is unchanged on
     * return.
     */
    private boolean selfCheck(int fr, int fc, int tr, int tc) {
        int p=board[fr][fc], cap=board[tr][tc];
        board[tr][tc]=p; board[fr][fc]=0;
        // Tests the mover's side; `kingsFace` is needed because `isLegal` lets a general move only
        // one step.
        boolean r=isInCheck(p>0)||kingsFace();
        board[fr][fc]=p; board[tr][tc]=cap; return r;
    }
    private boolean isInCheck(boolean red) {
        // With no general of that side on the board, it counts as not in check.
        int kr=-1,kc=-1; for(int r=0;r<ROWS;r++)for(int c=0;c<COLS;c++) if(board[r][c]==(red?1:-1)){kr=r;kc=c;}
        if(kr<0) return false;
        for(int r=0;r<ROWS;r++)for(int c=0;c<COLS;c++){int p=board[r][c]; if(p!=0&&(p>0)!=red&&isLegal(r,c,kr,kc)) return true;}
        return false;
    }

    // === AI ===
    private static final int[] PIECE_VALUE = {0,10000,200,200,400,900,450,100};
    /**
     * Exceeds any score `alphaBeta` returns, including the ±90000 no-move scores.
     */
    private static final int INF = 0x04000000;
    /**
     * Caps `alphaBeta` calls per `aiMove`; once exceeded, nodes return the static score and loops
     * break.
     */
    private static final long NODE_LIMIT = 45000;
    private long nodes;

    private int posBonus(int p,int r,int c) {
        // `prog` counts rows advanced from the piece's own back rank. A red soldier on row 4 has
        // prog 5 and gets 70; on column 4 it gets 12 more, 82 in all.
        int a=Math.abs(p); int prog = p<0? r : (9-r);
        switch(a) {
            case 3: return (r==2||r==7)?6:0;
            case 4: { int b=24-Math.abs(c-4)*5; return prog>=3?b+14:b; }
            case 6: return (c==4?18:0)+(prog>=4?10:0);
            case 5: return (prog>=5?20:0)+(c==3||c==5?8:0);
            case 7: int b=0; if(prog>=5)b+=70; if(prog>=7)b+=60; if(c>=2&&c<=6)b+=12; return b;
            default: return 0;
        }
    }

    // 以黑方（AI）视角评分：黑子为正，红子为负
    private int evalBoard() {
        int s = 0;
        for(int r=0;r<ROWS;r++)for(int c=0;c<COLS;c++){int p=board[r][c]; if(p!=0) s+=(p>0?-1:1)*(PIECE_VALUE[Math.abs(p)]+posBonus(p,r,c));}
        return s;
    }

    /**
     * With `black` true, red pieces are skipped. Entries are {fr, fc, tr, tc, captured value},
     * sorted so the richest captures are searched first, which helps cutoffs.
     */
    private List<int[]> genMoves(boolean black) {
        List<int[]> ms = new ArrayList<>();
        for(int r=0;r<ROWS;r++)for(int c=0;c<COLS;c++){int p=board[r][c]; if(p==0||(p>0)==black) continue;
            for(int r2=0;r2<ROWS;r2++)for(int c2=0;c2<COLS;c2++) if(isLegal(r,c,r2,c2)&&!selfCheck(r,c,r2,c2)){
                int cap=board[r2][c2]; ms.add(new int[]{r,c,r2,c2,cap!=0?PIECE_VALUE[Math.abs(cap)]:0}); } }
        ms.sort((x,y)->y[4]-x[4]); return ms;
    }

    private int alphaBeta(int depth,int alpha,int beta,boolean black) {
        nodes++;
        // Leaves use the static score from black's view.
        if (depth<=0||nodes>NODE_LIMIT) return evalBoard();
        List<int[]> ms = genMoves(black);
        // With no legal move, the side to move loses.
        if (ms.isEmpty()) return black? -90000 : 90000;
        int best = black? -INF : INF;
        for (int[] m : ms) {
            int mp=board[m[0]][m[1]], cap=board[m[2]][m[3]];
            board[m[2]][m[3]]=mp; board[m[0]][m[1]]=0;
            int v = alphaBeta(depth-1,alpha,beta,!black);
            // Restore the mover first, then the captured code, so the board matches its state
            // before the trial.
            board[m[0]][m[1]]=mp; board[m[2]][m[3]]=cap;
            // Black maximizes and raises alpha; red minimizes and lowers beta.
            if (black){ if(v>best) best=v; if(best>alpha) alpha=best; } else { if(v<best) best=v; if(best<beta) beta=best; }
            if (beta<=alpha||nodes>NODE_LIMIT) break;
        }
        return best;
    }

    private void aiMove() {
        if (winner!=0||act==null) return; nodes=0;
        int pieces=0; for(int r=0;r<ROWS;r++)for(int c=0;c<COLS;c++) if(board[r][c]!=0) pieces++;
        // The opening 32 pieces give depth 3. At 12 or fewer pieces, the search goes one ply
        // deeper.
        int depth = pieces<=12? 4 : 3;
        List<int[]> ms = genMoves(true);
        int[] best=null; int bv=-INF;
        for (int[] m : ms) {
            int mp=board[m[0]][m[1]], cap=board[m[2]][m[3]];
            board[m[2]][m[3]]=mp; board[m[0]][m[1]]=0;
            // Each root move gets a full window, and red replies first.
            int v = alphaBeta(depth-1,-INF,INF,false);
            board[m[0]][m[1]]=mp; board[m[2]][m[3]]=cap;
            // Strict `>` keeps the earliest of equal scores, which is the larger capture because
            // of the sort.
            if (v>bv){bv=v; best=new int[]{m[0],m[1],m[2],m[3]};}
            if (nodes>NODE_LIMIT) break;
        }
        // If black has no legal move, red is declared the winner.
        if (best!=null) doMove(best[0],best[1],best[2],best[3]);
        else { winner=1; invalidate(); act.updateStatus(); }
    }
}
