package org.dalvato.jammervpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to the two boot broadcasts: records the boot for the restart setup
 * step and requests auto-arm.
 */
public final class BootReceiver extends BroadcastReceiver {
    /** Quick-boot variant of the boot-completed broadcast. */
    static final String ACTION_QUICKBOOT_POWERON =
            "android.intent.action.QUICKBOOT_POWERON";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action is ignored like any other broadcast.
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !ACTION_QUICKBOOT_POWERON.equals(action)) {
            return;
        }
        // Runs first, and its failures are swallowed, so the auto-arm request below always runs.
        markRestartStepBootSeen(context);
        ProtectionVpnService.requestAutoArm(context, "boot");
    }

    /** Marks the restart setup step satisfied when the policy says a boot changes it. */
    private static void markRestartStepBootSeen(Context context) {
        try {
            RestartSetupStore store =
                    new RestartSetupStore(context.getNoBackupFilesDir());
            RestartSetupStore.State state = store.load();
            // Saves only when the policy changes the saved value, so a boot with nothing to change
            // writes nothing.
            if (RestartSetupPolicy.onBootCompleted(state.saved) != state.saved) {
                store.saveSatisfied();
            }
        } catch (Exception ignored) {
            // The receiver must never crash; the auto-arm request still runs.
        }
    }
}
