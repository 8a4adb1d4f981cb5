/*
 * Tests the version check on its own, with the listener collecting results into a list and a local
 * UpgradeServer acting as HTTP proxy. The product folder holds 2.apk, 10.apk and 9.apk, so the
 * newest release must be chosen by number and not by name order.
 */
package com.daldedex.jscale.upgrade;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upgrade.UpgradeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionTaskTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    private UpgradeServer server;
    private final List<VersionInfo> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        File product = releases.newFolder("customer", "product");
        for (String name : new String[] {"2.apk", "10.apk", "9.apk"}) {
            Files.write(new File(product, name).toPath(), name.getBytes());
        }
        server = new UpgradeServer(releases.getRoot());
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void check(String productId) {
        UpgradeRequest request = new UpgradeRequest();
        request.setCustomerId("customer");
        request.setProductId(productId);
        // Running the task on the calling thread and then idling the main looper delivers any
        // result before check returns, so each test can assert at once.
        new VersionTask(results::add, request).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsTheListenerTheNewestVersion() {
        check("product");
        assertEquals(1, results.size());
        // 10 beats 9 and 2 only when versions compare as numbers; as text, 9 would win.
        assertEquals(10, results.get(0).getVersion());
        assertFalse(results.get(0).getId().isEmpty());
    }

    @Test
    public void makesNoCallForAnUnknownProduct() {
        // No folder exists for this product, so the server answers 404 and the listener must not
        // be called.
        check("unknown");
        assertTrue(results.isEmpty());
    }

    @Test
    public void makesNoCallWhenTheAnswerIsNotJson() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        plain.start();
        // Sends the proxied call to a server that answers every path with the four bytes oops.
        System.setProperty("http.proxyPort", String.valueOf(plain.getAddress().getPort()));
        check("product");
        plain.stop(0);
        assertTrue(results.isEmpty());
    }
}
