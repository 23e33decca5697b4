/*
 * Robolectric tests of the main screen and the ADB hand-over: reading and saving the three scales,
 * restoring defaults, switching to ShellActivity when the permission is missing, and the failure,
 * reuse and teardown of the shell session. The permission is either granted directly on the shadow
 * application or obtained through Launch.run, where AdbDaemon grants it.
 */
package com.dramerix.anmscl;

import static android.provider.Settings.Global.*;
import static com.dramerix.anmscl.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adbd.AdbDaemon;
import android.Manifest;
import android.app.*;
import android.content.ContentResolver;
import android.provider.Settings;
import app.settings.adb.AdbSession;
import com.dramerix.anmscl.service.ShellService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final ContentResolver resolver = app().getContentResolver();

    private ActivityController<MainActivity> mainScreen() {
        // Granting before setup keeps the activity from handing over to ShellActivity.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * getFloat throws SettingNotFoundException for an unset key, hence the throws clause.
     */
    private float scale(String key) throws Exception {
        return Settings.Global.getFloat(resolver, key);
    }

    @Test
    public void showsScalesAndReadsThemOnResume() {
        // Clearing the key checks that an unset scale is shown as 0.0.
        Settings.Global.putString(resolver, TRANSITION_ANIMATION_SCALE, null);
        Settings.Global.putFloat(resolver, WINDOW_ANIMATION_SCALE, 2.0f);
        ActivityController<MainActivity> controller = mainScreen();
        assertEquals(0.0f, controller.get().transitionSpinner.getSelectedItem());
        assertEquals(2.0f, controller.get().windowSpinner.getSelectedItem());
        Settings.Global.putFloat(resolver, ANIMATOR_DURATION_SCALE, 0.3f);
        // Pause then resume shows the spinners reload settings on resume, not only on create.
        controller.pause().resume();
        assertEquals(0.3f, controller.get().animatorSpinner.getSelectedItem());
    }

    @Test
    public void savesPickedValues() throws Exception {
        MainActivity main = mainScreen().get();
        // The expectations below pin the list order: position 1 is 0.5, 6 is 10.0 and 2 is 0.2.
        main.transitionSpinner.setSelection(1);
        main.windowSpinner.setSelection(6);
        main.animatorSpinner.setSelection(2);
        main.findViewById(R.id.saveVals).performClick();
        assertEquals(0.5f, scale(TRANSITION_ANIMATION_SCALE), 0);
        assertEquals(10.0f, scale(WINDOW_ANIMATION_SCALE), 0);
        assertEquals(0.2f, scale(ANIMATOR_DURATION_SCALE), 0);
    }

    @Test
    public void restoresDefaults() throws Exception {
        // Presetting 5.0 makes the reset to the 1.0 default observable.
        Settings.Global.putFloat(resolver, WINDOW_ANIMATION_SCALE, 5.0f);
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.resetVals).performClick();
        assertEquals(1.0f, scale(WINDOW_ANIMATION_SCALE), 0);
        assertEquals(1.0f, main.windowSpinner.getSelectedItem());
    }

    @Test
    public void handsOverWithoutPermission() throws Exception {
        // Without the permission, the activity makes a key pair, starts ShellActivity and
        // finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.adbKeyPair);
        assertTrue(nextStarted().getComponent().getClassName().endsWith("ShellActivity"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantsThroughAdbAndShowsScales() throws Exception {
        assertFalse(Launch.run().isFinishing());
    }

    @Test
    public void offersAdbSettingsWhenRefused() throws Exception {
        // No daemon listens on 5555, so the connection fails and the shell screen shows the
        // refusal alert once its progress dialog is gone.
        bindShellService();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShellActivity shell = startShell().get();
        idleUntil(() -> shell.progressDialog == null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shell.getString(R.string.connection_failed), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted().getAction());
        assertTrue(shell.isFinishing());
    }

    @Test
    public void keepsOneSessionAndReturnsWhenItBreaks() throws Exception {
        ShellService service = bindShellService();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The device answers false to every command, so the grant never succeeds, exit never runs,
        // and the shell stays open.
        AdbDaemon daemon = new AdbDaemon(5555, command -> false);
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShellActivity> first = startShell();
        idleUntil(() -> first.get().shellReady);
        assertNotNull(shadowOf(notifications).getNotification(-35809172));
        AdbSession session = service.connections.get("127.0.0.1:5555");
        // onClosed for an unrelated session must leave the live one in place, so a new shell
        // screen gets the same session.
        service.onClosed(new AdbSession(service.manager));
        assertSame(session, Robolectric.setupActivity(ShellActivity.class).shellConnection);
        // Dropping the socket sets connectionLost, so the session fails and the app returns to
        // MainActivity.
        daemon.close();
        assertTrue(nextStarted().getComponent().getClassName().endsWith("MainActivity"));
        // Destroying the last shell screen must remove the notification and stop the service.
        first.pause().stop().destroy();
        assertNull(shadowOf(notifications).getNotification(-35809172));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
