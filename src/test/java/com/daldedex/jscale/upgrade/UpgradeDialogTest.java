/*
 * Drives the upgrade dialog that the app shows for a 20000-byte release named 2.apk. One test
 * covers a full download followed by the hand-off to the package installer. Another covers a
 * download whose response has no length, and a third covers a plain cancel.
 */
package com.daldedex.jscale.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.daldedex.jscale.R;
import com.daldedex.jscale.config.AppIds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import upgrade.AppHost;
import upgrade.UpgradeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    private final byte[] release = new byte[20000];
    private UpgradeServer server;
    private Dialog dialog;

    @Before
    public void showDialog() throws Exception {
        // The fixed seed 1 gives the same release bytes on every run.
        new Random(1).nextBytes(release);
        File product = releases.newFolder(AppIds.getAppGuid(), AppIds.getProductGuid());
        Files.write(new File(product, "2.apk").toPath(), release);
        server = new UpgradeServer(releases.getRoot());
        dialog = AppHost.launch(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Clicks OK, then polls up to 200 times at 50 ms (about 10 seconds) until the cancel button
     * reads install_now; returns whether it got there in time.
     */
    private boolean download() throws InterruptedException {
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        String installNow = dialog.getContext().getString(R.string.install_now);
        dialog.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 200 && !installNow.contentEquals(cancel.getText()); i++) {
            Thread.sleep(50);
            // Idling runs the UI updates the download posted to the main looper; without it the
            // button text could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return installNow.contentEquals(cancel.getText());
    }

    @Test
    public void downloadsTheReleaseThenHandsItToTheInstaller() throws Exception {
        assertTrue(download());
        ProgressBar progress = dialog.findViewById(R.id.dialog_download_progress);
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_ok).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Max and progress both at 20000 show that every byte of the release was counted.
        assertEquals(release.length, progress.getMax());
        assertEquals(release.length, progress.getProgress());

        // Once downloaded, the cancel button acts as install: clicking it must start a
        // package-archive viewer in a new task on a saved file with exactly the served bytes, and
        // close the dialog.
        dialog.findViewById(R.id.btn_cancel).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertArrayEquals(release, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offersTheInstallWhenNoLengthIsSent() throws Exception {
        // Answers any path with length 0, which the JDK HttpServer sends as a chunked body with no
        // Content-Length header.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(release);
            exchange.close();
        });
        chunked.start();
        System.setProperty("http.proxyPort", String.valueOf(chunked.getAddress().getPort()));
        assertTrue(download());
        chunked.stop(0);
    }

    @Test
    public void cancelDismissesWithNoInstall() {
        // Without a download, cancel must close the dialog and start no activity.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
