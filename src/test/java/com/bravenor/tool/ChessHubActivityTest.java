package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.bravenor.tool.games.chess.ChessActivity;
import com.bravenor.tool.games.gobang.GobangActivity;
import com.bravenor.tool.games.weiqi.WeiqiActivity;
import com.bravenor.tool.games.xiangqi.XiangqiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessHubActivityTest {

    @Test
    public void eachCardStartsItsGame() {
        ChessHubActivity a = Robolectric.buildActivity(ChessHubActivity.class).setup().get();
        String[] names = {"中国象棋", "国际象棋", "五子棋", "围棋"};
        Class<?>[] games = {XiangqiActivity.class, ChessActivity.class, GobangActivity.class, WeiqiActivity.class};
        for (int i = 0; i < names.length; i++) {
            ((View) TestUi.text(a, names[i]).getParent()).performClick(); // the card holds the name
            assertEquals(games[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
