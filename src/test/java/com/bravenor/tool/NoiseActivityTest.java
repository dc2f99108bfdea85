/*
 * Plays generated noise through the screen and inspects its private AudioTrack and player thread
 * by reflection. It checks the sample rate, the volume, restarts on a type change and release on
 * stop. A controller is kept for each test so the After method can run the activity through to
 * destruction.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.AudioTrack;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** AudioTrack.write returns at once under Robolectric, so the player thread spins until stopped. */
@RunWith(RobolectricTestRunner.class)
public class NoiseActivityTest {
    private final ActivityController<NoiseActivity> c = Robolectric.buildActivity(NoiseActivity.class).setup();
    private final NoiseActivity a = c.get();

    @After
    public void leave() {
        c.pause().stop().destroy(); // onDestroy stops a player still running
    }

    private AudioTrack track() { return ReflectionHelpers.getField(a, "track"); }

    private Thread player() { return ReflectionHelpers.getField(a, "player"); }

    /**
     * Reads the left-channel volume the track was last set to, through the private field
     * mLeftVolume.
     */
    private static float volume(AudioTrack t) { return ReflectionHelpers.getField(t, "mLeftVolume"); }

    /** Waits for a player thread to end and checks it released its track. */
    private static void ended(Thread p, AudioTrack t) throws InterruptedException {
        // The 5 s join timeout keeps a stuck thread from hanging the test, and isAlive then turns
        // that case into a failure. An uninitialized state shows the thread released its track on
        // the way out.
        p.join(5000);
        assertFalse(p.isAlive());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, t.getState());
    }

    @Test
    public void playsAtVolumeAndStops() throws Exception {
        SeekBar bar = null;
        for (View v : TestUi.all(TestUi.root(a))) if (v instanceof SeekBar) bar = (SeekBar) v;
        bar.setProgress(30);
        TestUi.click(a, "播放");
        assertEquals("播放中（耳机更佳）", ShadowToast.getTextOfLatestToast());
        AudioTrack t = track();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.getPlayState());
        assertEquals(44100, t.getSampleRate());
        // Progress 30 on the bar maps to a track volume of 30 / 100 = 0.3.
        assertEquals(0.3f, volume(t), 1e-6);
        // Moving the bar while playing updates both the label and the running track's volume,
        // without starting a new track.
        bar.setProgress(80);
        assertEquals("音量 80%", TestUi.startingWith(a, "音量 ").getText().toString());
        assertEquals(0.8f, volume(t), 1e-6);
        Thread p = player();
        TestUi.click(a, "停止");
        ended(p, t);
    }

    @Test
    public void typeSwitchRestartsOnlyWhilePlaying() throws Exception {
        TestUi.click(a, "播放");
        AudioTrack first = track();
        Thread p = player();
        // A second press while already playing keeps the same track.
        TestUi.click(a, "播放");
        assertSame(first, track());
        // Switching type while playing ends the old thread and starts a new track.
        TestUi.click(a, "粉噪音");
        ended(p, first);
        assertNotSame(first, track());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        p = player();
        TestUi.click(a, "停止");
        ended(p, track());
        // After a stop, switching type only changes the setting and starts no player.
        TestUi.click(a, "棕噪音");
        assertNull(player());

        // The shadow then throws on play. The screen shows that exception's message in its toast
        // and leaves no player behind.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        TestUi.click(a, "播放");
        assertEquals("播放失败：illegalStateOnPlayEnabled == true", ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }
}
