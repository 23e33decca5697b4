/*
 * Drives a fresh install through Robolectric: MainActivity without the permission hands over to
 * ShellActivity, whose ADB session reaches AdbDaemon, and the daemon's callback grants
 * WRITE_SECURE_SETTINGS when the grant command arrives. The app then returns to MainActivity with
 * the scales shown. AppTest reuses the static helpers to bind ShellService, start the next
 * activity and wait on the main looper.
 */
package com.dramerix.anmscl;

import static org.robolectric.Shadows.shadowOf;

import adbd.AdbDaemon;
import android.Manifest;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import app.settings.FileUtils;
import com.dramerix.anmscl.service.ShellService;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as freshly installed, with the ADB daemon stand-in; plays the system's part and
 * prints each screen on the way. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() throws Exception {
        run();
    }

    public static MainActivity run() throws Exception {
        // The daemon splits lines on && and trims each part, so it receives pm grant without the
        // suffix, then exit.
        String grant = FileUtils.grantCommand.replace(" && exit", "");
        // try-with-resources closes the daemon and its client sockets when the run ends.
        try (AdbDaemon daemon = new AdbDaemon(5555, command -> {
            System.out.println("Daemon received: " + command);
            if (command.equals(grant)) {
                shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            }
            // Returning true lets the && chain reach exit, which closes the shell.
            return command.equals(grant);
        })) {
            // Bound before any activity so ShellActivity's bindService finds this instance.
            bindShellService();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
            print("Main screen, handing over", main.setup().get().getWindow());
            main.pause().stop().destroy();
            ActivityController<ShellActivity> shell = startShell();
            print("Progress dialog", ShadowDialog.getLatestDialog().getWindow());
            // Waits until ShellActivity, after the grant, starts MainActivity again.
            Intent back = nextStarted();
            shell.pause().stop().destroy();
            // The returned intent is used so the new main screen receives whatever the shell
            // screen sent.
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, back).setup().get();
            print("Main screen", screen.getWindow());
            return screen;
        }
    }

    public static ActivityController<ShellActivity> startShell() throws InterruptedException {
        // Consumes the next started intent, which must be the one for ShellActivity.
        return Robolectric.buildActivity(ShellActivity.class, nextStarted()).setup();
    }

    public static ShellService bindShellService() {
        ShellService service = Robolectric.setupService(ShellService.class);
        // Makes bindService for this component return the service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ShellService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Sleeping lets background threads such as the ADB session progress, and idling runs work
        // posted to the main thread. A timeout returns without error, so the caller's later
        // asserts fail instead.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array receives the result because a lambda cannot assign a local.
        // getNextStartedActivity removes the intent from the queue, and null comes back on
        // timeout.
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        System.out.println("Started: " + next[0]);
        return next[0];
    }

    private static void print(String name, Window window) {
        System.out.println(name + ": " + text(window.getDecorView()));
    }

    private static String text(View view) {
        // Walks depth-first and brackets each TextView's text; for example, a layout holding
        // buttons Save and Reset yields "[Save] [Reset] ".
        String text = view instanceof TextView ? "[" + ((TextView) view).getText() + "] " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
