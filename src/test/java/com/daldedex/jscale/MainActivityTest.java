/*
 * Checks end to end, through a local UpgradeServer on a temporary release folder, that starting
 * the app shows the upgrade dialog only for a release newer than its own version.
 */
package com.daldedex.jscale;

import android.app.Dialog;

import com.daldedex.jscale.config.AppIds;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upgrade.AppHost;
import upgrade.UpgradeServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    /**
     * Puts one one-byte release named fileName under root/appGuid/productGuid, launches the app
     * against a server on that folder and returns the dialog it shows, or null.
     */
    private Dialog startWithRelease(String fileName) throws Exception {
        File product = releases.newFolder(AppIds.getAppGuid(), AppIds.getProductGuid());
        Files.write(new File(product, fileName).toPath(), new byte[] {1});
        UpgradeServer server = new UpgradeServer(releases.getRoot());
        try {
            return AppHost.launch(server);
        } finally {
            // Stopping in finally frees the server even when launching throws.
            server.stop();
        }
    }

    @Test
    public void aNewerReleaseOpensTheUpgradeDialog() throws Exception {
        assertTrue(startWithRelease("2.apk").isShowing());
    }

    @Test
    public void aReleaseAtTheAppsOwnVersionOpensNone() throws Exception {
        assertNull(startWithRelease("1.apk"));
    }
}
