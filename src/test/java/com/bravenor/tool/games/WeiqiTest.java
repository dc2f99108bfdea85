/*
 * Exercises the 9x9 Go activity under Robolectric by tapping crossings of its board view and
 * reading the view's private int[][] field board by reflection, with 1 for black and 2 for white.
 * The tests cover the delayed AI reply, a pass refused on the AI's turn, capture, a refused
 * suicide move, and the score after two passes.
 */
package com.bravenor.tool.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.TestUi;
import com.bravenor.tool.games.weiqi.WeiqiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WeiqiTest {
    private WeiqiActivity a;
    private View board;

    @Before
    public void open() {
        a = Robolectric.buildActivity(WeiqiActivity.class).setup().get();
        board = a.findViewById(R.id.board);
        assertTrue(board.getWidth() > 0);
    }

    @Test
    public void placesAiRepliesAndRestartClears() {
        put(4, 4);
        assertEquals(1, cells()[4][4]);
        assertEquals("白方落子", text(R.id.status));
        TestUi.idle(1000);
        assertEquals("黑方落子", text(R.id.status));
        assertEquals(1, count(2));
        put(2, 2);
        TestUi.click(a, "重新开始");
        TestUi.idle(1000); // the AI reply still pending must not land on the fresh board
        assertEquals(0, count(1) + count(2));
        assertEquals("黑方落子", text(R.id.status));
    }

    @Test
    public void passInAiModeGivesTheAiItsMove() {
        put(4, 4);
        TestUi.click(a, "停一手"); // white is the AI's: refused
        TestUi.idle(1000);
        assertEquals(1, count(1));
        assertEquals(1, count(2));
        // Black's own pass hands the turn to white, so the AI places its second stone during the
        // idle time.
        TestUi.click(a, "停一手");
        assertEquals("白方落子", text(R.id.status));
        TestUi.idle(1000);
        assertEquals(2, count(2));
        assertEquals("黑方落子", text(R.id.status));
    }

    @Test
    public void captureSuicideAndTwoPassesScore() {
        TestUi.click(a, "单机AI");
        assertEquals("围棋 9路 · 双人", text(R.id.title));
        put(0, 1);
        put(0, 0);
        put(1, 0); // takes the white corner stone's last liberty
        assertEquals(0, cells()[0][0]);
        assertEquals("白方落子", text(R.id.status));
        put(0, 0); // no liberty and captures nothing: refused
        assertEquals(0, cells()[0][0]);
        assertEquals("白方落子", text(R.id.status));
        // Two passes in a row end the game: white passes first, then black.
        TestUi.click(a, "停一手");
        assertEquals("黑方落子", text(R.id.status));
        TestUi.click(a, "停一手");
        assertEquals("黑胜", text(R.id.title));
        // Black counts its 2 stones plus the 79 empty points that only black borders after the
        // capture: 2 + 79 = 81, the whole 9x9 board.
        assertEquals("黑 81（子2+空79） vs 白 0（子0+空0）", text(R.id.status));
    }

    /** Taps the crossing (r, c) where onDraw puts it. */
    private void put(int r, int c) {
        // Nine lines span 8 cells, centred in the view; on a 900-pixel square the cell is 90 and
        // the margin 90, so (4, 4) is tapped at 450, 450.
        float cell = Math.min(board.getWidth(), board.getHeight()) / 10f;
        float x = (board.getWidth() - cell * 8) / 2 + c * cell, y = (board.getHeight() - cell * 8) / 2 + r * cell;
        TestUi.tap(board, x, y);
    }

    private int[][] cells() { return ReflectionHelpers.getField(board, "board"); }

    private int count(int color) {
        int n = 0;
        for (int[] row : cells()) for (int v : row) if (v == color) n++;
        return n;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
