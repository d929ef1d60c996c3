/*
 * Runs the launcher screen for a VPN-protection app. It binds in-process to ProtectionVpnService.
 * Every few seconds, and after each user action, it reads a Snapshot of the service, the config
 * and restart stores and the installed apps on one background thread, then renders it on the main
 * thread. With no stored configuration, or a revoked device, the body shows app detection and
 * sign-in; sign-in stores the issued configuration and asks for VPN consent before arming.
 * Otherwise the body shows controls that call the binder through armWith or binderAction, and each
 * open first checks revocation and may auto-arm once the binder is connected.
 */
package org.dalvato.jammervpn;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * The launcher screen. It finds the protected apps, pairs this TV with the account server, and
 * shows and drives the true protection state through {@link ProtectionVpnService.LocalBinder}.
 * Binder, storage and network calls run on one background thread; results come back to the main
 * thread.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult match the result of the consent intent from
     * VpnService.prepare.
     */
    private static final int REQUEST_VPN_CONSENT = 1;
    /**
     * Delay between periodic refreshes while the activity is started.
     */
    private static final long REFRESH_PERIOD_MS = 3_000L;
    private static final String PREFS_NAME = "jammervpn";
    /**
     * Preference key read with a default of true, so turning on when the app opens is enabled
     * until the user switches it off.
     */
    private static final String PREF_AUTO_ON_OPEN = "auto_on_open";
    /**
     * Placed before the joined app names in the sentence that apply builds for StatusKind.REVOKED.
     */
    private static final String REVOKED_PREFIX = "This TV was signed out by the administrator. ";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so snapshot reads, binder calls, storage writes and network calls run one
     * at a time in submission order; a refresh queued after an action therefore sees that action's
     * effect.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Refreshes and then reposts itself; onStart posts it and onStop removes it, so polling runs
     * only while the activity is started.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            refresh();
            main.postDelayed(this, REFRESH_PERIOD_MS);
        }
    };
    private ConfigStore configStore;
    private AccountClient accountClient;
    private RestartSetupStore restartStore;
    private SharedPreferences prefs;
    /**
     * Written by the connection callbacks on the main thread and read by background tasks, hence
     * volatile; each task copies it once into a local so a disconnect mid-task cannot turn it null
     * between the check and the call.
     */
    private volatile ProtectionVpnService.LocalBinder binder;
    /** Set by each open; the open's work runs once the service is bound. */
    private boolean openPending;
    /**
     * True from the start of armWith until its background arm call returns; passed to
     * StatusKind.of so the status reflects a pending arm.
     */
    private boolean armInFlight;
    /**
     * Work to run when the consent screen returns RESULT_OK; only one is held, so a second request
     * replaces the first.
     */
    private Runnable afterConsent;
    /**
     * Package the user picked in the choose step; it is part of the setup body key, is passed to
     * PairingSelection and is cleared after a successful pairing.
     */
    private String chosenJammervio;
    /** What the service's notice said when it last refused to arm. */
    private String armRefusal;
    /**
     * One-off notice under the status card; most actions set it to null, which hides the view.
     */
    private String message;
    /** Identifies what the body shows, so a refresh rebuilds it only when that changes. */
    private String bodyKey;

    private LinearLayout statusCard;
    private ImageView statusGlyph;
    private View statusDot;
    private TextView statusHeadline;
    private TextView statusDetail;
    private TextView messageView;
    private LinearLayout body;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (ProtectionVpnService.LocalBinder) service;
            // An onStart that ran before the binder arrived left openPending set, so the deferred
            // open runs now instead of a plain refresh.
            if (openPending) {
                onOpen();
            } else {
                refresh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service connection was lost; snapshots fall back to the DISARMED defaults until
            // it reconnects.
            binder = null;
            refresh();
        }
    };

    /** What one refresh read off the service, the stores and the package manager. */
    private static final class Snapshot {
        /**
         * Stays DISARMED, and the service flags stay false, when no binder is connected.
         */
        TunnelController.State state = TunnelController.State.DISARMED;
        boolean consentHeld;
        boolean permissionRevoked;
        boolean deviceRevoked;
        boolean paused;
        boolean serverBypass;
        long handshakeMs;
        StoredConfig stored;
        RestartSetupStore.State restart;
        ProtectedAppDetector.Detection detection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both stores live in the no-backup directory, which Android leaves out of automatic
        // backups.
        configStore = new ConfigStore(getNoBackupFilesDir(), new AndroidKeystoreConfigCipher());
        restartStore = new RestartSetupStore(getNoBackupFilesDir());
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        try {
            accountClient = ProtectionVpnService.newAccountClient();
        } catch (Exception ex) {
            // Without a client, sign-in reports a network error and sign-out stays local.
            accountClient = null;
        }
        setContentView(buildScreen());
        // An intent with no action gets the in-process LocalBinder.
        bindService(new Intent(this, ProtectionVpnService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set even when the binder is not yet bound, so onServiceConnected can run the open later;
        // onOpen clears it.
        openPending = true;
        if (binder != null) {
            onOpen();
        }
        // Refreshes at once, then every REFRESH_PERIOD_MS until onStop.
        main.post(refreshTick);
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(refreshTick);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After shutdownNow, queued tasks are dropped, and later refresh calls return early
        // because isShutdown is true.
        unbindService(connection);
        background.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VPN_CONSENT) {
            return;
        }
        // The pending work is taken and cleared before it runs, so a later result cannot run it a
        // second time.
        Runnable then = afterConsent;
        afterConsent = null;
        // A cancelled consent screen, or a result with nothing pending, leaves protection off and
        // explains why.
        if (resultCode == RESULT_OK && then != null) {
            then.run();
        } else {
            message = "VPN permission was not given, so protection stays off.";
            refresh();
        }
    }

    /** Each open: the revocation check, then the turn-on-when-the-app-opens decision. */
    private void onOpen() {
        // Cleared before queuing, so a reconnect that arrives while this work is queued refreshes
        // instead of opening again.
        openPending = false;
        background.execute(() -> {
            ProtectionVpnService.LocalBinder service = binder;
            if (service == null) {
                return;
            }
            // The revocation check runs before the auto-arm decision, so the decision reads the
            // service state after the check.
            service.checkDeviceRevocationIfDue();
            // Decides from the preference (default on), whether a configuration is stored, whether
            // VPN consent is held (prepare returns null) and whether the service is already armed.
            AppOpenAutoArmPolicy.Action action = AppOpenAutoArmPolicy.decide(
                    prefs.getBoolean(PREF_AUTO_ON_OPEN, true),
                    configStore.exists(),
                    VpnService.prepare(this) == null,
                    service.getState() != TunnelController.State.DISARMED);
            main.post(() -> {
                // AUTO_ARM holds consent already, so the request below arms at once;
                // REQUEST_CONSENT_THEN_AUTO_ARM asks first.
                if (action != AppOpenAutoArmPolicy.Action.NONE) {
                    requestConsentThen(() -> armWith(b -> b.autoArmSaved("app_open")));
                } else {
                    refresh();
                }
            });
        });
    }

    /**
     * VpnService.prepare returns null when consent is already held; then `then` runs at once on
     * the calling thread. Otherwise the system consent screen opens and onActivityResult runs
     * `then` only on RESULT_OK.
     */
    private void requestConsentThen(Runnable then) {
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            then.run();
            return;
        }
        afterConsent = then;
        startActivityForResult(consent, REQUEST_VPN_CONSENT);
    }

    /**
     * Shows the pending arm at once, then calls arm on the background thread. A DISARMED result,
     * or no binder at all, counts as a refusal, and the text of the service's notice is kept so
     * apply can show it as the status sentence.
     */
    private void armWith(Function<ProtectionVpnService.LocalBinder, TunnelController.State> arm) {
        armInFlight = true;
        armRefusal = null;
        // Clears the previous refusal and message so they do not linger over the new attempt.
        message = null;
        refresh();
        background.execute(() -> {
            ProtectionVpnService.LocalBinder service = binder;
            TunnelController.State result = service == null
                    ? TunnelController.State.DISARMED : arm.apply(service);
            // The notice is read only on refusal and on the background thread, before control
            // returns to the main thread.
            String refusal = result == TunnelController.State.DISARMED ? serviceNotice() : null;
            main.post(() -> {
                armInFlight = false;
                armRefusal = refusal;
                refresh();
            });
        });
    }

    /**
     * Runs one binder call on the background thread and ignores the state it returns; it refreshes
     * afterwards even when no binder is connected.
     */
    private void binderAction(Function<ProtectionVpnService.LocalBinder, TunnelController.State> action) {
        message = null;
        background.execute(() -> {
            ProtectionVpnService.LocalBinder service = binder;
            if (service != null) {
                action.apply(service);
            }
            main.post(this::refresh);
        });
    }

    /** The text of the service's notice, which names why it is not protected. */
    private String serviceNotice() {
        // getActiveNotifications lists only this app's own notifications, so the first one
        // carrying EXTRA_TEXT supplies the text; null means none had text.
        for (StatusBarNotification notice
                : getSystemService(NotificationManager.class).getActiveNotifications()) {
            CharSequence text = notice.getNotification().extras
                    .getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) {
                return text.toString();
            }
        }
        return null;
    }

    /**
     * Reads the state on the background thread and renders it on the main thread; the queue order
     * keeps snapshots behind any action submitted earlier.
     */
    private void refresh() {
        // Work posted before onDestroy may still arrive; the screen is gone by then.
        if (background.isShutdown()) {
            return;
        }
        background.execute(() -> {
            Snapshot snapshot = snapshot();
            main.post(() -> apply(snapshot));
        });
    }

    private Snapshot snapshot() {
        Snapshot s = new Snapshot();
        // Read once, so all service fields in the snapshot come from the same binder.
        ProtectionVpnService.LocalBinder service = binder;
        if (service != null) {
            s.state = service.getState();
            s.permissionRevoked = service.isVpnPermissionRevoked();
            s.deviceRevoked = service.isDeviceRevoked();
            s.paused = service.isUserPaused();
            s.serverBypass = service.isServerBypassActive();
            s.handshakeMs = service.getLatestHandshakeEpochMillis();
        }
        s.consentHeld = VpnService.prepare(this) == null;
        s.stored = configStore.load().orElse(null);
        s.restart = restartStore.load();
        // Detection runs on every refresh, even when the controls are shown and it goes unused.
        s.detection = ProtectedAppDetector.detect(InstalledApps.forContext(this));
        return s;
    }

    private void apply(Snapshot s) {
        // A snapshot posted before destruction can still arrive afterwards and is dropped here.
        if (isDestroyed()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Missing consent and a revoked permission both reach StatusKind.of as the same
        // permission-lost flag.
        StatusKind kind = StatusKind.of(s.state, !s.consentHeld || s.permissionRevoked,
                s.deviceRevoked, s.paused, armInFlight, now, s.handshakeMs);
        // With no stored configuration there are no protected apps to name, so the list is empty.
        List<String> names = s.stored == null ? new ArrayList<>() : appNames(
                s.stored.getFirstProtectedPackage(), s.stored.getSecondProtectedPackage());
        String sentence;
        // The sentence is chosen in this order: revoked, paused, a kept arm refusal, and otherwise
        // the general status sentence. For example, a revoked device with two apps gets the
        // prefix, the joined names, the no-internet phrase and "until you sign in again."
        if (kind == StatusKind.REVOKED) {
            ProtectionStatus.Names joined = ProtectionStatus.joinNames(names);
            sentence = REVOKED_PREFIX + joined.text + " " + joined.haveNoInternet()
                    + " until you sign in again.";
        } else if (kind == StatusKind.PAUSED) {
            sentence = ProtectionStatus.pausedSentence(names, s.serverBypass);
        } else if (s.state == TunnelController.State.DISARMED && armRefusal != null) {
            sentence = armRefusal;
        } else {
            sentence = ProtectionStatus.sentence(s.state, s.permissionRevoked, now,
                    s.handshakeMs, names, s.serverBypass);
        }
        StatusKind.Tone tone = kind.getTone();
        statusCard.setBackground(UiTheme.statusCardBackground(this, tone));
        statusGlyph.setImageResource(UiTheme.statusGlyphRes(kind));
        statusDot.setBackground(UiTheme.statusDot(this, tone));
        statusHeadline.setText(kind.headline());
        statusHeadline.setTextColor(UiTheme.toneColor(this, tone));
        statusDetail.setText(UiTheme.statusDetailLine(this, StatusKind.detailLine(sentence)));
        statusDetail.setTextColor(UiTheme.toneDetailColor(this, tone));
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);

        // Controls need a stored configuration and a device that is not revoked; in any other case
        // the setup body is shown.
        if (s.stored != null && !s.deviceRevoked) {
            boolean vpnReady = s.state != TunnelController.State.DISARMED;
            // The boot reference and PENDING's timestamp are both wall-clock times.
            RestartSetupPolicy.Card card = RestartSetupPolicy.card(RestartSetupPolicy.evaluate(
                    s.restart.saved,
                    now - SystemClock.elapsedRealtime(),
                    s.restart.pendingSinceWallClockMs,
                    vpnReady), vpnReady);
            // The key holds only state, paused and card, so a periodic refresh with unchanged
            // values leaves the existing buttons in place.
            if (showBody("controls:" + s.state + ":" + s.paused + ":" + card)) {
                buildControls(s, names);
                buildRestartCard(card, s.restart.saved);
            }
        } else {
            ProtectedAppDetector.Detection detection = s.detection;
            // The chosen package is in the key, so picking one rebuilds the body with the sign-in
            // card; otherwise refreshes keep the typed user name and password fields intact.
            if (showBody("setup:" + detection.getKind() + ":" + chosenJammervio)) {
                buildSetup(detection);
            }
        }
    }

    /**
     * Clears the body and returns true only when the key differs from the last one; callers
     * rebuild only on true.
     */
    private boolean showBody(String key) {
        if (key.equals(bodyKey)) {
            return false;
        }
        bodyKey = key;
        body.removeAllViews();
        return true;
    }

    /**
     * Two labels in fixed order, each falling back to the package name.
     */
    private List<String> appNames(String first, String second) {
        List<String> names = new ArrayList<>();
        names.add(InstalledApps.labelOrPackageName(this, first));
        names.add(InstalledApps.labelOrPackageName(this, second));
        return names;
    }

    // ----- Screen -----

    private View buildScreen() {
        // Built once; apply later changes only the contents of these views and the children of
        // body.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);

        TextView title = new TextView(this);
        title.setText("JammerVPN");
        UiTheme.styleScreenTitle(this, title);
        column.addView(title, matchWrap(0));
        TextView subtitle = new TextView(this);
        subtitle.setText("Keeps TiviMate and JammerVIO inside the JammerVPN tunnel, "
                + "and blocked whenever the tunnel is down.");
        UiTheme.styleSubtitle(this, subtitle);
        column.addView(subtitle, matchWrap(8));

        statusCard = UiTheme.card(this);
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusGlyph = new ImageView(this);
        int glyph = UiTheme.dp(this, 28);
        statusRow.addView(statusGlyph, new LinearLayout.LayoutParams(glyph, glyph));
        statusDot = new View(this);
        int dot = UiTheme.dp(this, 10);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dot, dot);
        dotParams.leftMargin = UiTheme.dp(this, 12);
        dotParams.rightMargin = UiTheme.dp(this, 12);
        statusRow.addView(statusDot, dotParams);
        statusHeadline = new TextView(this);
        UiTheme.styleStatusHeadline(this, statusHeadline);
        statusRow.addView(statusHeadline);
        statusCard.addView(statusRow, matchWrap(0));
        statusDetail = new TextView(this);
        UiTheme.styleStatusDetail(this, statusDetail);
        statusCard.addView(statusDetail, matchWrap(12));
        column.addView(statusCard, matchWrap(24));

        messageView = new TextView(this);
        UiTheme.styleNoticePlain(this, messageView);
        messageView.setVisibility(View.GONE);
        column.addView(messageView, matchWrap(16));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setClipChildren(false);
        column.addView(body, matchWrap(0));

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setPadding(UiTheme.dp(this, UiTheme.MARGIN_HORIZONTAL_DP),
                UiTheme.dp(this, UiTheme.MARGIN_VERTICAL_DP),
                UiTheme.dp(this, UiTheme.MARGIN_HORIZONTAL_DP),
                UiTheme.dp(this, UiTheme.MARGIN_VERTICAL_DP));
        // The column has a fixed pixel width from UiTheme and is centred by outer's horizontal
        // gravity.
        outer.addView(column, new LinearLayout.LayoutParams(
                UiTheme.columnWidthPx(this), ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        // Stretches outer to the viewport height when the content is shorter than the screen.
        scroll.setFillViewport(true);
        scroll.addView(outer);
        return scroll;
    }

    /**
     * Appends a titled card to body and returns it so callers can add rows to it.
     */
    private LinearLayout addCard(String heading) {
        LinearLayout card = UiTheme.card(this);
        TextView title = new TextView(this);
        title.setText(heading);
        UiTheme.styleHeading(this, title);
        card.addView(title, matchWrap(0));
        body.addView(card, matchWrap(16));
        return card;
    }

    private TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        UiTheme.styleBody(this, view);
        parent.addView(view, matchWrap(12));
        return view;
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        parent.addView(button, matchWrap(12));
        return button;
    }

    /**
     * Full-width, content-height params; the margin is given in dp and converted to pixels.
     */
    private LinearLayout.LayoutParams matchWrap(int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiTheme.dp(this, topMarginDp);
        return params;
    }

    // ----- Setup: detection and sign-in -----

    private void buildSetup(ProtectedAppDetector.Detection detection) {
        // MISSING_APPS shows only the install notice and returns before pairing; CHOOSE_JAMMERVIO
        // adds choice buttons and then continues to the pairing check, as do all other kinds.
        switch (detection.getKind()) {
            case MISSING_APPS: {
                LinearLayout card = addCard("Set up protection");
                TextView notice = addText(card, "Install "
                        + ProtectionStatus.joinAppNames(detection.getMissingAppNames())
                        + " on this TV first, then check again.");
                UiTheme.styleNotice(this, notice);
                int pad = UiTheme.dp(this, 16);
                notice.setPadding(pad, pad, pad, pad);
                UiTheme.styleSecondaryButton(this, addButton(card, "Check again", v -> refresh()));
                return;
            }
            case CHOOSE_JAMMERVIO: {
                LinearLayout card = addCard("Set up protection");
                addText(card, "Two JammerVIO apps are installed. Choose the one to protect.");
                List<Button> choices = new ArrayList<>();
                for (String pkg : new String[]{detection.getJammervioReleasePackage(),
                        detection.getJammervioDebugPackage()}) {
                    Button choice = addButton(card,
                            InstalledApps.labelOrPackageName(this, pkg) + " (" + pkg + ")",
                            v -> {
                                // Records the pick, marks only the clicked button as selected, and
                                // refreshes so the changed body key brings up sign-in.
                                chosenJammervio = pkg;
                                for (Button other : choices) {
                                    other.setSelected(other == v);
                                    UiTheme.animateSelectedScale(this, other);
                                }
                                refresh();
                            });
                    UiTheme.styleContextButton(this, choice, UiTheme.BUTTON_HEIGHT_DP);
                    // Keeps the earlier pick highlighted when the card is rebuilt.
                    choice.setSelected(pkg.equals(chosenJammervio));
                    choices.add(choice);
                }
                break;
            }
            default:
                break;
        }
        // The chosen package is passed only in the choose case; other kinds pass null.
        PairingSelection selection = PairingSelection.evaluate(detection,
                detection.getKind() == ProtectedAppDetector.Kind.CHOOSE_JAMMERVIO
                        ? chosenJammervio : null);
        // Without a complete selection, for example while nothing is chosen yet, no sign-in card
        // appears.
        if (selection.shouldStartPairing()) {
            buildSignIn(selection.getFirstProtectedPackage(), selection.getSecondProtectedPackage());
        }
    }

    private void buildSignIn(String first, String second) {
        LinearLayout card = addCard("Pair this TV");
        addText(card, "Sign in with your JammerVPN account to protect "
                + ProtectionStatus.joinAppNames(appNames(first, second)) + " on this TV.");
        EditText user = new EditText(this);
        user.setHint("User name");
        user.setSingleLine(true);
        UiTheme.styleField(this, user);
        card.addView(user, matchWrap(16));
        EditText password = new EditText(this);
        password.setHint("Password");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        UiTheme.styleField(this, password);
        card.addView(password, matchWrap(12));
        TextView error = new TextView(this);
        UiTheme.styleError(this, error);
        error.setVisibility(View.GONE);
        card.addView(error, matchWrap(8));
        Button signIn = addButton(card, "Sign in", null);
        UiTheme.stylePrimaryButton(this, signIn, false);
        // The user name is trimmed but the password is sent exactly as typed.
        signIn.setOnClickListener(v -> signIn(user.getText().toString().trim(),
                password.getText().toString(), first, second, signIn, error));
    }

    private void signIn(String user, String password, String first, String second,
                        Button button, TextView error) {
        if (user.isEmpty() || password.isEmpty()) {
            showError(error, "Enter your user name and password.");
            return;
        }
        error.setVisibility(View.GONE);
        // Disabled while the request runs, so a second tap cannot start a second login; it is
        // enabled again on success and on failure.
        button.setEnabled(false);
        message = null;
        background.execute(() -> {
            // A new key pair for each attempt: only the public key goes to the server, and the
            // private key goes into the stored configuration text.
            KeyPair keyPair = new KeyPair();
            // A missing client, which onCreate leaves null after a construction error, is reported
            // as NETWORK_ERROR.
            AccountClient.LoginResult result = accountClient == null
                    ? AccountClient.LoginResult.failure(AccountClient.LoginOutcome.NETWORK_ERROR)
                    : accountClient.login(user, password, Build.MODEL,
                    keyPair.getPublicKey().toBase64());
            String failure = loginFailure(result);
            // storePairing runs here, on the background thread, and returns the step for the main
            // thread.
            Runnable next = failure != null
                    ? () -> showError(error, failure)
                    : storePairing(result, keyPair, first, second, error);
            main.post(() -> {
                button.setEnabled(true);
                next.run();
            });
        });
    }

    /**
     * Returns null on SUCCESS and otherwise the text to show; for example, DEVICE_LIMIT with
     * maxDevices 2 gives "already in use on 2 devices". Outcomes not listed, such as BAD_RESPONSE,
     * get the generic text.
     */
    private static String loginFailure(AccountClient.LoginResult result) {
        switch (result.outcome) {
            case SUCCESS:
                return null;
            case INVALID_CREDENTIALS:
                return "Wrong user name or password.";
            case DEVICE_LIMIT:
                return "This account is already in use on " + result.maxDevices
                        + " devices, its limit. Sign out on another TV first.";
            case LOCKED:
                return "This account is locked for now. Try again in "
                        + AccountClient.retryMinutes(result.retryAfterSeconds) + " min.";
            case RATE_LIMITED:
                return "Too many sign-in attempts. Try again in "
                        + AccountClient.retryMinutes(result.retryAfterSeconds) + " min.";
            case NETWORK_ERROR:
                return "The JammerVPN server can't be reached. Check the TV's connection "
                        + "and try again.";
            default:
                return "The JammerVPN server sent an answer this app does not understand. "
                        + "Try again later.";
        }
    }

    /**
     * Background thread: validates and stores the issued configuration. Returns what the main
     * thread does next: ask for consent and arm, or show why the configuration was refused.
     */
    private Runnable storePairing(AccountClient.LoginResult result, KeyPair keyPair,
                                  String first, String second, TextView error) {
        try {
            // Validation, building the configuration text, scoped parsing and the package gate all
            // happen before save, so any exception leaves nothing stored and shows its message
            // instead.
            ApprovedPairConfig validated = PairedConfigValidator.validateStrict(result.config);
            String text = PairedConfigBuilder.buildConfigText(validated, keyPair.getPrivateKey());
            Config config = ConfigValidator.parseScoped(text, first, second);
            PackageGate.check(first, second, getPackageName(), InstalledApps.forContext(this));
            List<String> bypassRoutes = validated.getBypassRoutes();
            configStore.save(new StoredConfig(text, first, second, result.deviceToken, bypassRoutes));
            // Marks the post-restart check as pending from now in wall-clock time, which apply
            // compares with the boot time.
            restartStore.savePending(System.currentTimeMillis());
            return () -> {
                // Clears the pick before arming; the next refresh shows controls, because a
                // configuration is now stored.
                chosenJammervio = null;
                requestConsentThen(() -> armWith(b -> b.arm(config, bypassRoutes)));
            };
        } catch (Exception ex) {
            return () -> showError(error, "This TV could not be paired: " + ex.getMessage());
        }
    }

    private void showError(TextView error, String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    // ----- Controls -----

    private void buildControls(Snapshot s, List<String> names) {
        LinearLayout card = addCard("Protection");
        // A disarmed service offers only Turn on; an armed one offers Pause or Resume, Reconnect
        // and Turn off.
        if (s.state == TunnelController.State.DISARMED) {
            UiTheme.stylePrimaryButton(this, addButton(card, "Turn on",
                    v -> requestConsentThen(() -> armWith(b -> b.autoArmSaved("user")))), false);
        } else {
            if (s.paused) {
                UiTheme.stylePrimaryButton(this, addButton(card, "Resume",
                        v -> binderAction(ProtectionVpnService.LocalBinder::resume)), false);
            } else {
                UiTheme.styleSecondaryButton(this, addButton(card, "Pause",
                        v -> binderAction(ProtectionVpnService.LocalBinder::pauseBlocked)));
            }
            UiTheme.styleSecondaryButton(this, addButton(card, "Reconnect",
                    v -> binderAction(ProtectionVpnService.LocalBinder::restartEngine)));
            // Disarming waits for confirmation in a dialog that names the apps that will lose
            // protection.
            UiTheme.styleDestructiveButton(this, addButton(card, "Turn off",
                    v -> UiDialogs.confirm(this, "Turn off protection?",
                            ProtectionStatus.joinAppNames(names) + " will use the normal ISP "
                                    + "network until you turn protection on again.",
                            "Turn off",
                            () -> binderAction(ProtectionVpnService.LocalBinder::disarm))));
        }
        // Shown in every state, whether armed or not.
        UiTheme.styleDestructiveButton(this, addButton(card, "Sign out",
                v -> UiDialogs.confirm(this, "Sign out this TV?",
                        "Protection turns off and this TV leaves your account.",
                        "Sign out", this::signOut)));
        // Flips the stored preference (default true) and relabels only this button, since the body
        // key does not include the preference and no rebuild would follow.
        Button autoOnOpen = addButton(card, autoOnOpenLabel(), v -> {
            prefs.edit().putBoolean(PREF_AUTO_ON_OPEN,
                    !prefs.getBoolean(PREF_AUTO_ON_OPEN, true)).apply();
            ((Button) v).setText(autoOnOpenLabel());
        });
        UiTheme.styleGhostButton(this, autoOnOpen);
    }

    private String autoOnOpenLabel() {
        return "Turn on when the app opens: "
                + (prefs.getBoolean(PREF_AUTO_ON_OPEN, true) ? "On" : "Off");
    }

    /**
     * Calls the server logout only when a device token and a client both exist. It then clears the
     * configuration and disarms whatever the server answered, and only NETWORK_ERROR changes the
     * message.
     */
    private void signOut() {
        message = null;
        background.execute(() -> {
            String token = configStore.load().map(StoredConfig::getDeviceToken).orElse(null);
            AccountClient.LogoutOutcome outcome = token == null || accountClient == null
                    ? null : accountClient.logout(token);
            // Cleared before disarming, so the following snapshot finds no configuration and shows
            // setup.
            configStore.clear();
            ProtectionVpnService.LocalBinder service = binder;
            if (service != null) {
                service.disarm();
            }
            String text = outcome == AccountClient.LogoutOutcome.NETWORK_ERROR
                    ? "Signed out on this TV. The JammerVPN server could not be reached, so "
                    + "this TV may still be listed on your account."
                    : "Signed out.";
            main.post(() -> {
                message = text;
                refresh();
            });
        });
    }

    /**
     * Adds a card only for RESTART_PENDING or SETUP_COMPLETE; other cards add nothing.
     */
    private void buildRestartCard(RestartSetupPolicy.Card card, RestartSetupPolicy.Saved saved) {
        if (card == RestartSetupPolicy.Card.RESTART_PENDING) {
            LinearLayout restart = addCard("Restart this TV");
            addText(restart, "Restart the TV once to see that protection comes back by itself.");
        } else if (card == RestartSetupPolicy.Card.SETUP_COMPLETE) {
            LinearLayout done = addCard("Setup complete");
            addText(done, "Protection came back by itself after the restart.");
            UiTheme.stylePrimaryButton(this, addButton(done, "Done", v -> background.execute(() -> {
                // The restart store is cleared only when acknowledging returns Saved.NONE; a
                // refresh follows either way.
                if (RestartSetupPolicy.onConfirmationAcknowledged(saved)
                        == RestartSetupPolicy.Saved.NONE) {
                    restartStore.clear();
                }
                main.post(this::refresh);
            })), false);
        }
    }
}
