package org.dalvato.jammervpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.net.IpPrefix;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The persistent protected-state owner. It promotes to a foreground service before arming
 * and reports the true state on the notification. Arming happens through the bound
 * {@link LocalBinder} or through the automatic re-arm of the saved configuration.
 */
public final class ProtectionVpnService extends VpnService {
    public static final String ACTION_AUTO_ARM =
            "org.dalvato.jammervpn.action.AUTO_ARM";
    public static final String EXTRA_AUTO_ARM_REASON =
            "org.dalvato.jammervpn.extra.REASON";

    private static final String CHANNEL_ID = "jammervpn_protection";
    private static final String CONSENT_LOST_CHANNEL_ID = "jammervpn_consent_lost";
    /**
     * Shared by the foreground notice and the plain stop notice, so each replaces the other.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final long WATCHDOG_PERIOD_MS = 10_000L;
    private static final String INTERFACE_NAME = "jammervpn";
    private static final String CONSENT_LOST_REASON =
            "open JammerVPN to grant VPN permission";
    private static final String CONSENT_LOST_NOTICE = "NOT protected: " + CONSENT_LOST_REASON;
    private static final String DEVICE_CHECK_FILE_NAME = "jammervpn-device-check.txt";

    private final HealthPolicy healthPolicy = new HealthPolicy();
    private final Object autoArmLock = new Object();
    /** Guards {@link #foreground} and serialized transitions of {@link #lastNotificationText}. */
    private final Object notificationLock = new Object();
    /** Rate tracking over the sampled tunnel counters. */
    private final TunnelStats.RateTracker statsRates = new TunnelStats.RateTracker();
    /** Last displayed/dumped tunnel counters; null until the first sample. */
    private volatile TunnelStats.Snapshot lastStats;
    private volatile long lastStatsAtMs;
    private boolean foreground;
    private volatile boolean userPaused;
    private volatile String packageRemovedNotice;
    private String lastNotificationText;
    private volatile Config currentConfig;
    /**
     * Read by VpnTunFactory during establish. Null after a disarm or revoke.
     */
    private volatile List<String> currentBypassRoutes;
    private volatile String notProtectedReason;
    private volatile boolean consentLostNoticeActive;
    /** Set when the server reports the stored device revoked; cleared by a re-arm. */
    private volatile boolean deviceRevoked;
    /** Whether a background revocation check is currently running. */
    private volatile boolean deviceCheckInFlight;
    /** Serializes the last-check read and write. */
    private final Object deviceCheckGate = new Object();
    /** Guards the guard-service binding state. */
    private final Object guardLock = new Object();
    /**
     * Set once by onRevoke and never reset in this class.
     */
    private volatile boolean vpnPermissionRevoked;
    private TunnelController controller;
    private WgEngine engine;
    private ConfigStore configStore;
    private AccountClient accountClient;
    private ExecutorService worker;
    private ScheduledExecutorService watchdog;
    private BroadcastReceiver packageEventReceiver;
    private GuardService.GuardApi guardApi;
    private boolean guardWantsArmed;
    /**
     * True from a successful bindService until unbindGuardLocked, including while the guard
     * process is disconnected.
     */
    private boolean guardBinding;
    private final ServiceConnection guardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Callbacks arrive on the main thread while setGuardArmed runs elsewhere. Both use
            // guardLock, and the armed state recorded in guardWantsArmed is applied here when a
            // bind completes after the request.
            synchronized (guardLock) {
                guardApi = new GuardService.GuardApi(binder);
                if (guardWantsArmed) {
                    guardApi.setArmed(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // guardBinding stays true. With BIND_AUTO_CREATE the binding survives the guard
            // process dying, and onServiceConnected runs again on reconnect and re-applies
            // guardWantsArmed.
            synchronized (guardLock) {
                guardApi = null;
            }
        }
    };

    /** A client for the account server that BuildConfig names, with its pinned key. */
    static AccountClient newAccountClient() throws Exception {
        return new AccountClient(
                new AccountHttpClient(
                        BuildConfig.ACCOUNT_BASE_URL,
                        BuildConfig.ACCOUNT_HOST,
                        BuildConfig.ACCOUNT_SPKI_PIN_B64),
                new OrgAccountJsonCodec());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new NativeWgEngine(this);
        controller = new TunnelController(
                new VpnTunFactory(this),
                new ResolvingUserspaceConfigSource(),
                engine,
                this::protectEngineSocket,
                INTERFACE_NAME);
        // The no-backup directory keeps the encrypted config and the check timestamp out of device
        // backups.
        configStore = new ConfigStore(getNoBackupFilesDir(), new AndroidKeystoreConfigCipher());
        try {
            accountClient = newAccountClient();
        } catch (Exception ex) {
            // Without a client the background revocation check is simply skipped; tunnel
            // enforcement never depends on it.
            accountClient = null;
        }
        // A single thread: auto-arms, package events and revocation checks run one at a time in
        // submission order, and none of them runs on the main thread.
        worker = Executors.newSingleThreadExecutor();
        watchdog = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes 10 s after creation, then each tick starts 10 s after the previous
        // one ends. Ticks never overlap.
        watchdog.scheduleWithFixedDelay(
                this::watchdogTick,
                WATCHDOG_PERIOD_MS,
                WATCHDOG_PERIOD_MS,
                TimeUnit.MILLISECONDS);
        registerPackageEventReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground promotion comes first; a refused promotion leaves a visible
        // disarmed state instead of a crash.
        if (!startAsForeground()) {
            return START_NOT_STICKY;
        }
        String action = intent == null ? null : intent.getAction();
        // The action is read before this check, and a null intent only happens on a sticky
        // restart.
        if (intent == null) {
            // Sticky restart after process death (null intent): attempt an automatic
            // re-arm in the background.
            queueAutoArm("sticky_restart");
        } else if (ACTION_AUTO_ARM.equals(action)) {
            String reason = intent.getStringExtra(EXTRA_AUTO_ARM_REASON);
            // A blank or missing reason is logged as "unknown" rather than as an empty string.
            queueAutoArm(reason == null || reason.trim().isEmpty() ? "unknown" : reason);
        } else if (VpnService.SERVICE_INTERFACE.equals(action)) {
            // Always-on / lockdown / reboot restart: by Android's rules the platform
            // already holds VPN consent, so reconnect the saved tunnel without bouncing
            // through the activity.
            queueAutoArm("always_on");
        }
        // Disarmed and unconfigured: nothing to restore after process death.
        return controller().getState() == TunnelController.State.DISARMED
                && !configStore.exists() ? START_NOT_STICKY : START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The platform binds with SERVICE_INTERFACE and must get VpnService's own binder. Without
        // it onRevoke and always-on handling do not reach this service.
        if (intent != null
                && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // The guard binds with its own intra-app action to hold a death link to this process.
        if (intent != null
                && GuardService.ACTION_PROTECTION_LINK.equals(intent.getAction())) {
            return new GuardDeathLinkBinder();
        }
        // Any other action gets the in-process LocalBinder. Callers cast it directly, so it only
        // works inside this app's process.
        return new LocalBinder();
    }

    /** Revocation: the consent is gone, so do not leave a foreground service enforcing. */
    @Override
    public void onRevoke() {
        // The guard is told first that the shutdown is authorized, before the disarm below drops
        // protection and the link.
        guardExpectShutdown();
        vpnPermissionRevoked = true;
        notProtectedReason = "VPN permission was revoked";
        currentConfig = null;
        currentBypassRoutes = null;
        userPaused = false;
        packageRemovedNotice = null;
        consentLostNoticeActive = false;
        controller().disarm();
        endForeground();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (packageEventReceiver != null) {
            try {
                unregisterReceiver(packageEventReceiver);
            } catch (Exception ignored) {
                // Already unregistered.
            }
            packageEventReceiver = null;
        }
        if (watchdog != null) {
            watchdog.shutdownNow();
        }
        if (worker != null) {
            worker.shutdownNow();
        }
        if (controller != null) {
            controller.disarm();
        }
        super.onDestroy();
    }

    /** Requests a background automatic re-arm. */
    static void requestAutoArm(Context context, String reason) {
        try {
            Intent intent = new Intent(context, ProtectionVpnService.class);
            intent.setAction(ACTION_AUTO_ARM);
            intent.putExtra(EXTRA_AUTO_ARM_REASON, reason);
            context.startForegroundService(intent);
        } catch (Exception ignored) {
            // Start refused: the user re-arms from the app.
        }
    }

    private void queueAutoArm(String reason) {
        if (worker == null) {
            return;
        }
        try {
            worker.execute(() -> autoArm(reason));
        } catch (Exception ignored) {
            // Service is being destroyed.
        }
    }

    /**
     * Re-reads the stored connection and re-arms it when every autostart precondition holds:
     * configuration exists, tunnel consent is still valid, and both protected apps are
     * installed. Returns the resulting tunnel state; on any unmet precondition the tunnel
     * is not armed, the notice states why, and protection is NOT silently enabled.
     */
    public TunnelController.State autoArm(String reason) {
        // Promotion was refused and the service is already stopping. The consent reason is still
        // recorded so any later notice explains it, and the guard is synced to whatever state the
        // controller holds.
        if (!startAsForeground()) {
            if (VpnService.prepare(this) != null) {
                resetDisarmedNotice(CONSENT_LOST_REASON);
            }
            syncGuardToController();
            return controller().getState();
        }
        // Serializes auto-arms from the worker and from LocalBinder.autoArmSaved on a binder
        // thread, so two re-arms never interleave load and arm.
        synchronized (autoArmLock) {
            // The config is loaded once; the same snapshot feeds the decision and armStored.
            StoredConfig config = configStore.load().orElse(null);
            AutoArmPolicy.Decision decision = AutoArmPolicy.decide(
                    config != null,
                    VpnService.prepare(this) == null,
                    config == null ? "" : config.getFirstProtectedPackage(),
                    config != null && isPackageInstalled(config.getFirstProtectedPackage()),
                    config == null ? "" : config.getSecondProtectedPackage(),
                    config != null && isPackageInstalled(config.getSecondProtectedPackage()));
            switch (decision.getType()) {
                case NOT_CONFIGURED:
                    resetDisarmedNotice("not configured");
                    break;
                case NEEDS_CONSENT:
                    resetDisarmedNotice(CONSENT_LOST_REASON);
                    break;
                case PACKAGE_MISSING:
                    resetDisarmedNotice(decision.getMissingPackage() + " is not installed");
                    break;
                default:
                    armStored(config);
                    break;
            }
            updateNotification();
            syncGuardToController();
            return controller().getState();
        }
    }

    private void resetDisarmedNotice(String notProtectedReason) {
        this.notProtectedReason = notProtectedReason;
        packageRemovedNotice = null;
    }

    /** Every autonomous arm path and clean disarm must keep the guard in lockstep. */
    private void syncGuardToController() {
        setGuardArmed(controller().getState() != TunnelController.State.DISARMED);
    }

    private void armStored(StoredConfig config) {
        // Re-validate before the engine starts: corrupt or hand-edited storage must never arm.
        final Config parsed;
        try {
            parsed = ConfigValidator.parseScoped(
                    config.getConfigText(),
                    config.getFirstProtectedPackage(),
                    config.getSecondProtectedPackage());
            PackageGate.check(
                    config.getFirstProtectedPackage(),
                    config.getSecondProtectedPackage(),
                    getPackageName(),
                    this::isPackageInstalled);
        } catch (Exception ex) {
            resetDisarmedNotice("saved configuration failed validation");
            return;
        }
        notProtectedReason = null;
        packageRemovedNotice = null;
        userPaused = false;
        deviceRevoked = false;
        // Assigned before arming for the same reason as in LocalBinder.arm: the tun factory reads
        // currentBypassRoutes while the tunnel is being established.
        currentBypassRoutes = config.getBypassRoutes();
        if (controller().arm(parsed) != TunnelController.State.DISARMED) {
            // currentConfig changes only after a non-DISARMED result. A failed arm keeps the
            // previous value, and package events keep re-establishing that one.
            currentConfig = parsed;
            // Cleared only on success. Until then notificationFrom keeps choosing the
            // high-importance consent-lost channel.
            consentLostNoticeActive = false;
        }
    }

    private boolean isPackageInstalled(String packageName) {
        return InstalledApps.isInstalledForCurrentUser(this, packageName);
    }

    private void watchdogTick() {
        TunnelController tunnelController = controller;
        if (tunnelController == null) {
            return;
        }
        try {
            TunnelController.State state = tunnelController.getState();
            HealthPolicy.Action action = healthPolicy.onTick(
                    System.currentTimeMillis(),
                    state,
                    userPaused,
                    latestHandshakeEpochMillis());
            if (action == HealthPolicy.Action.START_ENGINE) {
                tunnelController.startEngine();
            } else if (action == HealthPolicy.Action.RESTART_ENGINE) {
                tunnelController.restartEngine();
            }
            // Re-render the notice even when no action was taken; the state may have
            // changed on its own.
            updateNotification();
        } catch (Throwable ignored) {
            // Fault barrier: anything escaping would cancel the fixed-delay schedule for
            // the service's lifetime.
        }
        // Outside the fault barrier on purpose: it catches its own rejection, and it must still
        // run when the tick itself threw.
        queueRevocationCheckIfDue();
    }

    /**
     * Takes one sample of WireGuard's own rx/tx counters and updates the cached snapshot
     * and the rates.
     */
    private void sampleTunnelStatsOnce() {
        TunnelController tunnelController = controller;
        WgEngine wgEngine = engine;
        if (tunnelController == null || wgEngine == null) {
            return;
        }
        try {
            int handle = tunnelController.getEngineHandle();
            if (handle < 0) {
                return;
            }
            TunnelStats.Snapshot snapshot =
                    TunnelStats.parse(wgEngine.config(handle));
            long now = System.currentTimeMillis();
            // Both fields are volatile but written separately. A reader may briefly pair the new
            // snapshot with the previous sample time.
            lastStats = snapshot;
            lastStatsAtMs = now;
            statsRates.update(now, snapshot.rxBytes, snapshot.txBytes);
        } catch (Throwable ignored) {
            // Counters are diagnostic sugar; a sampling hiccup must not touch enforcement.
        }
    }

    /** Formats the cached sample; a fixed "engine off" line when there is nothing to show. */
    private String tunnelStatsLine() {
        TunnelStats.Snapshot snapshot = lastStats;
        TunnelController tunnelController = controller;
        if (tunnelController == null
                || tunnelController.getEngineHandle() < 0
                || snapshot == null) {
            return "Tunnel stats: engine off (no counters)";
        }
        String socketBuffers = "";
        try {
            socketBuffers = engine.socketBufferInfo(controller.getEngineHandle());
        } catch (Exception ignored) {
            // Counters line stands alone then.
        }
        return TunnelStats.statsLine(
                System.currentTimeMillis(),
                snapshot,
                statsRates.rxBytesPerSecond(),
                statsRates.txBytesPerSecond(),
                socketBuffers);
    }

    /**
     * Local support dump: `adb shell dumpsys activity service org.dalvato.jammervpn \
     * /.ProtectionVpnService`. Local only — nothing is sent anywhere. Every line is
     * non-secret by construction: the peer list is the COUNT (keys/endpoints stay off
     * screen), protection shows the route COUNT.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        sampleTunnelStatsOnce();
        TunnelController tunnelController = controller;
        TunnelController.State state = tunnelController == null
                ? TunnelController.State.DISARMED : tunnelController.getState();
        writer.println("JammerVPN ProtectionVpnService");
        writer.println("state: " + state);
        writer.println("bypass_routes: "
                + BypassRoutes.activeRoutes(currentBypassRoutes).size() + " active");
        writer.println("userPaused: " + userPaused
                + " deviceRevoked: " + deviceRevoked
                + " vpnPermissionRevoked: " + vpnPermissionRevoked);
        int handle = tunnelController == null ? -1 : tunnelController.getEngineHandle();
        // A negative handle is the engine-off marker, both here and in sampleTunnelStatsOnce.
        writer.println("engine: " + (handle >= 0 ? "running (handle " + handle + ")" : "off")
                + ", restarts: "
                + (tunnelController == null ? 0 : tunnelController.getEngineRestartCount()));
        TunnelStats.Snapshot snapshot = lastStats;
        if (snapshot == null) {
            writer.println("tunnel counters: none sampled");
        } else {
            long now = System.currentTimeMillis();
            long handshakeMs = snapshot.lastHandshakeEpochMs;
            writer.println("rx_bytes: " + snapshot.rxBytes
                    + " (" + TunnelStats.formatBytes(snapshot.rxBytes) + ")");
            writer.println("tx_bytes: " + snapshot.txBytes
                    + " (" + TunnelStats.formatBytes(snapshot.txBytes) + ")");
            writer.println("rate_rx: " + TunnelStats.formatMbps(statsRates.rxBytesPerSecond())
                    + ", rate_tx: " + TunnelStats.formatMbps(statsRates.txBytesPerSecond())
                    + " (over the last 5 s)");
            // A zero or future handshake time prints "none". For example, now = 1,000,000 ms and
            // handshake = 993,500 ms print "6 s ago", because integer division truncates 6.5 s.
            writer.println("last_handshake: " + (handshakeMs > 0L && now >= handshakeMs
                    ? ((now - handshakeMs) / 1000L) + " s ago" : "none"));
            writer.println("counters_age: "
                    + (lastStatsAtMs <= 0L ? -1L : Math.max(0L, (now - lastStatsAtMs) / 1000L))
                    + " s");
            String socketBuffers = "";
            if (handle >= 0 && engine != null) {
                try {
                    socketBuffers = engine.socketBufferInfo(handle);
                } catch (Exception ignored) {
                    socketBuffers = "unavailable";
                }
            }
            writer.println("socket_buffers: "
                    + (socketBuffers.isEmpty() ? "none reported" : socketBuffers));
            writer.println("peers: " + snapshot.peerCount);
        }
    }

    /**
     * Queues the non-authoritative device revocation check on the worker. Only a REVOKED
     * outcome stops the engine, and the anchor is kept so the protected apps stay blocked.
     */
    private void queueRevocationCheckIfDue() {
        // A cheap pre-filter, not exclusion. The flag is set on the worker, so several ticks can
        // queue checks before the first runs. The timestamp read and write under deviceCheckGate
        // is what actually throttles them.
        if (accountClient == null || deviceCheckInFlight) {
            return;
        }
        ExecutorService executor = worker;
        if (executor == null) {
            return;
        }
        try {
            executor.execute(() -> {
                // Set on the worker, where the check runs; the single-threaded executor runs
                // queued checks one at a time.
                deviceCheckInFlight = true;
                try {
                    checkDeviceRevocationIfDue();
                } finally {
                    deviceCheckInFlight = false;
                }
            });
        } catch (Exception ignored) {
            // Service is being destroyed.
        }
    }

    /** Reads the NEWEST token from storage so it can never verify a stale one. */
    public void checkDeviceRevocationIfDue() {
        AccountClient client = accountClient;
        TunnelController tunnelController = controller;
        if (client == null || tunnelController == null
                || tunnelController.getState() == TunnelController.State.DISARMED) {
            return;
        }
        final String token;
        try {
            token = configStore.load()
                    .map(StoredConfig::getDeviceToken)
                    .orElse(null);
        } catch (Exception ex) {
            return;
        }
        if (token == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The worker and a binder caller (LocalBinder.checkDeviceRevocationIfDue) can race here.
        // The gate makes the due-check and the timestamp write one step, so only one of them
        // proceeds.
        synchronized (deviceCheckGate) {
            if (!RevocationPolicy.shouldCheck(now, readLastDeviceCheckMs())) {
                return;
            }
            // The timestamp is written before the network call. A request that fails or hangs is
            // not retried on every 10 s tick, only when RevocationPolicy next says a check is due.
            writeLastDeviceCheckMs(now);
        }
        AccountClient.DeviceResult result;
        try {
            result = client.device(token);
        } catch (Exception ex) {
            return;
        }
        RevocationPolicy.DeviceCheckOutcome mapped;
        // Any outcome other than ACTIVE or REVOKED counts as a transient failure. Only REVOKED can
        // lead to STOP_ENGINE_KEEP_ANCHOR.
        switch (result.outcome) {
            case ACTIVE: mapped = RevocationPolicy.DeviceCheckOutcome.ACTIVE; break;
            case REVOKED: mapped = RevocationPolicy.DeviceCheckOutcome.REVOKED; break;
            default:
                mapped = RevocationPolicy.DeviceCheckOutcome.TRANSIENT_FAILURE; break;
        }
        if (RevocationPolicy.onOutcome(mapped) == RevocationPolicy.Action.STOP_ENGINE_KEEP_ANCHOR) {
            deviceRevoked = true;
            // userPaused is handed to HealthPolicy on every watchdog tick. Setting it here makes
            // the revoked state look paused to the watchdog, and deviceRevoked is cleared only by
            // a later arm.
            userPaused = true;
            try {
                controller().stopEngine();
            } catch (Exception ignored) {
                // Best effort; the revoked state is still reported.
            }
            updateNotification();
        }
    }

    private long readLastDeviceCheckMs() {
        try (Scanner scanner =
                     new Scanner(new File(getNoBackupFilesDir(), DEVICE_CHECK_FILE_NAME))) {
            // A missing or unparsable file reads as 0, which RevocationPolicy treats as "never
            // checked".
            return scanner.hasNextLong() ? scanner.nextLong() : 0L;
        } catch (Exception ex) {
            return 0L;
        }
    }

    private void writeLastDeviceCheckMs(long epochMillis) {
        try {
            File target = new File(getNoBackupFilesDir(), DEVICE_CHECK_FILE_NAME);
            // The value is written to a staging file and renamed over the target. A reader sees
            // either the old number or the new one, never a half-written file. If the rename
            // fails, the staging file is removed and the old timestamp stays.
            File staging = new File(
                    getNoBackupFilesDir(), DEVICE_CHECK_FILE_NAME + ".tmp");
            try (FileOutputStream output = new FileOutputStream(staging, false)) {
                // Plain decimal ASCII digits, matching what Scanner.nextLong reads back.
                output.write(Long.toString(epochMillis).getBytes(StandardCharsets.US_ASCII));
            }
            if (!staging.renameTo(target)) {
                //noinspection ResultOfMethodCallIgnored
                staging.delete();
            }
        } catch (Exception ex) {
            // A missing timestamp only makes the next check run sooner.
        }
    }

    private void registerPackageEventReceiver() {
        packageEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePackageEvent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI. Without this scheme the filter matches none of
        // them.
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= 33) {
            // Package broadcasts come from the system, so the receiver need not be
            // exported to other apps.
            registerReceiver(packageEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageEventReceiver, filter);
        }
    }

    /** Receiver thread: only extract + enqueue. */
    private void handlePackageEvent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // For "package:x" the scheme-specific part is "x".
        String pkg = data == null ? null : data.getSchemeSpecificPart();
        String action = intent == null ? null : intent.getAction();
        boolean replacing = intent != null
                && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        // The receiver runs on the main thread, and the protected-membership check may read
        // storage, so the work goes to the worker.
        if (pkg == null || pkg.isEmpty() || worker == null) {
            return;
        }
        try {
            worker.execute(() -> applyPackageEvent(action, pkg, replacing));
        } catch (Exception ignored) {
            // Service is being destroyed.
        }
    }

    /** Worker thread: re-reads protected membership AFTER the event and repairs if needed. */
    private void applyPackageEvent(String action, String pkg, boolean replacing) {
        TunnelController tunnelController = controller;
        if (tunnelController == null
                || tunnelController.getState() == TunnelController.State.DISARMED) {
            return;
        }
        // Only REMOVED events with EXTRA_REPLACING are skipped. A plain uninstall still reaches
        // the policy.
        if (replacing && Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            return; // A replace fires removed+added; only the added half acts.
        }
        PackageEventPolicy.Reaction reaction =
                PackageEventPolicy.reactionFor(action, isProtectedPackage(pkg));
        if (reaction == PackageEventPolicy.Reaction.IGNORE) {
            return;
        }
        if (reaction == PackageEventPolicy.Reaction.REESTABLISH) {
            // Cover the (re)installed app by re-establishing the current config.
            Config config = currentConfig;
            // With no live config (user disarm or revoke clears it) a reinstall is not
            // re-established here.
            if (config != null) {
                tunnelController.reestablish(config, true);
                packageRemovedNotice = null;
            }
        } else if (reaction == PackageEventPolicy.Reaction.NOTIFY_REMOVED) {
            // Say that a reinstall is covered automatically instead of staying silent.
            packageRemovedNotice = "Protected app " + pkg
                    + " was removed; reinstalling it is covered automatically";
        }
        updateNotification();
    }

    private boolean isProtectedPackage(String pkg) {
        Config config = currentConfig;
        // The live config is checked first. The stored config's two packages also count, so an app
        // in storage but missing from the live config is still treated as protected.
        if (config != null
                && config.getInterface().getIncludedApplications().contains(pkg)) {
            return true;
        }
        StoredConfig storedConfig = configStore.load().orElse(null);
        return storedConfig != null
                && (pkg.equals(storedConfig.getFirstProtectedPackage())
                || pkg.equals(storedConfig.getSecondProtectedPackage()));
    }

    /**
     * Drives the whole-device app guard: binds and arms it while protection is armed,
     * disarms and unbinds it otherwise.
     */
    private void setGuardArmed(boolean armed) {
        synchronized (guardLock) {
            // Recorded before binding, so a connection that completes later still learns the
            // wanted state in onServiceConnected.
            guardWantsArmed = armed;
            if (armed) {
                if (!guardBinding) {
                    Intent guard = new Intent(this, GuardService.class);
                    guard.setAction(GuardService.ACTION_GUARD_BIND);
                    try {
                        // BIND_IMPORTANT keeps the guard at this service's importance while bound.
                        guardBinding = bindService(guard, guardConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
                    } catch (Exception ex) {
                        guardBinding = false;
                    }
                }
                // The connection may already be live (a previous arm): push armed now.
                GuardService.GuardApi api = guardApi;
                if (api != null) {
                    api.setArmed(true);
                }
            } else {
                GuardService.GuardApi api = guardApi;
                if (api != null) {
                    api.setArmed(false);
                }
                unbindGuardLocked();
            }
        }
    }

    /** Tells the guard the coming shutdown is authorized, then unbinds it. */
    private void guardExpectShutdown() {
        synchronized (guardLock) {
            guardWantsArmed = false;
            GuardService.GuardApi api = guardApi;
            if (api != null) {
                api.expectShutdown();
            }
            unbindGuardLocked();
        }
    }

    /** Drops the guard connection; the caller holds {@link #guardLock}. */
    private void unbindGuardLocked() {
        guardApi = null;
        // unbindService throws for a connection that is not bound, so it is called only while
        // guardBinding is true. guardApi is dropped either way.
        if (guardBinding) {
            try {
                unbindService(guardConnection);
            } catch (Exception ignored) {
                // Not bound.
            }
            guardBinding = false;
        }
    }

    private TunnelController controller() {
        TunnelController result = controller;
        if (result == null) {
            throw new IllegalStateException("service not created");
        }
        return result;
    }

    /** Channels always exist so later notification changes never depend on ordering. */
    private void createChannels(NotificationManager manager) {
        // Creating a channel whose ID already exists updates only its name and description.
        // Changing the importance here does not affect channels already on the device.
        NotificationChannel protection = new NotificationChannel(
                CHANNEL_ID,
                "JammerVPN protection",
                NotificationManager.IMPORTANCE_LOW);
        protection.setDescription("Shows JammerVPN's true protection state.");
        manager.createNotificationChannel(protection);

        NotificationChannel consentLost = new NotificationChannel(
                CONSENT_LOST_CHANNEL_ID,
                "JammerVPN protection missing",
                NotificationManager.IMPORTANCE_HIGH);
        consentLost.setDescription(
                "Warns that JammerVPN is configured but VPN permission is missing, so the protected apps are NOT protected.");
        manager.createNotificationChannel(consentLost);
    }

    /**
     * Promotes the service to foreground before any arming. With a saved configuration but
     * no VPN consent it keeps a persistent consent-lost notice. Returns false after stopping
     * with a plain notice when the promotion is refused or not allowed.
     */
    private boolean startAsForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        createChannels(manager);
        boolean consentHeld = VpnService.prepare(this) == null;
        int foregroundType = ForegroundTypePolicy.choose(Build.VERSION.SDK_INT, consentHeld);
        ConsentLostNoticePolicy.Decision decision = ConsentLostNoticePolicy.decide(
                configStore.exists(),
                consentHeld);
        if (decision == ConsentLostNoticePolicy.Decision.PERSISTENT_NOTICE) {
            // Set before notificationFrom runs, so the persistent notice is posted on the
            // high-importance channel.
            consentLostNoticeActive = true;
            notProtectedReason = CONSENT_LOST_REASON;
            synchronized (notificationLock) {
                foreground = true;
                lastNotificationText = CONSENT_LOST_NOTICE;
            }
            try {
                if (Build.VERSION.SDK_INT >= 34
                        && foregroundType == ForegroundTypePolicy.SPECIAL_USE) {
                    startForeground(
                            NOTIFICATION_ID,
                            notificationFrom(CONSENT_LOST_NOTICE, true),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(
                            NOTIFICATION_ID,
                            notificationFrom(CONSENT_LOST_NOTICE, true));
                }
                return true;
            } catch (Exception ex) {
                stopWithNotice(manager, CONSENT_LOST_NOTICE);
                return false;
            }
        }
        // Consent is missing and there is no saved config to warn about. The promotion is
        // completed only to satisfy the start contract, then the service stops.
        if (Build.VERSION.SDK_INT >= 34 && foregroundType == ForegroundTypePolicy.SPECIAL_USE) {
            // Satisfy the foreground-start contract, then stop with the notice.
            try {
                startForeground(
                        NOTIFICATION_ID,
                        notificationFrom(CONSENT_LOST_NOTICE, false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } catch (Exception ignored) {
                // OS state changed; stopping remains correct.
            }
            stopWithNotice(manager, CONSENT_LOST_NOTICE);
            return false;
        }
        String text;
        synchronized (notificationLock) {
            // Cleared inside the lock before the text is built, so the normal channel is used from
            // here on.
            consentLostNoticeActive = false;
            text = notificationText();
            lastNotificationText = text;
            foreground = true;
        }
        Notification notification = notificationFrom(text, true);
        try {
            if (Build.VERSION.SDK_INT >= 34
                    && foregroundType == ForegroundTypePolicy.SYSTEM_EXEMPTED) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (Exception ex) {
            // Promotion failed: show a plain, non-foreground notice so the user sees WHY,
            // then stop instead of crashing the process.
            stopWithNotice(manager, notificationText());
            return false;
        }
    }

    /** Minimal disarmed notice at a lifecycle dead end (promotion refused/failed). */
    private void stopWithNotice(NotificationManager manager, String text) {
        synchronized (notificationLock) {
            foreground = false;
            lastNotificationText = null;
        }
        // Removes the foreground notice first. The plain notice then goes out under the same
        // NOTIFICATION_ID as a non-ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        try {
            manager.notify(NOTIFICATION_ID, notificationFrom(text, false));
        } catch (Exception ignored) {
            // Nothing more can be told to the user.
        }
        stopSelf();
    }

    private void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        synchronized (notificationLock) {
            // Nothing is posted after endForeground or stopWithNotice, so a late tick cannot
            // resurrect an ongoing notice.
            if (!foreground) {
                return;
            }
            String text = notificationText();
            // Identical text is skipped, except while the consent-lost notice is active, which is
            // re-posted on every update.
            if (text.equals(lastNotificationText) && !consentLostNoticeActive) {
                return;
            }
            lastNotificationText = text;
            // Posting inside the lock keeps the order of posts the same as the order of text
            // changes between threads.
            manager.notify(NOTIFICATION_ID, notificationFrom(text, true));
        }
    }

    private void endForeground() {
        synchronized (notificationLock) {
            foreground = false;
            lastNotificationText = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private String notificationText() {
        TunnelController tunnelController = controller;
        TunnelController.State state = tunnelController == null
                ? TunnelController.State.DISARMED
                : tunnelController.getState();
        if (state == TunnelController.State.DISARMED) {
            // vpnPermissionRevoked is set only in onRevoke and never cleared in this class, so
            // this text wins over any later reason while disarmed.
            if (vpnPermissionRevoked) {
                return "NOT protected: VPN permission was revoked";
            }
            String concreteReason = notProtectedReason;
            return concreteReason == null ? "NOT protected" : "NOT protected: " + concreteReason;
        }
        // Order matters: device revocation outranks the removed-package notice, which outranks the
        // tunnel and pause states.
        if (deviceRevoked) {
            return "Signed out by the administrator: apps stay blocked";
        }
        String packageNotice = packageRemovedNotice;
        if (packageNotice != null) {
            return packageNotice;
        }
        if (state == TunnelController.State.ARMED_TUNNEL) {
            return "Protected: tunnel up";
        }
        if (userPaused) {
            return "Protected: paused (apps blocked)";
        }
        return "Protected: blocked (no tunnel)";
    }

    private Notification notificationFrom(String text, boolean ongoing) {
        // Only an ongoing notice can use the consent-lost channel. The plain stop notice always
        // goes to the normal channel.
        String channel = ongoing && consentLostNoticeActive
                ? CONSENT_LOST_CHANNEL_ID
                : CHANNEL_ID;
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_shield)
                .setColor(getColor(R.color.jv_accent))
                .setContentTitle("JammerVPN")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void protectEngineSocket(int descriptor) {
        if (descriptor < 0) {
            return;
        }
        try {
            // protect keeps the engine's own socket out of the tunnel so its traffic does not loop
            // back into the VPN. Its boolean result is not checked.
            protect(descriptor);
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    private long latestHandshakeEpochMillis() {
        TunnelController tunnelController = controller;
        WgEngine wgEngine = engine;
        if (tunnelController == null || wgEngine == null) {
            return 0L;
        }
        int handle = tunnelController.getEngineHandle();
        if (handle < 0) {
            return 0L;
        }
        try {
            return latestHandshakeEpochMillis(wgEngine.config(handle));
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Delegates to the one counters parser ({@link TunnelStats#parse}) so the display, the
     * dump, and the health policy cannot disagree about what a stats line means.
     */
    static long latestHandshakeEpochMillis(String engineConfig) {
        return TunnelStats.parse(engineConfig).lastHandshakeEpochMs;
    }

    private final class VpnTunFactory implements TunnelController.TunFactory {
        private final VpnService service;

        VpnTunFactory(VpnService service) {
            this.service = service;
        }

        @Override
        public TunnelController.AnchorFd establish(
                Config config,
                List<String> applications) throws Exception {
            VpnService.Builder builder = service.new Builder();
            builder.setSession("jammervpn");
            // Only listed apps are routed through this VPN. An empty list sets no allow-list at
            // all.
            for (String application : applications) {
                builder.addAllowedApplication(application);
            }
            for (InetNetwork address : config.getInterface().getAddresses()) {
                builder.addAddress(address.getAddress(), address.getMask());
            }
            for (InetAddress dns : config.getInterface().getDnsServers()) {
                builder.addDnsServer(dns.getHostAddress());
            }
            for (String domain : config.getInterface().getDnsSearchDomains()) {
                builder.addSearchDomain(domain);
            }
            // IPv6 allowed IPs are routed directly; IPv4 routing comes from the bypass route
            // plan below.
            for (Peer peer : config.getPeers()) {
                for (InetNetwork network : peer.getAllowedIps()) {
                    if (network.getAddress() instanceof Inet6Address) {
                        builder.addRoute(network.getAddress(), network.getMask());
                    }
                }
            }
            // Apply the active server-bypass routes.
            List<String> bypassRoutes = BypassRoutes.activeRoutes(currentBypassRoutes);
            BypassRoutes.RoutePlan bypassPlan =
                    BypassRoutes.routePlan(Build.VERSION.SDK_INT, bypassRoutes);
            for (String route : bypassPlan.addRoutes) {
                InetNetwork network = InetNetwork.parse(route);
                builder.addRoute(network.getAddress(), network.getMask());
            }
            // VpnService.Builder.excludeRoute exists only from API 33. Below that the plan's
            // exclude list is not applied here.
            if (Build.VERSION.SDK_INT >= BypassRoutes.EXCLUDE_ROUTE_API_LEVEL) {
                for (String route : bypassPlan.excludeRoutes) {
                    InetNetwork network = InetNetwork.parse(route);
                    builder.excludeRoute(new IpPrefix(
                            network.getAddress(),
                            network.getMask()));
                }
            }
            // The default MTU applies only when the config sets none.
            builder.setMtu(config.getInterface().getMtu().orElse(TunnelDefaults.MTU));
            if (Build.VERSION.SDK_INT >= 29) {
                builder.setMetered(false);
            }
            // Follow the system default network.
            builder.setUnderlyingNetworks(null);
            builder.setBlocking(true);
            // establish returns null when VPN consent is missing or revoked. That becomes an
            // IOException here instead of a null anchor.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) {
                throw new IOException("VPN TUN interface could not be established");
            }
            return new ParcelAnchorFd(tun);
        }
    }

    /** Whole-session anchor descriptor; dupDetached is the engine-owned live duplicate. */
    private static final class ParcelAnchorFd implements TunnelController.AnchorFd {
        private final ParcelFileDescriptor tun;

        ParcelAnchorFd(ParcelFileDescriptor tun) {
            this.tun = tun;
        }

        @Override
        public int dupDetached() throws IOException {
            // dup() gives a new descriptor, and detachFd() hands over its raw number with no
            // ParcelFileDescriptor left to close it. The receiver owns that number and must close
            // it. The anchor in tun stays open until close(), and closing the anchor does not
            // close detached duplicates.
            return tun.dup().detachFd();
        }

        @Override
        public void close() throws IOException {
            tun.close();
        }
    }

    /**
     * Userspace configuration source that waits for peer endpoints to resolve, retrying
     * once a second; an endpoint still unresolved on the last attempt fails with
     * {@link UnknownHostException}.
     */
    static final class ResolvingUserspaceConfigSource implements TunnelController.UserspaceConfigSource {
        @Override
        public String toUserspaceString(Config config) throws Exception {
            resolvePeerEndpoints(config);
            return config.toWgUserspaceString();
        }

        private static void resolvePeerEndpoints(Config config) throws Exception {
            // At most 10 passes with a 1 s sleep after each of the first nine. An endpoint that
            // never resolves fails after about 9 s of waiting. Peers with no endpoint are skipped,
            // so a config without endpoints returns on the first pass without sleeping.
            for (int attempt = 0; attempt < 10; attempt++) {
                boolean allResolved = true;
                for (Peer peer : config.getPeers()) {
                    InetEndpoint endpoint = peer.getEndpoint().orElse(null);
                    // Endpoints already resolved are not counted, so the loop waits only on those
                    // still unresolved.
                    if (endpoint == null || endpoint.getResolved().isPresent()) {
                        continue;
                    }
                    // Only the last pass throws. Earlier passes just mark the config unresolved
                    // and sleep, so a slow resolver has up to nine chances.
                    if (attempt >= 9) {
                        throw new UnknownHostException("peer endpoint did not resolve");
                    }
                    allResolved = false;
                }
                if (allResolved) {
                    return;
                }
                Thread.sleep(1000L);
            }
        }
    }

    public final class LocalBinder extends Binder {
        public TunnelController.State arm(Config config) {
            return arm(config, null);
        }

        public TunnelController.State arm(
                Config config,
                List<String> bypassRoutes) {
            if (!startAsForeground()) {
                if (VpnService.prepare(ProtectionVpnService.this) != null) {
                    notProtectedReason = CONSENT_LOST_REASON;
                }
                syncGuardToController();
                return controller().getState();
            }
            notProtectedReason = null;
            packageRemovedNotice = null;
            userPaused = false;
            deviceRevoked = false;
            // Set before the arm call, because VpnTunFactory.establish reads this field. A tunnel
            // established during this arm therefore gets the new bypass routes, not the previous
            // ones.
            currentBypassRoutes = bypassRoutes;
            TunnelController.State result = controller().arm(config);
            if (result != TunnelController.State.DISARMED) {
                currentConfig = config;
                consentLostNoticeActive = false;
            } else if (VpnService.prepare(ProtectionVpnService.this) != null) {
                notProtectedReason = CONSENT_LOST_REASON;
            }
            updateNotification();
            syncGuardToController();
            return result;
        }

        /** Re-arms the saved configuration when its preconditions hold. */
        public TunnelController.State autoArmSaved(String reason) {
            return autoArm(reason);
        }

        /** Traffic-stopping engine pause: protected apps stay blocked (no leak window). */
        public TunnelController.State pauseBlocked() {
            // Set before stopping the engine, so a watchdog tick that runs in between already sees
            // the pause.
            userPaused = true;
            TunnelController.State result = controller().stopEngine();
            updateNotification();
            return result;
        }

        /** User "Resume": clears the pause and starts the engine. */
        public TunnelController.State resume() {
            // Cleared before the start, so a tick in between is not told the user still wants a
            // pause.
            userPaused = false;
            TunnelController.State result = controller().startEngine();
            updateNotification();
            return result;
        }

        /** User "Reconnect": restarts the engine. */
        public TunnelController.State restartEngine() {
            TunnelController.State result = controller().restartEngine();
            updateNotification();
            return result;
        }

        /** Re-establishes the given config. */
        public TunnelController.State reestablish(Config config) {
            if (!startAsForeground()) {
                if (VpnService.prepare(ProtectionVpnService.this) != null) {
                    notProtectedReason = CONSENT_LOST_REASON;
                }
                syncGuardToController();
                return controller().getState();
            }
            TunnelController.State result = controller().reestablish(config);
            if (result != TunnelController.State.DISARMED) {
                currentConfig = config;
                packageRemovedNotice = null;
            } else if (VpnService.prepare(ProtectionVpnService.this) != null) {
                notProtectedReason = CONSENT_LOST_REASON;
            }
            updateNotification();
            syncGuardToController();
            return result;
        }

        /** Same re-establish as {@link #reestablish}, plus the self-test declaration. */
        public TunnelController.State reestablishSelfTest(
                Config config,
                List<String> declaredForeignApps) {
            if (!startAsForeground()) {
                if (VpnService.prepare(ProtectionVpnService.this) != null) {
                    notProtectedReason = CONSENT_LOST_REASON;
                }
                syncGuardToController();
                return controller().getState();
            }
            TunnelController.State result = controller()
                    .reestablish(config, true, declaredForeignApps);
            if (result != TunnelController.State.DISARMED) {
                currentConfig = config;
                packageRemovedNotice = null;
            } else if (VpnService.prepare(ProtectionVpnService.this) != null) {
                notProtectedReason = CONSENT_LOST_REASON;
            }
            updateNotification();
            syncGuardToController();
            return result;
        }

        /** Explicit user disarm: stops protection and the service. */
        public TunnelController.State disarm() {
            // Authorized disarm: tell the guard before its link drops.
            guardExpectShutdown();
            currentConfig = null;
            currentBypassRoutes = null;
            userPaused = false;
            packageRemovedNotice = null;
            notProtectedReason = null;
            consentLostNoticeActive = false;
            TunnelController.State result = controller().disarm();
            ProtectionVpnService.this.endForeground();
            // Disarming is a clean lifecycle stop: without this the now-DISARMED service
            // (started via startForegroundService) lingers with the process.
            ProtectionVpnService.this.stopSelf();
            return result;
        }

        /** Whether the loaded CIDRs still produce at least one server-bypass route. */
        public boolean isServerBypassActive() {
            return !BypassRoutes.activeRoutes(currentBypassRoutes).isEmpty();
        }

        /** Re-establishes the current config while armed. */
        public TunnelController.State reestablishCurrentConfig() {
            Config config = currentConfig;
            TunnelController.State state = controller().getState();
            // A no-op while disarmed or with no live config; it does not promote to foreground.
            if (config == null || state == TunnelController.State.DISARMED) {
                return state;
            }
            TunnelController.State result = controller().reestablish(config, true);
            if (result != TunnelController.State.DISARMED) {
                packageRemovedNotice = null;
            }
            updateNotification();
            syncGuardToController();
            return result;
        }

        public TunnelController.State getState() {
            return controller().getState();
        }

        /** Diagnostic only; not an enforcement authority. */
        public int getEngineRestartCount() {
            return controller().getEngineRestartCount();
        }

        /** Fresh non-secret transfer/liveness line for explicit local diagnostics. */
        public String sampleTunnelStatsLine() {
            sampleTunnelStatsOnce();
            return tunnelStatsLine();
        }

        /** Latest completed WireGuard handshake. */
        public long getLatestHandshakeEpochMillis() {
            return latestHandshakeEpochMillis();
        }

        public String[] getProtectedPackages() {
            Config config = currentConfig;
            if (config == null) {
                // Empty until an arm through this service succeeds, and again after a disarm or
                // revoke.
                return new String[0];
            }
            return config.getInterface().getIncludedApplications().toArray(new String[0]);
        }

        public boolean isUserPaused() {
            return userPaused;
        }

        public boolean isVpnPermissionRevoked() {
            return vpnPermissionRevoked;
        }

        /** True after the server reported the stored device token revoked. */
        public boolean isDeviceRevoked() {
            return deviceRevoked;
        }

        /** Runs the revocation check directly on the calling thread. */
        public void checkDeviceRevocationIfDue() {
            // Blocks on the network request on the calling thread.
            ProtectionVpnService.this.checkDeviceRevocationIfDue();
        }
    }

    /** Plain binder token returned to {@link GuardService}'s death-link binding. */
    static final class GuardDeathLinkBinder extends Binder { }
}
