package com.bravenor.tool.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravenor.tool.R;
import com.bravenor.tool.games.chess.ChessActivity;
import com.bravenor.tool.games.chess.ChessView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChessTest {

    @Test
    public void opensFromLayoutWithBoardSetOut() {
        ChessActivity a = Robolectric.setupActivity(ChessActivity.class);
        ChessView board = a.findViewById(R.id.board);
        assertTrue(board.getWidth() > 0);
        int[][] cells = ReflectionHelpers.getField(board, "board");
        assertEquals(-3, cells[0][0]);
        assertEquals(-1, cells[0][4]);
        assertEquals(6, cells[6][3]);
        assertEquals(1, cells[7][4]);
        assertEquals("白方走棋", ((TextView) a.findViewById(R.id.status)).getText().toString());
        assertEquals("单机AI", ((TextView) a.findViewById(R.id.btn_mode)).getText().toString());
    }
}
