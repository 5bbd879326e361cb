/*
 * Exercises PingTaskManager, through the singleton and through a fresh instance, using local
 * sockets on ports 9081 to 9088. HttpServer sites answer every request. Plain ServerSockets accept
 * connections but never reply, so requests to them hang instead of failing at once. The tests
 * cover trimming of the domain and the order in which ports are scanned, and the fallback to the
 * cached URL. They also cover the network-check dialog when nothing answers and no URL is cached,
 * the rejection of an empty domain, and the choice of a live chat URL.
 */
package com.tencent.game.util;

import static com.tencent.game.main.MainActivityTest.idleUntil;
import static com.tencent.game.main.MainActivityTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;
import com.tencent.game.App;
import com.tencent.game.entity.AppAdminBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PingTaskManagerTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets a fresh activity and
     * an empty accepted list.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<AppAdminBean> accepted = new ArrayList<>();

    private static AppAdminBean bean(String domain) {
        AppAdminBean bean = new AppAdminBean();
        bean.domain = domain;
        return bean;
    }

    /** Ports that take connections and never answer. */
    private static List<ServerSocket> silent(int... ports) throws IOException {
        List<ServerSocket> sockets = new ArrayList<>();
        for (int port : ports) {
            sockets.add(new ServerSocket(port));
        }
        return sockets;
    }

    private static void close(List<ServerSocket> sockets) throws IOException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    @Test
    public void domainIsTrimmedAndScanStartsAtItsPortAndWrapsPastSilentPorts() throws Exception {
        HttpServer site = serve(9082);
        // The test name and ports imply the scan order 9087, 9088, then a wrap to 9081, then 9082.
        // The result drops the surrounding spaces, the trailing slash and any path.
        List<ServerSocket> before = silent(9087, 9088, 9081);
        try {
            PingTaskManager.getInstance().newPingTask(bean(" http://localhost:9087/ "), activity, accepted::add);
            idleUntil(() -> !accepted.isEmpty(), 9000);
            assertEquals(1, accepted.size());
            assertEquals("http://localhost:9082", App.getBaseUrl());
        } finally {
            close(before);
            site.stop(0);
        }
    }

    @Test
    public void noAnswerFallsBackToTheCachedUrl() throws Exception {
        // With all eight ports silent nothing answers, so the result must come from the cache
        // written on the next line. That is why the wait allowance is a long 25 seconds.
        List<ServerSocket> ports = silent(9081, 9082, 9083, 9084, 9085, 9086, 9087, 9088);
        try {
            ConstantManager.getInstance().setBaseUrl(activity, "http://cached:9090");
            PingTaskManager.getInstance().newPingTask(bean("http://localhost:9081"), activity, accepted::add);
            Dialog loading = ShadowDialog.getLatestDialog();
            idleUntil(() -> !accepted.isEmpty(), 25000);
            assertEquals(1, accepted.size());
            assertEquals("http://cached:9090", App.getBaseUrl());
            // The loading dialog must be closed even though the result came from the cache and not
            // from a live probe.
            assertFalse(loading.isShowing());
        } finally {
            close(ports);
        }
    }

    @Test
    public void noAnswerAndNoCacheOpensTheNetworkCheck() throws Exception {
        // The manager keeps its dialog while it shows, so this test takes a manager of its own.
        PingTaskManager manager = new PingTaskManager();
        // Robolectric gives each test fresh preferences, so no URL is cached here. This domain
        // also produces no working line within the 5-second wait.
        manager.newPingTask(bean("ftp://localhost"), activity, accepted::add);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waits until a newer dialog, the network check, replaces the loading dialog as the latest
        // one shown.
        idleUntil(() -> ShadowDialog.getLatestDialog() != loading, 5000);

        assertTrue(accepted.isEmpty());
        assertFalse(loading.isShowing());
        AlertDialog netCheck = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(netCheck.isShowing());
        netCheck.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent is started on the activity that was passed to newPingTask.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once closed, a later failure asks again with a dialog of its own.
        AppCompatActivity next = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager.newPingTask(bean("ftp://localhost"), next, accepted::add);
        Dialog nextLoading = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != nextLoading, 5000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(netCheck, ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyDomainThrowsBeforeAnyDialog() {
        // The exception is thrown synchronously with this exact message. Because no dialog appears
        // afterwards, validation must run before LoadDialogFactory.build.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> PingTaskManager.getInstance().newPingTask(bean(""), activity, accepted::add));
        assertEquals("domain is null when ping.", e.getMessage());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fastestChatUrlPassesOverADeadLine() throws Exception {
        HttpServer site = serve(9085);
        try {
            List<String> chosen = new ArrayList<>();
            // Nothing listens on 9086, so that line fails and only 9085 should be reported.
            PingTaskManager.getInstance().getFastestChatUrl(
                    Arrays.asList("http://localhost:9086", "http://localhost:9085"), chosen::add);
            idleUntil(() -> !chosen.isEmpty(), 9000);
            // The extra sleep and idle give a second report time to arrive. If it did, it would
            // show up as another entry in chosen.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("http://localhost:9085"), chosen);
        } finally {
            site.stop(0);
        }
    }
}
