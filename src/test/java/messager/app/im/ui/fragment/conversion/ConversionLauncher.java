/*
 * Test helpers that start the API server for a data file, sign in an account, open a conversation
 * screen under Robolectric, pump the main looper and print the screen as text. launch drives one
 * run from the system properties data, account, chat and type, plus an optional text to send.
 */
package messager.app.im.ui.fragment.conversion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.sun.net.httpserver.HttpServer;

import common.app.AppApplication;
import common.app.lg4e.entity.Account;

import java.io.File;
import java.util.function.BooleanSupplier;

import messager.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the app (see README) and prints the screen; the tests use its helpers. */
@RunWith(RobolectricTestRunner.class)
public class ConversionLauncher {
    /**
     * Shared with the tests, which stop it after each run.
     */
    static HttpServer server;

    static void start(File data, String innerAccount) throws Exception {
        AppApplication app = AppApplication.getInstance();
        // Listens on the port of api_url, so fetch reaches this server.
        server = ApiServer.start(Uri.parse(app.getString(R.string.api_url)).getPort(), data);
        Account account = new Account();
        account.innerAccount = innerAccount;
        // Set before any screen opens, since sends and the QR lookup read the account.
        app.setAccount(account);
    }

    static ActivityController<ConversionActivity> open(String id, int type) {
        Intent intent = new Intent(AppApplication.getInstance(), ConversionActivity.class).putExtra("id", id).putExtra("type", type);
        // setup drives the activity through create, start and resume, so the fragment's view and
        // its first requests exist on return.
        return Robolectric.buildActivity(ConversionActivity.class, intent).setup();
    }

    /**
     * Polls every 20 ms until done holds or millis pass, returning false on timeout; idling the
     * main looper on each pass lets results posted through fetch's Handler run.
     */
    static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }

    static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder("title: " + activity.getTitle() + "\n");
        ViewGroup rows = activity.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++)
            screen.append("row: ").append(rows.getChildAt(i).<TextView>findViewById(R.id.name).getText()).append(": ")
                    .append(rows.getChildAt(i).<TextView>findViewById(R.id.body).getText()).append("\n");
        screen.append("input enabled: ").append(activity.findViewById(R.id.input).isEnabled());
        // Produces text such as "title: Ali\nrow: Ali: yo\ninput enabled: true", followed by
        // "closed: " and the latest toast when the activity is finishing.
        return screen + (activity.isFinishing() ? "\nclosed: " + ShadowToast.getTextOfLatestToast() : "");
    }

    @Test
    public void launch() throws Exception {
        start(new File(System.getProperty("data")), System.getProperty("account"));
        Activity activity = open(System.getProperty("chat"), Integer.getInteger("type", 0)).get();
        TextView input = activity.findViewById(R.id.input);
        // A condition that never holds just pumps the looper for a second so that lookups can
        // finish.
        until(() -> false, 1000);
        // The text is only sent while typing is allowed and the screen is still open.
        if (System.getProperty("text") != null && input.isEnabled() && !activity.isFinishing()) {
            input.setText(System.getProperty("text"));
            activity.findViewById(R.id.send).performClick();
            until(() -> false, 1000);
        }
        System.out.println(screen(activity));
        server.stop(0);
    }
}
