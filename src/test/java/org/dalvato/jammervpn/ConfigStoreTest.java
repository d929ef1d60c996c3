/*
 * Exercises the encrypted configuration file through a reversible test cipher. It covers a save
 * and load round trip, the older envelope versions, the deletion of files that cannot be read, and
 * the keeping of a file whose key is unavailable. Envelopes written by hand are one version byte
 * followed by the sealed body. That body's plaintext is a run of length-prefixed UTF-8 fields.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Optional;

import javax.crypto.AEADBadTagException;

public class ConfigStoreTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The cipher reads this on each decrypt, so setting it to false makes decryption fail without
     * touching the file.
     */
    private boolean keyAvailable = true;

    /**
     * Reverses bytes and fails the tag check of anything without its leading 0x55 marker, or
     * finds no key while keyAvailable is false, so decryption can fail.
     */
    private final ConfigStore.Cipher cipher = new ConfigStore.Cipher() {
        @Override
        public byte[] encrypt(byte[] plaintext) {
            // The first byte holds the marker and the plaintext follows reversed, so {1,2,3} seals
            // to {0x55,3,2,1}.
            byte[] out = new byte[plaintext.length + 1];
            out[0] = 0x55;
            for (int i = 0; i < plaintext.length; i++) {
                out[i + 1] = plaintext[plaintext.length - 1 - i];
            }
            return out;
        }

        @Override
        public byte[] decrypt(byte[] sealed) throws GeneralSecurityException {
            if (!keyAvailable) {
                throw new GeneralSecurityException("keystore unavailable");
            }
            // This exception type differs from the one for a missing key, and the tests below show
            // the two outcomes: a tampered file is deleted, while a file whose key is missing is
            // kept.
            if (sealed.length == 0 || sealed[0] != 0x55) {
                throw new AEADBadTagException("tampered");
            }
            // Reverses every byte after the marker back into the plaintext.
            byte[] out = new byte[sealed.length - 1];
            for (int i = 0; i < out.length; i++) {
                out[i] = sealed[sealed.length - 1 - i];
            }
            return out;
        }
    };

    /**
     * A new store is built on each call, so only the file carries state from one call to the next.
     */
    private ConfigStore store() {
        return new ConfigStore(folder.getRoot(), cipher);
    }

    private File file() {
        return new File(folder.getRoot(), ConfigStore.FILE_NAME);
    }

    /**
     * Each field is a four-byte big-endian length followed by its UTF-8 bytes.
     */
    private void writeEnvelope(int version, String... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : fields) {
            byte[] utf8 = field.getBytes(StandardCharsets.UTF_8);
            out.writeInt(utf8.length);
            out.write(utf8);
        }
        try (FileOutputStream file = new FileOutputStream(file())) {
            // Only the low eight bits of the version are written, as a single byte ahead of the
            // sealed body.
            file.write(version);
            file.write(cipher.encrypt(bytes.toByteArray()));
        }
    }

    @Test
    public void savedConfigurationsLoadBackWhole() throws Exception {
        StoredConfig config = new StoredConfig("[Interface]", "a.b", "c.d", "token",
                Arrays.asList("203.0.113.0/24", "198.18.0.0/16"));
        store().save(config);

        // The loaded value must equal the saved one, bypass routes included.
        assertEquals(Optional.of(config), store().load());
        // A null token and an empty route list are saved here, and both load back as null.
        store().save(new StoredConfig("[Interface]", "a.b", "c.d", null, Arrays.asList()));
        StoredConfig bare = store().load().orElseThrow();
        assertNull(bare.getDeviceToken());
        assertNull(bare.getBypassRoutes());
        store().clear();
        assertFalse(store().exists());
    }

    @Test
    public void legacyEnvelopesStillLoad() throws Exception {
        // Legacy envelopes carry three or four fields and no route list, and they load into the
        // matching shorter constructors.
        writeEnvelope(ConfigStore.LEGACY_ENVELOPE_VERSION, "cfg", "a.b", "c.d");
        assertEquals(new StoredConfig("cfg", "a.b", "c.d"), store().load().orElseThrow());

        writeEnvelope(ConfigStore.LEGACY_TOKEN_ENVELOPE_VERSION, "cfg", "a.b", "c.d", "tok");
        assertEquals(new StoredConfig("cfg", "a.b", "c.d", "tok"), store().load().orElseThrow());
    }

    @Test
    public void unreadableFilesAreDeleted() throws Exception {
        // Each entry must fail to parse: a route list with a trailing comma, an extra sixth field,
        // an empty config text, and too few fields.
        String[][] broken = {
                {"cfg", "a.b", "c.d", "tok", "1.2.3.0/24,"},
                {"cfg", "a.b", "c.d", "tok", "", "extra"},
                {"", "a.b", "c.d", "tok", ""},
                {"cfg", "a.b"},
        };
        for (String[] fields : broken) {
            writeEnvelope(ConfigStore.ENVELOPE_VERSION, fields);
            // A file that decrypts but does not parse is both ignored and deleted.
            assertFalse(Arrays.toString(fields), store().load().isPresent());
            assertFalse(file().exists());
        }
        // A version byte the store does not know is refused.
        writeEnvelope(9, "cfg", "a.b", "c.d", "tok", "");
        assertFalse(store().load().isPresent());
        // The body's first byte is not 0x55, so the test cipher fails its tag check, and this file
        // is deleted too.
        try (FileOutputStream file = new FileOutputStream(file())) {
            file.write(new byte[]{ConfigStore.ENVELOPE_VERSION, 0x7f, 1, 2});
        }
        assertFalse(store().load().isPresent());
        assertTrue(!file().exists());
    }

    @Test
    public void aConfigurationWhoseKeyIsUnavailableIsKeptForLater() throws Exception {
        StoredConfig config = new StoredConfig("[Interface]", "a.b", "c.d", "token", null);
        store().save(config);
        // With the key unavailable, load returns empty but the file stays on disk. Once the key is
        // back, the same configuration loads whole.
        keyAvailable = false;
        assertFalse(store().load().isPresent());
        assertTrue(store().exists());

        keyAvailable = true;
        assertEquals(Optional.of(config), store().load());
    }
}
