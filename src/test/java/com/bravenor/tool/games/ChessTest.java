/*
 * Plays ChessActivity by tapping ChessView at square centres and reads its private board array to
 * check moves, special moves, restarts, mode switches and mate. Rows run from rank 8 down and
 * columns a to h; positive codes are white, negative black, and these tests show 1 for king, 3
 * rook, 5 knight, 6 pawn and 2 for a promoted pawn. In AI mode black replies after a delay, so
 * tests advance the looper clock 1000 ms.
 */
package com.bravenor.tool.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.TestUi;
import com.bravenor.tool.games.chess.ChessActivity;
import com.bravenor.tool.games.chess.ChessView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChessTest {
    private ChessActivity a;
    private ChessView board;

    @Test
    public void opensFromLayoutWithBoardSetOut() {
        ChessActivity a = Robolectric.setupActivity(ChessActivity.class);
        ChessView board = a.findViewById(R.id.board);
        // setupActivity lays the activity out, so the board has a size before any tap.
        assertTrue(board.getWidth() > 0);
        int[][] cells = ReflectionHelpers.getField(board, "board");
        assertEquals(-3, cells[0][0]);
        assertEquals(-1, cells[0][4]);
        assertEquals(6, cells[6][3]);
        assertEquals(1, cells[7][4]);
        assertEquals("白方走棋", ((TextView) a.findViewById(R.id.status)).getText().toString());
        assertEquals("单机AI", ((TextView) a.findViewById(R.id.btn_mode)).getText().toString());
    }

    @Test
    public void legalMoveMadeIllegalRefusedAndAiAnswers() {
        open();
        // A pawn cannot go three squares, so nothing moves.
        play("e2e5");
        assertEquals(6, at("e2"));
        assertEquals(0, at("e5"));
        play("e2e4");
        assertEquals(6, at("e4"));
        assertEquals(0, at("e2"));
        assertEquals("黑方走棋", text(R.id.status));
        play("e7e5"); // black belongs to the AI: ignored
        assertEquals(-6, at("e7"));
        TestUi.idle(1000);
        assertEquals("白方走棋", text(R.id.status));
        // The AI's one reply puts exactly one black piece on ranks 3 to 6.
        assertEquals(1, blackOut());
    }

    @Test
    public void restartAndModeSwitchStartFreshGame() {
        open();
        play("e2e4");
        TestUi.click(a, "重新开始");
        TestUi.idle(1000); // the AI reply still pending must not land on the fresh board
        assertEquals(6, at("e2"));
        assertEquals(0, at("e4"));
        assertEquals(0, blackOut());
        assertEquals("白方走棋", text(R.id.status));
        // In AI mode the button reads 单机AI; pressing it switches to two players, where no reply
        // comes.
        TestUi.click(a, "单机AI");
        assertEquals("国际象棋 · 双人", text(R.id.title));
        play("e2e4");
        TestUi.idle(1000);
        assertEquals("黑方走棋", text(R.id.status));
        // Switching back to AI mode restarts: the e2 pawn is home again.
        TestUi.click(a, "双人对战");
        assertEquals("国际象棋 · AI", text(R.id.title));
        assertEquals(6, at("e2"));
        assertEquals("白方走棋", text(R.id.status));
    }

    @Test
    public void enPassantCastlingAndPromotion() {
        open();
        TestUi.click(a, "单机AI");
        // e5d6 takes en passant, removing the pawn that just went d7 to d5.
        play("e2e4 a7a6 e4e5 d7d5 e5d6");
        assertEquals(6, at("d6"));
        assertEquals(0, at("d5"));
        // Short castling puts the king on g1 and the h1 rook on f1.
        play("a6a5 g1f3 a5a4 f1d3 a4a3 e1g1");
        assertEquals(1, at("g1"));
        assertEquals(3, at("f1"));
        assertEquals(0, at("h1"));
        // c7d8 captures on d8 and promotes, leaving code 2.
        play("h7h6 d6c7 h6h5 c7d8");
        assertEquals(2, at("d8"));
        // Only a pawn takes en passant: a knight landing on the passed square leaves the pawn.
        TestUi.click(a, "重新开始");
        play("a2a3 g8f6 a3a4 f6g4 e2e4 g4e3");
        assertEquals(-5, at("e3"));
        assertEquals(6, at("e4"));
        // Castling needs the own rook in the corner: here a white knight has taken it.
        TestUi.click(a, "重新开始");
        play("g1f3 e7e6 f3h4 f8e7 h4g6 g8f6 g6h8 e8g8");
        assertEquals(-1, at("e8"));
        assertEquals(5, at("h8"));
    }

    @Test
    public void foolsMateEndsTheGame() {
        open();
        TestUi.click(a, "单机AI");
        play("f2f3 e7e5 g2g4 d8h4");
        assertEquals("黑方胜！", text(R.id.title));
        assertEquals("将死，黑方胜", text(R.id.status));
        // Once mate is reached, taps are ignored.
        play("e1f2");
        assertEquals(1, at("e1"));
    }

    private void open() {
        a = Robolectric.buildActivity(ChessActivity.class).setup().get();
        board = a.findViewById(R.id.board);
        assertTrue(board.getWidth() > 0);
    }

    /** Taps moves written like "e2e4 e7e5" at the square centres onDraw uses (8 cells, 0.75 each side). */
    private void play(String moves) {
        // A 950 px board gives 100 px cells.
        float cell = Math.min(board.getWidth(), board.getHeight()) / 9.5f;
        for (String m : moves.split(" ")) {
            for (int i = 0; i < 4; i += 2) {
                // Each square is tapped down then up, from-square first; e2 is file 4 and row 6,
                // so it is tapped at (5.25, 7.25) cells.
                TestUi.tap(board, (1.25f + m.charAt(i) - 'a') * cell, (1.25f + '8' - m.charAt(i + 1)) * cell);
            }
        }
    }

    private int at(String sq) {
        int[][] cells = ReflectionHelpers.getField(board, "board");
        // Rank 8 is row 0, so e2 maps to cells[6][4].
        return cells['8' - sq.charAt(1)][sq.charAt(0) - 'a'];
    }

    /** Black pieces on ranks 3-6, where every first black move lands. */
    private int blackOut() {
        int n = 0;
        // r = 2 gives rank 6 and r = 5 rank 3.
        for (int r = 2; r < 6; r++) for (char f = 'a'; f <= 'h'; f++) if (at("" + f + (8 - r)) < 0) n++;
        return n;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
