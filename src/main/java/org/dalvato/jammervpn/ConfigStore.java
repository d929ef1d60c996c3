/*
 * Keeps one StoredConfig as an encrypted file in the given directory. save serializes the fields
 * as length-prefixed UTF-8 strings, encrypts them through the injected Cipher, and writes a
 * one-byte envelope version and the ciphertext to a temporary file, which is then renamed onto the
 * store file. load reverses this and accepts three envelope versions whose payloads differ only in
 * trailing fields. A malformed envelope, or one that fails its tag check, is deleted, while a
 * failed read or an unavailable key leaves the file for a later load. File access in save, load,
 * exists and clear is serialized on one per-instance lock, and save encrypts before taking it.
 */
package org.dalvato.jammervpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.AEADBadTagException;

/**
 * File-backed encrypted store dedicated to Jammer-managed tunnel configs.
 */
public final class ConfigStore {
    static final String FILE_NAME = "jammervpn-config.bin";
    static final String TEMP_FILE_NAME = "jammervpn-config.bin.tmp";
    /**
     * Versions gate the trailing payload fields: version 1 has three strings, version 2 adds the
     * device token, and version 3 adds the bypass-route field.
     */
    static final int ENVELOPE_VERSION = 3;
    static final int LEGACY_ENVELOPE_VERSION = 1;
    static final int LEGACY_TOKEN_ENVELOPE_VERSION = 2;

    /**
     * load treats AEADBadTagException from decrypt as corrupt data and deletes the file, and
     * treats any other GeneralSecurityException as a key that may return later.
     */
    public interface Cipher {
        byte[] encrypt(byte[] plaintext) throws GeneralSecurityException;

        byte[] decrypt(byte[] ciphertext) throws GeneralSecurityException;
    }

    private final File directory;
    private final Cipher cipher;
    /**
     * Guards both the store file and the temporary file, so a load never sees a half-written
     * temporary file being renamed in the same instance.
     */
    private final Object ioLock = new Object();

    public ConfigStore(File directory, Cipher cipher) {
        this.directory = Objects.requireNonNull(directory, "directory");
        this.cipher = Objects.requireNonNull(cipher, "cipher");
    }

