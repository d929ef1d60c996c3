/*
 * Drives the service's unattended paths under Robolectric. Pairing goes straight through the
 * account client and is stored as sign-in would store it. Boot and update broadcasts, sticky and
 * always-on starts, lost consent, app removal, the watchdog, revocation checks, the guard and the
 * support dump are then each driven in turn. Each path is checked through the tunnel state, the
 * notification text and the engine restart count. Reflection reaches the service's private
 * controller and worker, and each broadcast is followed by running the service starts it queued.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.wireguard.android.backend.WgNative;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import org.dalvato.jammervpn.host.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** The jobs that start without the user: from the manifest, the system or the service itself. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends TvTest {
    /** Pairs this TV with the account server and stores the configuration, as sign-in does. */
    private StoredConfig pair() throws Exception {
        // A fresh key pair is made per pairing. Only its public half goes to the server, and the
        // private half is written into the config text.
        KeyPair keyPair = new KeyPair();
        AccountClient.LoginResult result = ProtectionVpnService.newAccountClient()
                .login("demo", "jammer-demo", "tv", keyPair.getPublicKey().toBase64());
        // The server's config is validated strictly before the config text is built from it.
        ApprovedPairConfig validated = PairedConfigValidator.validateStrict(result.config);
        StoredConfig stored = new StoredConfig(
                PairedConfigBuilder.buildConfigText(validated, keyPair.getPrivateKey()),
                ProtectedAppDetector.TIVIMATE_PACKAGE, ProtectedAppDetector.JAMMERVIO_RELEASE_PACKAGE,
                result.deviceToken, validated.getBypassRoutes());
        store.save(stored);
        return stored;
    }

    private StoredConfig pairAndArm() throws Exception {
        StoredConfig stored = pair();
        // Arms straight from the store and expects the tunnel to come up.
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().autoArmSaved("test"));
        return stored;
    }

    private TunnelController controller() throws Exception {
        // Reflection reaches the service's private controller, so renaming that field breaks these
        // tests.
        Field controller = ProtectionVpnService.class.getDeclaredField("controller");
        controller.setAccessible(true);
        return (TunnelController) controller.get(device.protection.get());
    }

    /** Waits until the service's worker has run what was queued on it so far. */
    private void drainWorker() throws Exception {
        Field worker = ProtectionVpnService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        // Submits an empty task and waits for it to finish, as a marker placed behind the work
        // already queued.
        Future<?> done = ((ExecutorService) worker.get(device.protection.get())).submit(() -> { });
        Device.await(done::isDone);
    }

    private Notification notification() {
        // 1001 is the id under which the tests look for the service's notification.
        return shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    private String notice() {
        Notification notification = notification();
        // Null when no notification is posted, otherwise its main text.
        return notification == null ? null
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void awaitNotice(String text) {
        Device.await(() -> text.equals(notice()));
    }


    /** Delivers a broadcast and runs the service start that it asks for; returns the start's reason. */
    private String broadcast(String action) {
        // Idling the looper delivers the broadcast. The receiver must have queued exactly one
        // auto-arm start, which runs here, and its reason extra is returned.
        device.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = device.runStartedServices();
        assertEquals(1, started.size());
        assertEquals(ProtectionVpnService.ACTION_AUTO_ARM, started.get(0).getAction());
        return started.get(0).getStringExtra(ProtectionVpnService.EXTRA_AUTO_ARM_REASON);
    }

    @Test
    public void bootArmsTheSavedTunnelOrSaysWhichAppIsMissing() throws Exception {
        pair();
        // The pending restart record should become satisfied once the boot arms the tunnel.
        RestartSetupStore restart = new RestartSetupStore(device.app.getNoBackupFilesDir());
        restart.savePending(System.currentTimeMillis());

        assertEquals("boot", broadcast(Intent.ACTION_BOOT_COMPLETED));
        awaitState(TunnelController.State.ARMED_TUNNEL);
        awaitNotice("Protected: tunnel up");
        assertEquals(RestartSetupPolicy.Saved.SATISFIED, restart.load().saved);

        service().disarm();
        device.removeApp(ProtectedAppDetector.TIVIMATE_PACKAGE);
        // The alternate boot action also arms with reason boot. With the first app gone, the
        // notice names it and the tunnel stays disarmed.
        assertEquals("boot", broadcast(BootReceiver.ACTION_QUICKBOOT_POWERON));
        awaitNotice("NOT protected: ar.tvplayer.tv is not installed");
        assertEquals(TunnelController.State.DISARMED, service().getState());
    }

    @Test
    public void selfUpdateArmsAndOtherActionsAreIgnored() throws Exception {
        pair();
        // The general package-replaced action, sent straight to the receiver, queues no service
        // start. Only the app's own replaced action arms.
        new SelfUpdateReceiver().onReceive(device.app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(device.app).peekNextStartedService());

        assertEquals("self_update", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        awaitState(TunnelController.State.ARMED_TUNNEL);
    }

    @Test
    public void stickyAndAlwaysOnRestartsRearmTheSavedTunnel() throws Exception {
        pair();
        // A null intent, as after a sticky restart, rearms the saved tunnel, and so does the VPN
        // service interface action.
        device.protection.get().onStartCommand(null, 0, 1);
        awaitState(TunnelController.State.ARMED_TUNNEL);

        service().disarm();
        device.protection.get().onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        awaitState(TunnelController.State.ARMED_TUNNEL);
    }

    @Test
    public void missingConsentKeepsANoticeAndRevokeDisarms() throws Exception {
        pair();
        // With a prepare intent pending, the service cannot arm. It posts an ongoing notice on its
        // own channel, and once the worker has run, the tunnel is disarmed.
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.CONFIRM"));
        device.protection.get().onStartCommand(null, 0, 1);
        awaitNotice("NOT protected: open JammerVPN to grant VPN permission");
        assertEquals("jammervpn_consent_lost", notification().getChannelId());
        assertTrue(notification().flags != 0 && (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        drainWorker();
        assertEquals(TunnelController.State.DISARMED, service().getState());

        ShadowVpnService.setPrepareResult(null);
        // Clearing the prepare result lets arming succeed. onRevoke then disarms and records that
        // VPN permission was revoked.
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().autoArmSaved("consent_back"));
        device.protection.get().onRevoke();
        assertEquals(TunnelController.State.DISARMED, service().getState());
        assertTrue(service().isVpnPermissionRevoked());
    }

    @Test
    public void removedProtectedAppIsNoticedAndItsReinstallCovered() throws Exception {
        pairAndArm();
        // Removing an app while armed posts a notice. Reinstalling it restarts the engine once,
        // and the tunnel returns.
        device.removeApp(ProtectedAppDetector.TIVIMATE_PACKAGE);
        awaitNotice("Protected app ar.tvplayer.tv was removed; reinstalling it is covered automatically");

        device.installApp(ProtectedAppDetector.TIVIMATE_PACKAGE, "TiviMate");
        awaitNotice("Protected: tunnel up");
        assertEquals(1, service().getEngineRestartCount());
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().getState());
    }

    @Test
    public void selfTestReestablishPutsTheDeclaredAppInTheTunnelOnce() throws Exception {
        StoredConfig stored = pairAndArm();
        // An extra app is installed for the self-test. The list names it twice, once padded with
        // spaces, along with a protected app already in scope.
        device.installApp("org.example.probe", "Probe");
        Config scoped = ConfigValidator.parseScoped(stored.getConfigText(),
                stored.getFirstProtectedPackage(), stored.getSecondProtectedPackage());

        // The allowed order ends with three entries, the scoped apps first and the probe last. The
        // padded duplicate is trimmed and merged, and the protected app is not repeated.
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().reestablishSelfTest(scoped,
                Arrays.asList("org.example.probe", ProtectedAppDetector.TIVIMATE_PACKAGE,
                        " org.example.probe ")));
        // allowedAppOrder is private, so it is read through reflection.
        Field order = TunnelController.class.getDeclaredField("allowedAppOrder");
        order.setAccessible(true);
        List<?> apps = (List<?>) order.get(controller());
        assertEquals(3, apps.size());
        assertTrue(apps.containsAll(scoped.getInterface().getIncludedApplications()));
        assertEquals("org.example.probe", apps.get(2));
    }

    @Test
    public void watchdogStartsABlockedEngineAndRestartsAStaleOne() throws Exception {
        pairAndArm();
        // Stopping the engine leaves the tunnel blocked, and the watchdog starts it again as the
        // first counted restart.
        controller().stopEngine();
        assertEquals(TunnelController.State.ARMED_BLOCKED, service().getState());

        Device.await(() -> service().getEngineRestartCount() == 1);
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().getState());

        // The engine's last handshake passes the stale limit: the watchdog restarts it.
        Device.await(Duration.ofMinutes(4), () -> service().getEngineRestartCount() == 2);
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().getState());
    }

    @Test
    public void revokedDeviceStaysBlockedAndChecksAreSpacedOut() throws Exception {
        pairAndArm();
        // The first check runs and finds the device in good standing. A revoke right after goes
        // unseen because the next check is not yet due.
        service().checkDeviceRevocationIfDue();
        assertFalse(service().isDeviceRevoked());

        server.command("revoke demo");
        service().checkDeviceRevocationIfDue();
        assertFalse(service().isDeviceRevoked());
        assertEquals(TunnelController.State.ARMED_TUNNEL, service().getState());

        // The last check lies a check interval back.
        try (FileOutputStream file = new FileOutputStream(
                new File(device.app.getNoBackupFilesDir(), "jammervpn-device-check.txt"))) {
            // The file holds the last check time as decimal ASCII milliseconds, so now minus the
            // interval makes a check due at once.
            file.write(Long.toString(System.currentTimeMillis()
                    - RevocationPolicy.MIN_CHECK_INTERVAL_MS).getBytes(StandardCharsets.US_ASCII));
        }
        // A due check sees the revocation. The tunnel is blocked rather than disarmed, and the
        // notice says apps stay blocked.
        service().checkDeviceRevocationIfDue();
        assertTrue(service().isDeviceRevoked());
        assertEquals(TunnelController.State.ARMED_BLOCKED, service().getState());
        assertEquals("Signed out by the administrator: apps stay blocked", notice());
    }

    @Test
    public void guardRestartsTheServiceUntilAnAuthorizedDisarm() throws Exception {
        pairAndArm();
        // Waits until a bound connection whose class is nested in GuardService appears, which
        // shows the guard is bound.
        Device.await(() -> shadowOf(device.app).getBoundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getEnclosingClass() == GuardService.class));

        device.dropProtectionLink();
        List<Intent> restarts = new ArrayList<>();
        // addAll returns true only once at least one start has been collected, which ends the
        // wait. After the disarm, the guard stops itself.
        Device.await(() -> restarts.addAll(device.runStartedServices()));
        assertEquals(GuardService.RESTART_REASON,
                restarts.get(0).getStringExtra(ProtectionVpnService.EXTRA_AUTO_ARM_REASON));

        service().disarm();
        Device.await(() -> shadowOf(device.guard.get()).isStoppedBySelf());
    }

    @Test
    public void supportDumpShowsCountsAndNoSecrets() throws Exception {
        StoredConfig stored = pairAndArm();
        StringWriter out = new StringWriter();
        // The dump must report state, counts and flags. It must not contain the device token, the
        // peer endpoint text, the key label or the private key value.
        device.protection.get().dump(null, new PrintWriter(out), new String[0]);
        String dump = out.toString();

        assertTrue(dump.contains("state: ARMED_TUNNEL"));
        assertTrue(dump.contains("bypass_routes: 1 active"));
        assertTrue(dump.contains("userPaused: false deviceRevoked: false vpnPermissionRevoked: false"));
        assertTrue(dump.contains("engine: running (handle "));
        assertTrue(dump.contains("restarts: 0"));
        assertTrue(dump.contains("rx_bytes: 0 (0 B)"));
        assertTrue(dump.contains("peers: 1"));
        for (String secret : new String[]{stored.getDeviceToken(), "127.0.0.1:51820",
                "PrivateKey", stored.getConfigText().split("PrivateKey = ")[1].split("\n")[0]}) {
            assertFalse(secret, dump.contains(secret));
        }
    }

    @Test
    public void engineDiagnosticsRunThroughTheEngine() {
        // Calls the native engine's AEAD self-test and benchmark directly. With a selector of 7,
        // the benchmark output contains "unknown".
        assertTrue(WgNative.wgSelfTestAead().startsWith("OK"));
        assertTrue(WgNative.wgBenchAead(1, 1420).contains("MiB/s"));
        assertTrue(WgNative.wgBenchAeadImpl(1, 1420, 7).contains("unknown"));
    }
}
