/*
 * The app's host here, standing in for a device: serves the release folder named by -Dreleases through
 * UpgradeServer, launches the start Activity under Robolectric, lets the main looper run and prints what
 * the screen shows. Run by: mvn test-compile exec:exec@start
 */
package upgrade;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.daldedex.jscale.MainActivity;
import com.daldedex.jscale.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app against the given upgrade server; returns the dialog it shows, or null. */
    public static Dialog launch(UpgradeServer server) {
        server.useAsProxy();
        // the check runs as the Activity starts, so one idle of the main looper hands on its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void start() throws Exception {
        UpgradeServer server = new UpgradeServer(new File(System.getProperty("releases")));
        Dialog dialog = launch(server);
        server.stop();
        if (dialog == null) {
            System.out.println("No newer version was found.");
            return;
        }
        System.out.println("Dialog: " + text(dialog, R.id.dialog_title));
        System.out.println("Buttons: [" + text(dialog, R.id.btn_ok) + "] [" + text(dialog, R.id.btn_cancel) + "]");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
