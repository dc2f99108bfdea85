/*
 * Plays continuously generated white, brown or pink noise through a streaming AudioTrack at 44.1
 * kHz, mono, 16-bit. The UI thread owns the type selector, volume slider and play/stop buttons.
 * startNoise creates the track and a player thread that fills 2048-sample blocks according to the
 * shared type field and writes them until the volatile playing flag goes false. stopNoise clears
 * the flag and waits briefly for the thread, which stops and releases its track itself. Changing
 * the type while playing stops and restarts playback, and onDestroy stops playback when the screen
 * goes away.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

/**
 * 噪音生成器。
 *
 * 三种噪音：
 *  - 白噪音 (Random uniform)
 *  - 棕噪音 (Brown noise, integrated white)
 *  - 粉噪音 (white 经一阶低通平滑)
 *
 * 通过独立线程 + AudioTrack 流式输出，无需资源文件。可调音量。
 */
public class NoiseActivity extends Activity {

    private int type = 0;             // 0 white, 1 brown, 2 pink
    /**
     * Linear gain from 0 to 1, applied to the track with setVolume rather than to the samples.
     */
    private float vol = 0.5f;
    /**
     * Written on the UI thread and polled by the player thread; volatile so the loop sees the
     * stop.
     */
    private volatile boolean playing = false;
    /**
     * The most recently created track; the player thread works on its own captured copy.
     */
    private AudioTrack track;
    private Thread player;
    private Button segWhite, segBrown, segPink;
    private TextView volLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "噪音生成器"));

        int p = (int) ToolUi.dp(this, 16);
        root.setPadding(0, 0, 0, p);

        // ---- 噪音类型 ----
        LinearLayout typeCard = ToolUi.card(this);
        typeCard.setPadding(p, p, p, p);
        typeCard.addView(ToolUi.label(this, "噪音类型", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(ToolUi.round(this, "#EDEDF0", 10));
        segWhite = ToolUi.iosButton(this, "白噪音", "#1C1C1E");
        segBrown = ToolUi.iosButton(this, "棕噪音", "#6E6E73");
        segPink = ToolUi.iosButton(this, "粉噪音", "#6E6E73");
        segWhite.setBackground(ToolUi.round(this, "#FFFFFF", 9));
        segBrown.setBackground(null);
        segPink.setBackground(null);
        seg.addView(segWhite, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        seg.addView(segBrown, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        seg.addView(segPink, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        segWhite.setOnClickListener(v -> setType(0));
        segBrown.setOnClickListener(v -> setType(1));
        segPink.setOnClickListener(v -> setType(2));
        typeCard.addView(seg);
        root.addView(typeCard);

        // ---- 音量 ----
        LinearLayout volCard = ToolUi.card(this);
        volCard.setPadding(p, p, p, p);
        volCard.addView(ToolUi.label(this, "音量", 13, Color.parseColor("#1C1C1E"), true));
        SeekBar volBar = new SeekBar(this);
        volBar.setMax(100);
        volBar.setProgress(50);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress 75 becomes a gain of 0.75.
                vol = progress / 100f;
                volLabel.setText("音量 " + progress + "%");
                // Applies the change to a playing track at once; with no track yet, the value is
                // used by the next startNoise.
                if (track != null) try { track.setVolume(vol); } catch (Exception ignored) {}
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        volCard.addView(volBar);
        volCard.addView(volLabel = ToolUi.label(this, "音量 50%", 13, Color.parseColor("#8A8A8E"), false));
        root.addView(volCard);

        // ---- 操作 ----
        LinearLayout act = ToolUi.card(this);
        act.setPadding(p, p, p, p);
        Button play = ToolUi.iosPrimary(this, "播放");
        play.setOnClickListener(v -> startNoise());
        Button stop = ToolUi.iosDanger(this, "停止");
        stop.setOnClickListener(v -> stopNoise());
        act.addView(play);
        act.addView(stop);
        root.addView(act);

        // ---- 说明 ----
        LinearLayout help = ToolUi.card(this);
        help.setPadding(p, p, p, p);
        help.addView(ToolUi.label(this, "使用说明", 13, Color.parseColor("#1C1C1E"), true));
        help.addView(ToolUi.label(this,
            "1. 选择噪音颜色：白噪音助睡、棕噪音低沉、粉噪音柔和。\n"
            + "2. 拖动音量滑块调节输出强度。\n"
            + "3. 点「播放」开始发声，「停止」结束。\n"
            + "4. 适合学习、助睡或做测试音频。",
            12, Color.parseColor("#8A8A8E"), false));
        root.addView(help);

        setContentView(root);
    }

    private void setType(int t) {
        // Selecting the current type again is a no-op, so it does not interrupt playback.
        if (type == t) return;
        // Captured before stopNoise clears playing; otherwise the restart decision would always be
        // false.
        boolean willRestart = playing;
        stopNoise();
        type = t;
        segWhite.setTextColor(Color.parseColor(t == 0 ? "#1C1C1E" : "#6E6E73"));
        segBrown.setTextColor(Color.parseColor(t == 1 ? "#1C1C1E" : "#6E6E73"));
        segPink.setTextColor(Color.parseColor(t == 2 ? "#1C1C1E" : "#6E6E73"));
        segWhite.setBackground(ToolUi.round(this, t == 0 ? "#FFFFFF" : "#00000000", 9));
        segBrown.setBackground(ToolUi.round(this, t == 1 ? "#FFFFFF" : "#00000000", 9));
        segPink.setBackground(ToolUi.round(this, t == 2 ? "#FFFFFF" : "#00000000", 9));
        // The new player thread reads the updated type from its first block.
        if (willRestart) startNoise();
    }

    private void startNoise() {
        if (playing) return;
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            AudioFormat fmt = new AudioFormat.Builder()
                .setSampleRate(44100)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
            int bufSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the format is unsupported, so no
            // track is created.
            if (bufSize <= 0) {
                ToolUi.toast(this, "音频设备初始化失败");
                return;
            }
            // Twice the minimum buffer, but at least 8820 bytes, which is 4410 16-bit mono samples
            // or 0.1 s at 44100 Hz.
            track = new AudioTrack(aa, fmt, Math.max(bufSize * 2, 8820),
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            track.setVolume(vol);
            track.play();
            // Set before the thread starts so its while loop runs from the first check.
            playing = true;
            player = new Thread(() -> {
                // Local copy keeps this thread writing to and releasing its own track even after a
                // restart replaces the field.
                AudioTrack t = track;
                Random r = new Random();
                // 2048 samples per block is about 46 ms of audio at 44100 Hz.
                int n = 2048;
                short[] buf = new short[n];
                // Filter state for brown (b0) and pink (b1), local to each thread, so every start
                // begins from silence.
                float b0 = 0, b1 = 0;
                while (playing) {
                    for (int i = 0; i < n; i++) {
                        float s;
                        if (type == 0) {
                            // Uniform sample in [-1, 1).
                            s = r.nextFloat() * 2 - 1;
                        } else if (type == 1) {
                            // Brown: integrated white
                            float w = r.nextFloat() * 2 - 1;
                            // A leaky random walk: steps of at most 0.02, each divided by 1.02, so
                            // it settles around 0 and stays within ±1 instead of drifting to the
                            // clamp. The gain of 3.5 brings it to full level with rare clipping.
                            b0 = (b0 + w * 0.02f) / 1.02f;
                            if (b0 > 1) b0 = 1;
                            if (b0 < -1) b0 = -1;
                            s = b0 * 3.5f;
                        } else {
                            // Pink: one-pole low-pass of white
                            float w = r.nextFloat() * 2 - 1;
                            // Each output keeps 60% of the previous value: b1 = 0.5 and w = 1 give
                            // 0.7, scaled to 1.75 and clamped to 1 below.
                            b1 = 0.6f * b1 + 0.4f * w;
                            s = b1 * 2.5f;
                        }
                        // Clamped for every type so the gains of 3.5 and 2.5 cannot overflow the
                        // 16-bit range.
                        if (s > 1) s = 1;
                        if (s < -1) s = -1;
                        // Scales [-1, 1] to the signed 16-bit PCM range.
                        buf[i] = (short) (s * 32767);
                    }
                    try {
                        // Rechecks playing so a block generated after stopNoise is not written; a
                        // write failure ends the loop.
                        if (playing) t.write(buf, 0, n);
                    } catch (Exception e) { break; }
                }
                // The track is stopped and released on this thread, after the loop has exited.
                try { t.stop(); } catch (Exception ignored) {}
                try { t.release(); } catch (Exception ignored) {}
            });
            player.start();
            ToolUi.toast(this, "播放中（耳机更佳）");
        } catch (Exception e) {
            ToolUi.toast(this, "播放失败：" + e.getMessage());
        }
    }

    private void stopNoise() {
        playing = false;
        if (player != null) {
            // Waits at most 300 ms; if the thread is still finishing its last write, it still
            // releases its own track afterwards.
            try { player.join(300); } catch (Exception ignored) {}
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the player thread so audio does not continue after the screen is destroyed.
        stopNoise();
        super.onDestroy();
    }
}
