/*
 * Each rule is fed fixed clock values and flags, so its output can be checked exactly. The guard
 * reads time through a supplier over the now field, which the test moves by hand. Only the
 * restart-setup record touches the disk, through a temporary folder.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The pure policies the service, the guard and the screen decide by. */
public class PolicyTest {
    /**
     * Short names for the three tunnel states used throughout.
     */
    private static final TunnelController.State DISARMED = TunnelController.State.DISARMED;
    private static final TunnelController.State BLOCKED = TunnelController.State.ARMED_BLOCKED;
    private static final TunnelController.State TUNNEL = TunnelController.State.ARMED_TUNNEL;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The clock the guard policy reads through its supplier, advanced directly by the test.
     */
    private long now;

    @Test
    public void healthPolicyBacksOffUntilAFreshHandshake() {
        HealthPolicy policy = new HealthPolicy();
        // While blocked with no handshake, the engine is started and then started again after
        // growing gaps. The first start is at 1 000, the next 5 000 ms later at 6 000, and a third
        // 10 000 ms after that at 16 000; each millisecond before is NONE.
        assertEquals(HealthPolicy.Action.START_ENGINE, policy.onTick(1_000, BLOCKED, false, 0));
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(5_999, BLOCKED, false, 0));
        assertEquals(HealthPolicy.Action.START_ENGINE, policy.onTick(6_000, BLOCKED, false, 0));
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(15_999, BLOCKED, false, 0));
        assertEquals(HealthPolicy.Action.START_ENGINE, policy.onTick(16_000, BLOCKED, false, 0));
        // A handshake while blocked stops further starts.
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(17_000, BLOCKED, true, 0));

        // A tunnel is judged by its handshake, or by its start while it has none.
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(20_000, TUNNEL, false, 19_000));
        // A tunnel whose last handshake is at 19 000 is restarted at 199 001, 180 001 ms later. A
        // handshake at 199 000 makes it fresh again.
        assertEquals(HealthPolicy.Action.RESTART_ENGINE, policy.onTick(199_001, TUNNEL, false, 19_000));
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(199_002, TUNNEL, false, 199_000));
        // A disarmed tunnel gets NONE.
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(300_000, DISARMED, false, 0));
        // A handshake of 0 means none, so the start time counts instead. Here 580 001 is 180 001
        // ms after 400 000, the same margin as above.
        assertEquals(HealthPolicy.Action.NONE, policy.onTick(400_000, TUNNEL, false, 0));
        assertEquals(HealthPolicy.Action.RESTART_ENGINE, policy.onTick(580_001, TUNNEL, false, 0));
    }

    @Test
    public void guardRestartsWithinItsStreakAndRetriesFailedStarts() {
        // Time comes from the now field, so the streak window is crossed by adding to it.
        GuardPolicy policy = new GuardPolicy(() -> now);
        // Before any armed push, a dropped link brings no action.
        assertEquals(GuardPolicy.Decision.Type.NONE, policy.onMainLinkDropped().type);
        policy.onArmedPushed(true);
        // Each established-then-dropped cycle asks for an immediate start, and a second drop with
        // no new link asks for nothing. This holds for MAX_CONSECUTIVE_RESTARTS cycles.
        for (int i = 0; i < GuardPolicy.MAX_CONSECUTIVE_RESTARTS; i++) {
            policy.onMainLinkEstablished();
            assertEquals(GuardPolicy.Decision.Type.START_MAIN_NOW, policy.onMainLinkDropped().type);
            assertEquals(GuardPolicy.Decision.Type.NONE, policy.onMainLinkDropped().type);
        }
        // One more restart inside the same window stops the guard instead.
        policy.onMainLinkEstablished();
        assertEquals(GuardPolicy.Decision.Type.STOP_GUARD, policy.onMainLinkDropped().type);
        // Once a full window has passed, the streak starts over.
        now += GuardPolicy.RESTART_STREAK_WINDOW_MS;
        policy.onMainLinkEstablished();
        assertEquals(GuardPolicy.Decision.Type.START_MAIN_NOW, policy.onMainLinkDropped().type);

        // Failed starts are retried after each listed delay in turn, and the guard stops when the
        // list runs out. After that, a dropped link brings nothing until armed is pushed again.
        for (long delay : GuardPolicy.RETRY_DELAYS_MS) {
            GuardPolicy.Decision retry = policy.onStartOutcome(true);
            assertEquals(GuardPolicy.Decision.Type.RETRY_START_AFTER_MS, retry.type);
            assertEquals(delay, retry.retryDelayMs);
        }
        assertEquals(GuardPolicy.Decision.Type.STOP_GUARD, policy.onStartOutcome(true).type);
        policy.onMainLinkEstablished();
        assertEquals(GuardPolicy.Decision.Type.NONE, policy.onMainLinkDropped().type);

        policy.onArmedPushed(true);
        // While armed, an unbind alone brings NONE. Once shutdown is expected, the guard is
        // stopped, drops bring NONE, and a later unbind also stops it.
        assertEquals(GuardPolicy.Decision.Type.NONE, policy.onGuardUnboundFromMain().type);
        assertEquals(GuardPolicy.Decision.Type.STOP_GUARD, policy.onExpectShutdownPushed().type);
        assertEquals(GuardPolicy.Decision.Type.NONE, policy.onMainLinkDropped().type);
        assertEquals(GuardPolicy.Decision.Type.STOP_GUARD, policy.onGuardUnboundFromMain().type);
    }

    @Test
    public void autoArmChecksProfileThenConsentThenEachApp() {
        // The arguments are the profile flag, consent, then each package with its installed flag.
        // The checks run in that order, the first failing one decides, and a missing app is named
        // by its package.
        assertEquals(AutoArmPolicy.Type.NOT_CONFIGURED,
                AutoArmPolicy.decide(false, false, "", false, "", false).getType());
        assertEquals(AutoArmPolicy.Type.NEEDS_CONSENT,
                AutoArmPolicy.decide(true, false, "a.b", false, "c.d", false).getType());
        AutoArmPolicy.Decision missing = AutoArmPolicy.decide(true, true, "a.b", false, "c.d", false);
        assertEquals(AutoArmPolicy.Type.PACKAGE_MISSING, missing.getType());
        assertEquals("a.b", missing.getMissingPackage());
        assertEquals("c.d", AutoArmPolicy.decide(true, true, "a.b", true, "c.d", false)
                .getMissingPackage());
        AutoArmPolicy.Decision arm = AutoArmPolicy.decide(true, true, "a.b", true, "c.d", true);
        assertEquals(AutoArmPolicy.Type.ARM, arm.getType());
        assertNull(arm.getMissingPackage());
    }

    @Test
    public void openingTheAppArmsOnlyWhenWantedAndNeeded() {
        // In these cases, arming is direct when the first three flags hold and the fourth is
        // false. With the third false, consent is requested first. The result is NONE when the
        // first or second flag is false, or when the fourth is true.
        assertEquals(AppOpenAutoArmPolicy.Action.AUTO_ARM, AppOpenAutoArmPolicy.decide(true, true, true, false));
        assertEquals(AppOpenAutoArmPolicy.Action.REQUEST_CONSENT_THEN_AUTO_ARM,
                AppOpenAutoArmPolicy.decide(true, true, false, false));
        assertEquals(AppOpenAutoArmPolicy.Action.NONE, AppOpenAutoArmPolicy.decide(false, true, true, false));
        assertEquals(AppOpenAutoArmPolicy.Action.NONE, AppOpenAutoArmPolicy.decide(true, true, false, true));
        assertEquals(AppOpenAutoArmPolicy.Action.NONE, AppOpenAutoArmPolicy.decide(true, false, false, false));
    }

    @Test
    public void revocationOnlyActsOnRevokedAndChecksAreSpaced() {
        // Only a revoked outcome acts, returning STOP_ENGINE_KEEP_ANCHOR. A transient failure
        // changes nothing.
        assertEquals(RevocationPolicy.Action.STOP_ENGINE_KEEP_ANCHOR,
                RevocationPolicy.onOutcome(RevocationPolicy.DeviceCheckOutcome.REVOKED));
        assertEquals(RevocationPolicy.Action.NONE,
                RevocationPolicy.onOutcome(RevocationPolicy.DeviceCheckOutcome.TRANSIENT_FAILURE));
        // A last check at 0 makes a check due at once. Otherwise a check is due exactly
        // MIN_CHECK_INTERVAL_MS after the last one, and not a millisecond sooner.
        assertTrue(RevocationPolicy.shouldCheck(5, 0));
        assertFalse(RevocationPolicy.shouldCheck(1000 + RevocationPolicy.MIN_CHECK_INTERVAL_MS - 1, 1000));
        assertTrue(RevocationPolicy.shouldCheck(1000 + RevocationPolicy.MIN_CHECK_INTERVAL_MS, 1000));
    }

    @Test
    public void restartSetupConfirmsOnceAfterABootWithTheVpnReady() throws Exception {
        RestartSetupStore store = new RestartSetupStore(folder.getRoot());
        assertEquals(RestartSetupPolicy.Saved.NONE, store.load().saved);
        // A pending record keeps its wall-clock time, 5 000 here.
        store.savePending(5_000);
        RestartSetupStore.State pending = store.load();
        assertEquals(RestartSetupPolicy.Saved.PENDING, pending.saved);
        assertEquals(5_000, pending.pendingSinceWallClockMs);

        // The pending record is met only when the first time value, 6 000, passes the pending time
        // of 5 000 and the ready flag holds. At 4 000, or when not ready, it stays pending.
        assertEquals(RestartSetupPolicy.Step.PENDING,
                RestartSetupPolicy.evaluate(pending.saved, 4_000, 5_000, true));
        assertEquals(RestartSetupPolicy.Step.SATISFIED_CONFIRM_ONCE,
                RestartSetupPolicy.evaluate(pending.saved, 6_000, 5_000, true));
        assertEquals(RestartSetupPolicy.Step.PENDING,
                RestartSetupPolicy.evaluate(pending.saved, 6_000, 5_000, false));
        // The restart card shows for a pending step only when the flag is false. A satisfied step
        // shows the completion card.
        assertEquals(RestartSetupPolicy.Card.RESTART_PENDING,
                RestartSetupPolicy.card(RestartSetupPolicy.Step.PENDING, false));
        assertEquals(RestartSetupPolicy.Card.NONE,
                RestartSetupPolicy.card(RestartSetupPolicy.Step.PENDING, true));
        assertEquals(RestartSetupPolicy.Card.SETUP_COMPLETE,
                RestartSetupPolicy.card(RestartSetupPolicy.Step.SATISFIED_CONFIRM_ONCE, true));

        // A boot turns a pending record into satisfied and leaves NONE as NONE.
        assertEquals(RestartSetupPolicy.Saved.SATISFIED, RestartSetupPolicy.onBootCompleted(pending.saved));
        assertEquals(RestartSetupPolicy.Saved.NONE,
                RestartSetupPolicy.onBootCompleted(RestartSetupPolicy.Saved.NONE));
        store.saveSatisfied();
        // A stored satisfied record confirms even with both time values at 0.
        assertEquals(RestartSetupPolicy.Step.SATISFIED_CONFIRM_ONCE,
                RestartSetupPolicy.evaluate(store.load().saved, 0, 0, true));
        store.clear();
        assertEquals(RestartSetupPolicy.Saved.NONE, store.load().saved);

        // A file whose text is not a number loads with a pending time of 0 instead of throwing.
        try (FileOutputStream file = new FileOutputStream(
                new File(folder.getRoot(), "jammervpn-restart-setup.txt"))) {
            file.write("pending soon".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(0, store.load().pendingSinceWallClockMs);
    }
}
