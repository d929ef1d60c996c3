/*
 * Watches ProtectionVpnService while armed and asks GuardPolicy whether to start it again. Clients
 * push arm state and expected-shutdown notices through the GuardApi proxy. GuardApiBinder reads
 * them on a binder thread and posts the work to the main looper. Link callbacks, death notices,
 * unbind and start attempts also run there, so policy and link fields change on one thread. Each
 * event goes to the policy, and apply carries out the returned decision: it posts, delays or
 * cancels the single startAttempt runnable, or it drops the link and stops the service.
 */
package org.dalvato.jammervpn;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

/**
 * JammerVPN Guard service. The main app pushes arm state and shutdown intent through a compact
 * IPC API. While armed it keeps a binding to the main VPN service; when that binding drops, the
 * guard policy decides whether to start the main VPN service again (not the UI process).
 */
public final class GuardService extends Service {
    public static final String ACTION_GUARD_BIND =
            "org.dalvato.jammervpn.action.GUARD_BIND";
    public static final String ACTION_PROTECTION_LINK =
            "org.dalvato.jammervpn.action.GUARD_PROTECTION_LINK";
    public static final String RESTART_REASON = "guard_restart";
    static final int TRANSACTION_SET_ARMED = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_EXPECT_SHUTDOWN = IBinder.FIRST_CALL_TRANSACTION + 1;

    /**
     * SystemClock.elapsedRealtime counts from boot and does not jump with wall-clock changes, so
     * the policy's timings stay monotonic.
     */
    private final GuardPolicy policy = new GuardPolicy(SystemClock::elapsedRealtime);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance lets removeCallbacks cancel a pending attempt, so apply keeps at
     * most one start queued.
     */
    private final Runnable startAttempt = this::attemptStartMain;
    private boolean protectionLinkBound;
    private IBinder protectionLinkBinder;
    private final IBinder.DeathRecipient protectionDeath = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // binderDied runs on a binder thread, so both steps are posted to the main looper; the
            // policy hears of the drop before the link is released.
            main.post(() -> apply(policy.onMainLinkDropped()));
            main.post(GuardService.this::teardownProtectionLink);
        }
    };

    private final ServiceConnection protectionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Report the link to the policy and watch the main service's binder for death.
            apply(policy.onMainLinkEstablished());
            try {
                // If linkToDeath throws, for instance because the service has already died, the
                // binder field stays null so teardown skips unlinking, while the binding itself
                // remains.
                service.linkToDeath(protectionDeath, 0);
                protectionLinkBinder = service;
            } catch (Exception unlinked) {
                protectionLinkBinder = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            apply(policy.onMainLinkDropped());
            // Unbinding here means Android will not deliver the connection again if the service
            // comes back; a later arm push must bind again.
            teardownProtectionLink();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new GuardApiBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        main.post(() -> apply(policy.onGuardUnboundFromMain()));
        // Returning false asks Android not to call onRebind when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(startAttempt);
        teardownProtectionLink();
        super.onDestroy();
    }

    private void ensureProtectionLink() {
        if (protectionLinkBound) {
            return;
        }
        Intent intent = new Intent(this, ProtectionVpnService.class);
        intent.setAction(ACTION_PROTECTION_LINK);
        try {
            // Without BIND_AUTO_CREATE this bind does not create ProtectionVpnService, and the
            // connection arrives only while that service runs. BIND_WAIVE_PRIORITY keeps the
            // binding from raising that process's priority.
            protectionLinkBound = bindService(
                    intent, protectionConnection, Context.BIND_WAIVE_PRIORITY);
        } catch (Exception denied) {
            protectionLinkBound = false;
        }
    }

    private void teardownProtectionLink() {
        // Unlinking before unbinding stops a later death of that process from reporting a drop for
        // a link already given up. A second call finds a null binder and a false flag and does
        // nothing.
        IBinder binder = protectionLinkBinder;
        protectionLinkBinder = null;
        if (binder != null) {
            try {
                binder.unlinkToDeath(protectionDeath, 0);
            } catch (Exception ignored) {
            }
        }
        if (protectionLinkBound) {
            protectionLinkBound = false;
            try {
                unbindService(protectionConnection);
            } catch (Exception ignored) {
            }
        }
    }

    private void attemptStartMain() {
        // Starts as true so any exception counts as a failed start; the outcome goes to the policy
        // either way.
        boolean failed = true;
        try {
            Intent intent = new Intent(this, ProtectionVpnService.class);
            intent.setAction(ProtectionVpnService.ACTION_AUTO_ARM);
            intent.putExtra(ProtectionVpnService.EXTRA_AUTO_ARM_REASON, RESTART_REASON);
            startForegroundService(intent);
            failed = false;
        } catch (Exception blocked) {
            // Start was refused; the policy decides whether and when to retry.
        }
        apply(policy.onStartOutcome(failed));
    }

    private void apply(GuardPolicy.Decision decision) {
        switch (decision.type) {
            case START_MAIN_NOW:
                // Posting instead of calling directly keeps the attempt cancellable and runs it
                // after the current main-thread work.
                main.removeCallbacks(startAttempt);
                main.post(startAttempt);
                break;
            case RETRY_START_AFTER_MS:
                main.removeCallbacks(startAttempt);
                main.postDelayed(startAttempt, decision.retryDelayMs);
                break;
            case STOP_GUARD:
                main.removeCallbacks(startAttempt);
                teardownProtectionLink();
                // stopSelf ends only the started state; while clients remain bound, Android keeps
                // the service alive.
                stopSelf();
                break;
            default:
                break;
        }
    }

    /** Server side of the guard API; handles the one-way transactions sent by {@link GuardApi}. */
    final class GuardApiBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == TRANSACTION_SET_ARMED) {
                // Any nonzero int counts as armed; the parcel is read here on the binder thread,
                // before the work is posted.
                boolean armed = data.readInt() != 0;
                main.post(() -> {
                    apply(policy.onArmedPushed(armed));
                    if (armed) {
                        ensureProtectionLink();
                    } else {
                        teardownProtectionLink();
                    }
                });
                return true;
            }
            if (code == TRANSACTION_EXPECT_SHUTDOWN) {
                main.post(() -> {
                    apply(policy.onExpectShutdownPushed());
                    teardownProtectionLink();
                });
                return true;
            }
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Client proxy for the guard API. */
    public static final class GuardApi {
        private final IBinder binder;

        public GuardApi(IBinder binder) {
            this.binder = binder;
        }

        public void setArmed(boolean armed) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInt(armed ? 1 : 0);
                // FLAG_ONEWAY returns without waiting for the guard. One-way calls on the same
                // binder arrive in the order sent, so setArmed followed by expectShutdown is
                // handled in that order. Failures such as a dead guard are swallowed.
                binder.transact(TRANSACTION_SET_ARMED, data, null, IBinder.FLAG_ONEWAY);
            } catch (Exception ignored) {
            } finally {
                data.recycle();
            }
        }

        public void expectShutdown() {
            Parcel data = Parcel.obtain();
            try {
                binder.transact(TRANSACTION_EXPECT_SHUTDOWN, data, null,
                        IBinder.FLAG_ONEWAY);
            } catch (Exception ignored) {
            } finally {
                data.recycle();
            }
        }
    }
}
