/*
 * Handles only the ACTION_MY_PACKAGE_REPLACED broadcast, asking ProtectionVpnService to auto-arm
 * with reason "self_update"; a null intent or any other action is ignored.
 */
package org.dalvato.jammervpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Requests an auto-arm after JammerVPN itself has been updated (MY_PACKAGE_REPLACED).
 */
public final class SelfUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent == null ? null : intent.getAction())) {
            return;
        }
        ProtectionVpnService.requestAutoArm(context, "self_update");
    }
}
