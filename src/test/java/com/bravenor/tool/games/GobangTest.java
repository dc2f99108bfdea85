/*
 * Drives the five-in-a-row activity under Robolectric by tapping its board view and reading the
 * view's private int[][] field board by reflection, where 1 is a black stone and 2 a white one.
 * The tests check that the AI's reply lands only after idle time, that taps out of turn or after a
 * win are dropped, and that restarting or switching mode empties the board.
 */
package com.bravenor.tool.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.TestUi;
import com.bravenor.tool.games.gobang.GobangActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GobangTest {
    private GobangActivity a;
    private View board;

    @Before
    public void open() {
        a = Robolectric.buildActivity(GobangActivity.class).setup().get();
        board = a.findViewById(R.id.board);
        // Layout must already have run, or every computed tap would fall on the view's corner.
        assertTrue(board.getWidth() > 0);
    }

    @Test
    public void placesAndAiReplies() {
        put(7, 7);
        assertEquals(1, cells()[7][7]);
        assertEquals("白方落子", text(R.id.status));
        put(7, 8); // the AI's turn: ignored
        assertEquals(0, cells()[7][8]);
        TestUi.idle(1000);
        assertEquals("黑方落子", text(R.id.status));
        assertEquals(1, count(2));
        put(3, 3);
        TestUi.click(a, "重新开始");
        TestUi.idle(1000);
        assertEquals(0, count(1) + count(2));
        assertEquals("黑方落子", text(R.id.status));
    }

    @Test
    public void fiveInARowWinsAndModeSwitchStartsAfresh() {
        TestUi.click(a, "单机AI");
        assertEquals("五子棋 · 双人", text(R.id.title));
        int[] cols = {3, 4, 6, 7};
        // Black on row 7 and white on row 8 alternate, leaving black on columns 3, 4, 6 and 7 with
        // black to move.
        for (int c : cols) { put(7, c); put(8, c); }
        assertEquals("黑方落子", text(R.id.status));
        put(7, 5); // fills the gap: five across
        assertEquals("黑方胜！", text(R.id.status));
        assertEquals("⚫ 黑胜", text(R.id.title));
        put(0, 0);
        assertEquals(0, cells()[0][0]);
        TestUi.click(a, "双人对战");
        assertEquals("五子棋 · AI", text(R.id.title));
        assertEquals("黑方落子", text(R.id.status));
        assertEquals(0, count(1) + count(2));
    }

    /** Taps the crossing (r, c) where onDraw puts it. */
    private void put(int r, int c) {
        float cell = Math.min(board.getWidth(), board.getHeight()) / 16f;
        // Fifteen lines span 14 cells, centred in the view; on an 800-pixel square the cell is 50
        // and the margin 50, so (7, 7) is tapped at 400, 400.
        float x = (board.getWidth() - cell * 14) / 2 + c * cell, y = (board.getHeight() - cell * 14) / 2 + r * cell;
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
