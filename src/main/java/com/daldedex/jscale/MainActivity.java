/*
 * Starts an upgrade check as the activity is created and, when the check reports back through
 * onVersionResult, shows the upgrade dialog only if the offered version is above the installed
 * versionCode.
 */
package com.daldedex.jscale;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.daldedex.jscale.config.AppIds;
import com.daldedex.jscale.upgrade.UpgradeDialog;
import com.daldedex.jscale.upgrade.UpgradeRequest;
import com.daldedex.jscale.upgrade.VersionInfo;
import com.daldedex.jscale.upgrade.VersionTask;

public class MainActivity extends Activity implements VersionTask.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UpgradeRequest request = new UpgradeRequest();
        request.setProductId(AppIds.getProductGuid());
        // The customer id is the app's GUID, so releases are looked up under the pair (app GUID,
        // product GUID).
        request.setCustomerId(AppIds.getAppGuid());
        new VersionTask(this, request).execute();
    }

    @Override
    public void onVersionResult(VersionInfo result) {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Strictly greater: a release at the installed version, such as 1.apk against
            // versionCode 1, opens no dialog.
            if (result.getVersion() > versionCode) {
                new UpgradeDialog(this, result).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the trace is printed and no dialog is
            // shown.
            e.printStackTrace();
        }
    }
}
