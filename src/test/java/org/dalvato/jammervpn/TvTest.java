/*
 * Before each test, starts the account server, boots a device and opens a ConfigStore in the app's
 * no-backup directory with a keystore cipher. After each test, closes the device and then the
 * server.
 */
package org.dalvato.jammervpn;

import android.content.Intent;

import org.dalvato.jammervpn.host.AccountServer;
import org.dalvato.jammervpn.host.Device;
import org.junit.After;
import org.junit.Before;

/** A booted TV with the account server up, for the tests that run the app's jobs. */
abstract class TvTest {
    AccountServer server;
    Device device;
    ConfigStore store;

    @Before
    public void boot() throws Exception {
        server = AccountServer.start();
        device = Device.boot();
        store = new ConfigStore(device.app.getNoBackupFilesDir(), new AndroidKeystoreConfigCipher());
    }

    @After
    public void shutDown() {
        device.close();
        server.close();
    }

    /**
     * Binds afresh on every call and casts the binder to the service's local interface.
     */
    ProtectionVpnService.LocalBinder service() {
        return (ProtectionVpnService.LocalBinder) device.protection.get().onBind(new Intent());
    }

    void awaitState(TunnelController.State state) {
        // Each poll goes through service(), so the state is read from a fresh bind every time.
        Device.await(() -> service().getState() == state);
    }
}
