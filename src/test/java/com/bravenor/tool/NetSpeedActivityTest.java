/*
 * Runs a speed test against a local HTTP server. The server's ping and download addresses are
 * written into the screen's preferences before the screen starts. The test then stops the server
 * and checks that a failed run still lets a new run begin.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetSpeedActivityTest {

    @Test
    public void pingAndDownloadFromSetServer_thenFailureClearsRunning() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base
        // address.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends a 200 response with no body.
        s.createContext("/ping", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        s.createContext("/down", x -> {
            x.sendResponseHeaders(200, 5_000_000);
            x.getResponseBody().write(new byte[5_000_000]);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        // commit writes synchronously, so the activity set up next already reads these addresses.
        RuntimeEnvironment.getApplication().getSharedPreferences("net_prefs", Context.MODE_PRIVATE).edit()
                .putString("ping_url", base + "/ping").putString("down_url", base + "/down").commit();
        NetSpeedActivity a = Robolectric.setupActivity(NetSpeedActivity.class);

        TextView out = start(a);
        TestUi.waitFor(() -> out.getText().toString().startsWith("延迟"));
        String r = out.getText().toString();
        // 5,000,000 bytes / 1024 = 4882.8 KB, which is why the size figure is matched exactly
        // while latency and speed may vary.
        assertTrue(r, r.matches("延迟：\\d+ ms（百度）\n下载：4882\\.8 KB / \\d+\\.\\d\\d Mbps\n下载总量：约 5MB，实测 4882\\.8"));

        s.stop(0);
        start(a);
        TestUi.waitFor(() -> out.getText().toString().startsWith("测速失败："));
        // A second start after a failure must show 测速中… again, which proves the failed run cleared
        // its running state.
        start(a);
        TestUi.waitFor(() -> out.getText().toString().startsWith("测速失败："));
    }

    /** Presses 开始测速 and checks a new run began (the screen says 测速中… before the worker reports). */
    private static TextView start(NetSpeedActivity a) {
        TestUi.text(a, "开始测速").performClick();
        // startingWith finds the status line by its prefix. The exact assert then rules out a
        // leftover result from the previous run.
        TextView out = TestUi.startingWith(a, "测速中");
        assertEquals("测速中…", out.getText().toString());
        return out;
    }
}
