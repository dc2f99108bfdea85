/*
 * Plays Chinese chess under Robolectric by tapping source and target crossings on the board view
 * and reading its private int[][] field board by reflection, where positive values are red pieces
 * and negative values black. The tests cover the opening layout, the AI's reply, horse and cannon
 * rules, winning by taking the general, and reset on restart or mode switch.
 */
package com.bravenor.tool.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.TestUi;
import com.bravenor.tool.games.xiangqi.XiangqiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XiangqiTest {
    private XiangqiActivity a;
    private View board;

    @Before
    public void open() {
        a = Robolectric.buildActivity(XiangqiActivity.class).setup().get();
        board = a.findViewById(R.id.board);
        assertTrue(board.getWidth() > 0);
    }

    @Test
    public void opensSetOutAndAiAnswersRedMove() {
        int red = 0, black = 0;
        // Only the sign is checked here, so pieces of any type are counted for their side.
        for (int[] row : cells()) for (int v : row) if (v > 0) red++; else if (v < 0) black++;
        assertEquals(16, red);
        assertEquals(16, black);
        assertEquals(1, cells()[9][4]);
        assertEquals(-1, cells()[0][4]);
        assertEquals("红方走棋", text(R.id.status));
        move(7, 1, 7, 4); // 炮二平五
        assertEquals(6, cells()[7][4]);
        assertEquals("黑方走棋", text(R.id.status));
        move(3, 0, 4, 0); // black belongs to the AI: ignored
        assertEquals(-7, cells()[3][0]);
        TestUi.idle(1000);
        assertEquals("红方走棋", text(R.id.status));
    }

    @Test
    public void blockedHorseCannonCapturesAndKingTaken() {
        TestUi.click(a, "单机AI");
        move(9, 1, 8, 3); // 马 blocked by its own 相
        assertEquals(4, cells()[9][1]);
        // Column 1 is empty between rows 3 and 6, so the cannon has no screen; the capture is
        // refused and red is still to move.
        move(7, 1, 2, 1); // 炮 takes only over a screen
        assertEquals(-6, cells()[2][1]);
        assertEquals("红方走棋", text(R.id.status));
        move(7, 7, 7, 4);
        move(3, 4, 4, 4);
        move(7, 4, 4, 4); // over the 兵 it takes the 卒
        assertEquals(6, cells()[4][4]);
        assertEquals(0, cells()[7][4]);
        move(0, 3, 1, 4);
        // Rows 3 and 2 of column 4 are now empty, so the 士 just moved to (1, 4) is the only
        // screen.
        move(4, 4, 0, 4); // over the 士 it takes the 将
        assertEquals("红方胜！", text(R.id.title));
        assertEquals("将死，红方胜", text(R.id.status));
    }

    @Test
    public void restartAndModeSwitchStartFreshGame() {
        move(7, 1, 7, 4);
        TestUi.click(a, "重新开始");
        TestUi.idle(1000); // the AI reply still pending must not land on the fresh board
        assertEquals(6, cells()[7][1]);
        assertEquals(0, cells()[7][4]);
        assertEquals("红方走棋", text(R.id.status));
        TestUi.click(a, "单机AI");
        assertEquals("中国象棋 · 双人", text(R.id.title));
        move(7, 1, 7, 4);
        TestUi.idle(1000);
        // In two-player mode nothing answers during the idle time, so black is still to move.
        assertEquals("黑方走棋", text(R.id.status));
        TestUi.click(a, "双人对战");
        // Switching back to AI mode also resets the pieces, as the cannon is home at (7, 1) again.
        assertEquals("中国象棋 · AI", text(R.id.title));
        assertEquals(6, cells()[7][1]);
        assertEquals("红方走棋", text(R.id.status));
    }

    /** Taps two crossings where onDraw puts them, then lets the move animation end. */
    private void move(int... rc) {
        // Nine files span 8 cells and ten ranks span 9. On a 900 by 1100 view the cell is 90, ox
        // is 90 and oy is 145.
        float cell = Math.min(board.getWidth() / 10f, board.getHeight() / 11f);
        float ox = (board.getWidth() - cell * 8) / 2, oy = (board.getHeight() - cell * 9) / 2;
        for (int i = 0; i < 4; i += 2) TestUi.tap(board, ox + rc[i + 1] * cell, oy + rc[i] * cell);
        TestUi.idle(300);
    }

    private int[][] cells() { return ReflectionHelpers.getField(board, "board"); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