    public void save(StoredConfig config) throws IOException {
        Objects.requireNonNull(config, "config");

        byte[] plaintext;
        byte[] encrypted;
        try {
            plaintext = serialize(config);
            // Serialization and encryption run before the lock is taken, so a slow cipher does not
            // block concurrent loads.
            encrypted = cipher.encrypt(plaintext);
        } catch (GeneralSecurityException ignored) {
            throw new IOException("configuration could not be encrypted");
        }

        synchronized (ioLock) {
            ensureDirectoryAvailable();
            File file = storeFile();
            File temporary = tempFile();

            // Opening with append set to false truncates any temporary file left by an earlier
            // failed save.
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                // write(int) emits only the low byte, so the version takes exactly one byte ahead
                // of the ciphertext.
                output.write(ENVELOPE_VERSION);
                output.write(encrypted);
                output.flush();
                try {
                    // The sync runs before the rename, so the file that takes the final name has
                    // its bytes flushed where the filesystem supports it.
                    output.getFD().sync();
                } catch (IOException ignored) {
                    // Best-effort durability where the local filesystem surfaces it.
                }
            } catch (IOException ignored) {
                // The partial temporary file is removed, so the next save or load does not meet
                // it.
                temporary.delete();
                throw new IOException("configuration could not be written");
            }

            // Permissions are narrowed while the file still has its temporary name, before it
            // replaces the store file.
            makeOwnerPrivate(temporary);
            // When the rename fails, the temporary copy is deleted and the caller gets an
            // IOException.
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new IOException("configuration could not be stored atomically");
            }
        }
    }

    public Optional<StoredConfig> load() {
        synchronized (ioLock) {
            File file = storeFile();
            // A missing store file is the normal unconfigured case and yields an empty result, not
            // an error.
            if (!file.isFile()) {
                return Optional.empty();
            }

            byte[] bytes;
            try {
                bytes = readAll(file);
            } catch (IOException unreadable) {
                // A failed read may pass, so the stored file stays for the next load.
                return Optional.empty();
            }
            try {
                // Anything but the three known version bytes, or an empty file, counts as
                // malformed and reaches the deleting catch.
                if (bytes.length < 1 || (bytes[0] != ENVELOPE_VERSION
                        && bytes[0] != LEGACY_TOKEN_ENVELOPE_VERSION
                        && bytes[0] != LEGACY_ENVELOPE_VERSION)) {
                    throw new IOException("unsupported envelope version");
                }

                byte[] encrypted = new byte[bytes.length - 1];
                System.arraycopy(bytes, 1, encrypted, 0, encrypted.length);
                byte[] plaintext = cipher.decrypt(encrypted);
                // For example, version byte 2 reads a device token but no bypass field, and
                // version 1 reads neither.
                boolean hasDeviceToken = bytes[0] >= LEGACY_TOKEN_ENVELOPE_VERSION;
                boolean hasBypassRoutes = bytes[0] == ENVELOPE_VERSION;
                return Optional.of(parse(plaintext, hasDeviceToken,
                        hasBypassRoutes));
            } catch (IOException | AEADBadTagException | RuntimeException ignored) {
                // A malformed envelope, or one that fails its tag check, is deleted.
                file.delete();
                // The temporary file is removed along with the corrupt store file, so no leftover
                // stays behind.
                tempFile().delete();
                return Optional.empty();
            } catch (GeneralSecurityException keyUnavailable) {
                // The key may come back, so the stored file stays for the next load.
                return Optional.empty();
            }
        }
    }

    /**
     * Checks only that the file exists; it does not show that the file decrypts or parses.
     */
    public boolean exists() {
        synchronized (ioLock) {
            return storeFile().isFile();
        }
    }

    public void clear() {
        synchronized (ioLock) {
            storeFile().delete();
            tempFile().delete();
        }
    }

    /**
     * Field order must match parse exactly. A null device token becomes the empty string, which
     * parse maps back to null. Routes are comma-joined, so ["a/32","b/32"] becomes "a/32,b/32",
     * and an empty list writes the same empty field as null and loads back as null.
     */
    private static byte[] serialize(StoredConfig config) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        writeUtf8(output, config.getConfigText());
        writeUtf8(output, config.getFirstProtectedPackage());
        writeUtf8(output, config.getSecondProtectedPackage());
        writeUtf8(output, config.getDeviceToken() == null ? "" : config.getDeviceToken());
        // Bypass list: comma-joined CIDRs; an absent list encodes as the
        // empty field.
        List<String> routes = config.getBypassRoutes();
        writeUtf8(output, routes == null ? "" : String.join(",", routes));
        output.flush();
        return bytes.toByteArray();
    }

    private static StoredConfig parse(byte[] plaintext, boolean hasDeviceToken,
                                      boolean hasBypassRoutes)
            throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(plaintext));
        // Each length is checked against the full plaintext size, so a corrupt length fails as an
        // IOException and allocates no oversized array.
        String configText = readUtf8(input, plaintext.length);
        String firstProtectedPackage = readUtf8(input, plaintext.length);
        String secondProtectedPackage = readUtf8(input, plaintext.length);
        String deviceToken = hasDeviceToken ? readUtf8(input, plaintext.length) : null;
        String bypassField = hasBypassRoutes ? readUtf8(input, plaintext.length) : null;
        // Leftover bytes reject the payload, so a payload whose field count does not match its
        // version byte is treated as malformed.
        if (input.available() != 0) {
            throw new IOException("trailing envelope bytes");
        }
        // The config text and both package IDs are required, so an empty value here marks the
        // envelope as incomplete.
        if (configText.isEmpty() || firstProtectedPackage.isEmpty()
                || secondProtectedPackage.isEmpty()) {
            throw new IOException("incomplete envelope payload");
        }
        List<String> bypassRoutes = null;
        if (bypassField != null && !bypassField.isEmpty()) {
            bypassRoutes = new ArrayList<>();
            // The limit of -1 keeps empty pieces, so "a/32," or ",a/32" fails here; entries are
            // not checked as CIDRs at this point.
            for (String entry : bypassField.split(",", -1)) {
                if (entry.isEmpty()) {
                    throw new IOException("malformed bypass field");
                }
                bypassRoutes.add(entry);
            }
        }
        return new StoredConfig(configText, firstProtectedPackage,
                secondProtectedPackage,
                deviceToken == null || deviceToken.isEmpty() ? null : deviceToken,
                bypassRoutes);
    }

    /**
     * Each string is written as a four-byte big-endian byte count followed by its UTF-8 bytes,
     * which readUtf8 reverses.
     */
    private static void writeUtf8(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readUtf8(DataInputStream input, int totalLength) throws IOException {
        int length = input.readInt();
        // On a ByteArrayInputStream, available() is the number of bytes left, so a negative length
        // or one past the end is rejected before the array is allocated.
        if (length < 0 || length > input.available() || length > totalLength) {
            throw new IOException("malformed envelope payload length");
        }

        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private File storeFile() {
        return new File(directory, FILE_NAME);
    }

    private File tempFile() {
        return new File(directory, TEMP_FILE_NAME);
    }

    private void ensureDirectoryAvailable() throws IOException {
        if (directory.isDirectory()) {
            return;
        }
        // mkdirs also creates missing parent directories; it returns false when the directory
        // cannot be created.
        if (!directory.mkdirs()) {
            throw new IOException("configuration store directory unavailable");
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Removes read, write and execute for everyone, then grants read and write back to the owner
     * only.
     */
    private static void makeOwnerPrivate(File file) {
        file.setWritable(false, false);
        file.setReadable(false, false);
        file.setExecutable(false, false);
        file.setWritable(true, true);
        file.setReadable(true, true);
    }
}
