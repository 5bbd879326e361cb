/*
 * Robolectric test that launches MainActivity while a local HTTP server listens on port 9084. It
 * checks that this URL is displayed, saved in ConstantManager and that the loading dialog is gone.
 * It also provides serve and idleUntil, which PingTaskManagerTest imports. Work posted to the main
 * looper runs only when the test idles it, so idleUntil alternates idling with short sleeps that
 * give background threads time to progress.
 */
package com.tencent.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.game.util.ConstantManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A stand-in site on localhost that answers 200 to any path. */
    public static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // Every request gets status 200 and the body "{}". The header gets the exact byte
            // count, so the response carries a fixed Content-Length.
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper until done holds or millis pass. */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Does not fail on timeout; the assertions after the call decide the outcome. The final
        // idle runs any callbacks posted after the condition became true.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchPicksTheDomainPortThatAnswers() throws Exception {
        HttpServer site = serve(9084);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Shown in onCreate; the probe may already have dismissed it.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertNotNull(loading);
            TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

            // Waits for both the text and the dismissal, since the text can appear before the
            // dialog is closed or the other way round.
            idleUntil(() -> text.length() > 0 && !loading.isShowing(), 20000);

            // The expected value is scheme, host and port with no path or trailing slash.
            assertEquals("http://localhost:9084", text.getText().toString());
            assertEquals("http://localhost:9084", ConstantManager.getInstance().getBaseUrl(activity));
            assertFalse(loading.isShowing());
        } finally {
            site.stop(0);
        }
    }
}
