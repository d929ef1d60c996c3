/*
 * Exercises AccountClient through AccountHttpClient and OrgAccountJsonCodec against a local
 * AccountServer. The server is started before each test and closed after it, and the client is
 * pinned to the build's SPKI pin. The tests check that pairing records the device's key and label,
 * that logout frees the slot and voids the token, and that revocation is reported. They also check
 * how server failures map to login outcomes, and that a client pinned to another key gets
 * NETWORK_ERROR with nothing registered.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wireguard.crypto.KeyPair;

import org.dalvato.jammervpn.host.AccountServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Base64;

/** The account API client against the account server stand-in, over pinned HTTPS. */
public class AccountApiTest {
    private AccountServer server;
    private AccountClient client;

    @Before
    public void start() throws Exception {
        server = AccountServer.start();
        client = clientPinnedTo(BuildConfig.ACCOUNT_SPKI_PIN_B64);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Takes the pin as a parameter so one test can build a client pinned to a different key.
     */
    private static AccountClient clientPinnedTo(String pin) throws Exception {
        return new AccountClient(
                new AccountHttpClient(BuildConfig.ACCOUNT_BASE_URL, BuildConfig.ACCOUNT_HOST, pin),
                new OrgAccountJsonCodec());
    }

    /**
     * A fresh public key for each call.
     */
    private static String newKey() {
        return new KeyPair().getPublicKey().toBase64();
    }

    private AccountClient.LoginResult login(String password) {
        return client.login("demo", password, "Living room TV", newKey());
    }

    @Test
    public void loginPairsTheDeviceUnderItsKeyAndName() throws Exception {
        KeyPair keyPair = new KeyPair();
        AccountClient.LoginResult result = client.login("demo", "jammer-demo", "Living room TV",
                keyPair.getPublicKey().toBase64());

        assertEquals(AccountClient.LoginOutcome.SUCCESS, result.outcome);
        AccountServer.Device paired = server.devices().get(0);
        assertEquals(keyPair.getPublicKey().toBase64(), paired.publicKey);
        assertEquals("Living room TV", paired.label);
        assertEquals(paired.id, result.deviceId);
        // Strict validation of the issued configuration yields a non-null list of bypass routes.
        assertNotNull(PairedConfigValidator.validateStrict(result.config).getBypassRoutes());
    }

    @Test
    public void logoutEndsTheTokenAndFreesTheDevice() {
        String token = login("jammer-demo").deviceToken;

        assertEquals(AccountClient.LogoutOutcome.LOGGED_OUT, client.logout(token));
        assertTrue(server.devices().isEmpty());
        // The same token used a second time is rejected.
        assertEquals(AccountClient.LogoutOutcome.INVALID_TOKEN, client.logout(token));
    }

    @Test
    public void deviceIsActiveUntilTheOperatorRevokesIt() {
        AccountClient.LoginResult paired = login("jammer-demo");
        AccountClient.DeviceResult active = client.device(paired.deviceToken);
        assertEquals(AccountClient.DeviceOutcome.ACTIVE, active.outcome);
        assertEquals(paired.config.getAddress(), active.config.getAddress());

        // After the server's revoke command for the account, the device lookup reports REVOKED.
        server.command("revoke demo");
        assertEquals(AccountClient.DeviceOutcome.REVOKED, client.device(paired.deviceToken).outcome);
    }

    @Test
    public void loginFailuresMapToTheirOutcomes() {
        // A null user name comes back as BAD_RESPONSE rather than as a credential failure.
        assertEquals(AccountClient.LoginOutcome.BAD_RESPONSE,
                client.login(null, "jammer-demo", "tv", newKey()).outcome);
        assertEquals(AccountClient.LoginOutcome.INVALID_CREDENTIALS, login("wrong").outcome);

        // Two successful pairings reach the limit of two reported in maxDevices, so the third is
        // refused with DEVICE_LIMIT.
        login("jammer-demo");
        login("jammer-demo");
        AccountClient.LoginResult full = login("jammer-demo");
        assertEquals(AccountClient.LoginOutcome.DEVICE_LIMIT, full.outcome);
        assertEquals(2, full.maxDevices);

        // Five wrong passwords in a row lock the account, even for the correct password, with a
        // retry time above zero and at most 15 minutes.
        for (int i = 0; i < 5; i++) {
            login("wrong");
        }
        AccountClient.LoginResult locked = login("jammer-demo");
        assertEquals(AccountClient.LoginOutcome.LOCKED, locked.outcome);
        assertTrue(locked.retryAfterSeconds > 0 && locked.retryAfterSeconds <= 15 * 60);

        AccountClient.LoginResult limited = locked;
        // Logs in up to 30 more times until the server rate-limits, then expects a retry time
        // above zero and at most 60 seconds.
        for (int i = 0; i < 30 && limited.outcome != AccountClient.LoginOutcome.RATE_LIMITED; i++) {
            limited = login("jammer-demo");
        }
        assertEquals(AccountClient.LoginOutcome.RATE_LIMITED, limited.outcome);
        assertTrue(limited.retryAfterSeconds > 0 && limited.retryAfterSeconds <= 60);
    }

    @Test
    public void aServerWhoseKeyDoesNotMatchThePinIsRefused() throws Exception {
        // The pin is not that of the server's key, so the pinned connection fails before any
        // request reaches the server.
        AccountClient pinnedElsewhere =
                clientPinnedTo(Base64.getEncoder().encodeToString(new byte[32]));

        assertEquals(AccountClient.LoginOutcome.NETWORK_ERROR,
                pinnedElsewhere.login("demo", "jammer-demo", "tv", newKey()).outcome);
        assertTrue(server.devices().isEmpty());
    }
}
