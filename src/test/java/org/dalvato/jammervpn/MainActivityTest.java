/*
 * Drives the TV screen under Robolectric. It launches the package's launcher activity, fills the
 * sign-in form and presses controls found by their text. It then checks the stored configuration,
 * the account server's device list and the service's tunnel state. The helpers wait through
 * Device.await, so each step goes on only once the text or label it needs is on screen. Background
 * work is flushed by idling the main looper, and the screen's periodic refresh is reached by
 * moving the looper clock forward.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import org.dalvato.jammervpn.host.AccountServer;
import org.dalvato.jammervpn.host.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = Device.TV)
public class MainActivityTest extends TvTest {
    /**
     * The package's launch intent is used, so whichever activity the manifest marks as launcher is
     * started.
     */
    private ActivityController<? extends Activity> launch() throws Exception {
        return device.launch(device.app.getPackageManager()
                .getLaunchIntentForPackage(device.app.getPackageName()));
    }

    /**
     * Returns the view once Device.find sees the text.
     */
    private static View shown(Activity activity, String text) {
        Device.await(() -> Device.find(activity, text) != null);
        return Device.find(activity, text);
    }

    /**
     * Waits until the view found for the label is a TextView whose own text equals the label, then
     * clicks it. The cast means the label must sit on a TextView or a subclass such as a Button.
     */
    private static void click(Activity activity, String label) {
        Device.await(() -> {
            View button = Device.find(activity, label);
            return button != null && label.equals(((TextView) button).getText().toString());
        });
        Device.find(activity, label).performClick();
    }

    /**
     * Depth-first search of the view tree for the first EditText whose hint equals the text. A
     * null hint compares as the string "null", and the search returns null when nothing matches.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the sign-in text before touching the form. A hint that is not found makes field
     * return null, and setText then throws.
     */
    private static void signIn(Activity activity, String user, String password) {
        shown(activity, "Sign in");
        View root = activity.getWindow().getDecorView();
        field(root, "User name").setText(user);
        field(root, "Password").setText(password);
        click(activity, "Sign in");
    }

    /** Lets the screen's in-flight background work finish. */
    private static void settle() {
        // Fifteen rounds of idling the main looper with a real 30 ms sleep between them, about 450
        // ms in all, so that results posted back from other threads can arrive and be handled.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's periodic refresh comes round. */
    private static void nextRefresh() {
        // Moves the looper clock three seconds ahead, which the tests rely on to reach the
        // screen's next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void confirmDialog() {
        // button1 is the positive button of a platform alert dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private AccountClient client() throws Exception {
        // Built the same way the service builds its client, so logins made here reach the server
        // the app pairs with.
        return ProtectionVpnService.newAccountClient();
    }

    private static String newKey() {
        // A fresh public key is made for each login, so each login appears as a new device.
        return new KeyPair().getPublicKey().toBase64();
    }


    /**
     * Signs in with the demo account and waits until the tunnel is armed.
     */
    private Activity signedIn() throws Exception {
        Activity activity = launch().get();
        signIn(activity, "demo", "jammer-demo");
        awaitState(TunnelController.State.ARMED_TUNNEL);
        return activity;
    }

    @Test
    public void signInPairsThisTvAndArmsTheTunnel() throws Exception {
        Activity activity = signedIn();

        // With both apps present, the defaults stored are the first app and the release variant of
        // the second.
        StoredConfig stored = store.load().orElseThrow();
        assertEquals(ProtectedAppDetector.TIVIMATE_PACKAGE, stored.getFirstProtectedPackage());
        assertEquals(ProtectedAppDetector.JAMMERVIO_RELEASE_PACKAGE, stored.getSecondProtectedPackage());
        Config config = Config.parse(new BufferedReader(new StringReader(stored.getConfigText())));
        // The paired device's key must be the public half of the key in the stored configuration,
        // and its label is the device model.
        AccountServer.Device paired = server.devices().get(0);
        assertEquals(config.getInterface().getKeyPair().getPublicKey().toBase64(), paired.publicKey);
        assertEquals(Build.MODEL, paired.label);
        assertEquals(server.devices().size(), 1);
        assertNotNull(stored.getDeviceToken());
        shown(activity, "Protected");
    }

    @Test
    public void detectionNamesMissingAppsAndLetsTheUserChooseJammervio() throws Exception {
        // With the first protected app removed, the screen names it and shows no sign-in form
        // until the check runs again.
        device.removeApp(ProtectedAppDetector.TIVIMATE_PACKAGE);
        Activity activity = launch().get();
        shown(activity, "Install TiviMate on this TV first, then check again.");
        assertNull(Device.find(activity, "Sign in"));

        device.installApp(ProtectedAppDetector.TIVIMATE_PACKAGE, "TiviMate");
        // With both the release and debug variants installed, the user must pick one before
        // sign-in appears. The pick shows through isSelected and is stored as the second protected
        // package.
        device.installApp(ProtectedAppDetector.JAMMERVIO_DEBUG_PACKAGE, "JammerVIO debug");
        click(activity, "Check again");
        shown(activity, "Two JammerVIO apps are installed.");
        assertNull(Device.find(activity, "Sign in"));
        click(activity, "JammerVIO debug (com.nuviodebug.com)");
        shown(activity, "Sign in with your JammerVPN account to protect TiviMate and JammerVIO debug");
        assertTrue(Device.find(activity, "JammerVIO debug (com.nuviodebug.com)").isSelected());
        assertFalse(Device.find(activity, "JammerVIO (com.nuvio.tv)").isSelected());

        signIn(activity, "demo", "jammer-demo");
        awaitState(TunnelController.State.ARMED_TUNNEL);
        assertEquals(ProtectedAppDetector.JAMMERVIO_DEBUG_PACKAGE,
                store.load().orElseThrow().getSecondProtectedPackage());
    }

    @Test
    public void signInErrorsAreShownAndNothingIsStored() throws Exception {
        Activity activity = launch().get();
        // An empty password is caught on the screen, so no device is paired.
        signIn(activity, "demo", "");
        shown(activity, "Enter your user name and password.");
        assertTrue(server.devices().isEmpty());

        // Waits out the previous attempt's background work before the installed apps change.
        settle();
        device.removeApp(ProtectedAppDetector.TIVIMATE_PACKAGE);
        signIn(activity, "demo", "jammer-demo");
        // Pairing is refused while the first protected app is missing, and nothing is written to
        // the store.
        shown(activity, "This TV could not be paired: ar.tvplayer.tv is not installed");
        assertFalse(store.exists());
        device.installApp(ProtectedAppDetector.TIVIMATE_PACKAGE, "TiviMate");

        signIn(activity, "demo", "wrong");
        shown(activity, "Wrong user name or password.");

        AccountClient client = client();
        // After this login from another key, the screen's own sign-in gets the device-limit
        // message.
        client.login("demo", "jammer-demo", "other TV", newKey());
        signIn(activity, "demo", "jammer-demo");
        shown(activity, "This account is already in use on 2 devices, its limit.");

        // Five wrong passwords lock the account, and the lock message then replaces the
        // device-limit one.
        for (int i = 0; i < 5; i++) {
            client.login("demo", "wrong", "tv", newKey());
        }
        signIn(activity, "demo", "jammer-demo");
        shown(activity, "This account is locked for now. Try again in 15 min.");

        // Keeps logging in until the outcome is RATE_LIMITED, whatever the earlier outcomes were.
        while (client.login("demo", "jammer-demo", "tv", newKey()).outcome != AccountClient.LoginOutcome.RATE_LIMITED) {
            // Up to the stand-in's request rate.
        }
        signIn(activity, "demo", "jammer-demo");
        shown(activity, "Too many sign-in attempts. Try again in 1 min.");

        // With the server closed, sign-in reports it unreachable, nothing is stored and the tunnel
        // stays disarmed.
        server.close();
        signIn(activity, "demo", "jammer-demo");
        shown(activity, "The JammerVPN server can't be reached.");
        assertFalse(store.exists());
        assertEquals(TunnelController.State.DISARMED, service().getState());
    }

    @Test
    public void statusShowsTheTrueStateAndRefreshes() throws Exception {
        Activity activity = signedIn();
        shown(activity, "Protected");
        shown(activity, "TiviMate and JammerVIO go through JammerVPN");

        // A pause made through the service only shows after the next periodic refresh moves the
        // screen to the paused status.
        service().pauseBlocked();
        nextRefresh();
        shown(activity, "Protected (paused)");
        shown(activity, "TiviMate and JammerVIO have no internet except our own server");
    }

    @Test
    public void turnOnArmsTheSavedConfigurationOrShowsWhyNot() throws Exception {
        Activity activity = signedIn();
        // The refresh brings back the Turn on button after the service was disarmed outside the
        // screen.
        service().disarm();
        nextRefresh();
        click(activity, "Turn on");
        awaitState(TunnelController.State.ARMED_TUNNEL);

        service().disarm();
        device.removeApp(ProtectedAppDetector.TIVIMATE_PACKAGE);
        nextRefresh();
        click(activity, "Turn on");
        // The error shown here starts the package name with a capital letter.
        shown(activity, "Ar.tvplayer.tv is not installed");
        assertEquals(TunnelController.State.DISARMED, service().getState());
    }

    @Test
    public void pauseBlocksTheAppsAndResumeRestoresTheTunnel() throws Exception {
        Activity activity = signedIn();
        click(activity, "Pause");
        // Pause must set both the user-pause flag and the blocked state, and resume must clear the
        // flag and bring the tunnel back.
        Device.await(() -> service().isUserPaused()
                && service().getState() == TunnelController.State.ARMED_BLOCKED);
        click(activity, "Resume");
        Device.await(() -> !service().isUserPaused()
                && service().getState() == TunnelController.State.ARMED_TUNNEL);
    }

    @Test
    public void reconnectRestartsTheEngine() throws Exception {
        Activity activity = signedIn();
        click(activity, "Reconnect");
        // Reconnect counts as exactly one engine restart and leaves the tunnel armed.
        Device.await(() -> service().getEngineRestartCount() == 1);
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().getState());
    }

    @Test
    public void turnOffDisarmsAfterConfirmation() throws Exception {
        Activity activity = signedIn();
        click(activity, "Turn off");
        // Turning off needs the dialog's confirmation and keeps the stored configuration.
        confirmDialog();
        awaitState(TunnelController.State.DISARMED);
        assertTrue(store.exists());
    }

    @Test
    public void signOutLeavesTheAccountEvenWhenTheServerIsDown() throws Exception {
        Activity activity = signedIn();
        // Sign out removes the device from the server and the store, and disarms the service.
        click(activity, "Sign out");
        confirmDialog();
        shown(activity, "Signed out.");
        shown(activity, "Sign in");
        assertTrue(server.devices().isEmpty());
        assertFalse(store.exists());
        assertEquals(TunnelController.State.DISARMED, service().getState());

        signIn(activity, "demo", "jammer-demo");
        awaitState(TunnelController.State.ARMED_TUNNEL);
        // With the server down, sign out still clears this TV and says the server could not be
        // reached.
        server.close();
        click(activity, "Sign out");
        confirmDialog();
        shown(activity, "Signed out on this TV. The JammerVPN server could not be reached");
        assertFalse(store.exists());
        assertEquals(TunnelController.State.DISARMED, service().getState());
    }

    @Test
    public void restartSetupAsksForARestartThenConfirmsOnce() throws Exception {
        Activity activity = signedIn();
        // Signing in leaves a pending restart record in the no-backup directory.
        RestartSetupStore restart = new RestartSetupStore(device.app.getNoBackupFilesDir());
        assertEquals(RestartSetupPolicy.Saved.PENDING, restart.load().saved);
        // After a disarm and a refresh, the screen asks for a restart.
        service().disarm();
        nextRefresh();
        shown(activity, "Restart this TV");

        // The boot broadcast queues a service start, which runs here and rearms the tunnel. The
        // refresh then shows Done, and pressing it clears the record so the completion card does
        // not come back.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        device.runStartedServices();
        awaitState(TunnelController.State.ARMED_TUNNEL);
        nextRefresh();
        click(activity, "Done");
        Device.await(() -> restart.load().saved == RestartSetupPolicy.Saved.NONE);
        settle();
        assertNull(Device.find(activity, "Setup complete"));
    }

    @Test
    public void openingTheAppTurnsProtectionOnUnlessTurnedOff() throws Exception {
        // The first launch signs in. The second arms again with no input because the open-time
        // setting is on, as the toggle's On label later shows.
        ActivityController<? extends Activity> first = launch();
        signIn(first.get(), "demo", "jammer-demo");
        awaitState(TunnelController.State.ARMED_TUNNEL);
        service().disarm();
        first.pause().stop().destroy();

        ActivityController<? extends Activity> second = launch();
        awaitState(TunnelController.State.ARMED_TUNNEL);
        service().disarm();
        second.pause().stop().destroy();

        // When consent is needed, the launch asks for it through the prepare intent and stays
        // disarmed. Clearing the prepare result before sending back RESULT_OK lets the rearm that
        // follows succeed.
        Intent consent = new Intent("com.android.vpndialogs.CONFIRM");
        ShadowVpnService.setPrepareResult(consent);
        Activity third = launch().get();
        Device.await(() -> shadowOf(third).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(third).getNextStartedActivityForResult().intent;
        assertEquals(TunnelController.State.DISARMED, service().getState());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(third).receiveResult(asked, Activity.RESULT_OK, null);
        awaitState(TunnelController.State.ARMED_TUNNEL);

        // With the toggle switched off, the next launch leaves the service disarmed.
        click(third, "Turn on when the app opens: On");
        shown(third, "Turn on when the app opens: Off");
        service().disarm();
        launch();
        settle();
        assertEquals(TunnelController.State.DISARMED, service().getState());
    }

    @Test
    public void aRevokedTvIsToldSoAndCanSignInAgain() throws Exception {
        signedIn();
        String firstToken = store.load().orElseThrow().getDeviceToken();
        // A revoke on the server is seen when the app reopens. The tunnel stays blocked rather
        // than disarmed until the user signs in again, and that sign-in issues a new device token.
        server.command("revoke demo");

        Activity reopened = launch().get();
        shown(reopened, "Signed out by the administrator");
        assertEquals(TunnelController.State.ARMED_BLOCKED, service().getState());
        signIn(reopened, "demo", "jammer-demo");
        awaitState(TunnelController.State.ARMED_TUNNEL);
        assertFalse(service().isDeviceRevoked());
        assertFalse(firstToken.equals(store.load().orElseThrow().getDeviceToken()));
    }
}
