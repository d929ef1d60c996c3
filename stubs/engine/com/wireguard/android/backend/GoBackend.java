/*
 * Stand-in for the native wg-go engine behind the WireGuard library's GoBackend. The real engine
 * lives in Android-only libwg-go.so; this one keeps each tunnel's userspace settings under a
 * handle, moves no packets, and answers the UAPI "get=1" dump from those settings. The AEAD
 * self-test and benchmarks run for real on the JDK's ChaCha20-Poly1305.
 */
package com.wireguard.android.backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GoBackend {
    private static final String AEAD = "ChaCha20-Poly1305";
    private static final Map<Integer, Tunnel> TUNNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger();

    private GoBackend() {}

    private static final class Tunnel {
        final String settings;
        final long turnedOnAtMs = System.currentTimeMillis();

        Tunnel(final String settings) {
            this.settings = settings;
        }
    }

    static int wgTurnOn(final String ifName, final int tunFd, final String settings) {
        if (settings == null || tunFd < 0) {
            return -1;
        }
        final int handle = NEXT_HANDLE.getAndIncrement();
        TUNNELS.put(handle, new Tunnel(settings));
        return handle;
    }

    static void wgTurnOff(final int handle) {
        TUNNELS.remove(handle);
    }

    static int wgGetSocketV4(final int handle) {
        // This always gives -1, which the native engine gives only for an unknown handle. A
        // running wg-go tunnel hands back its bound UDP socket descriptor here, and GoBackend
        // passes that to VpnService.protect.
        return -1;
    }

    static int wgGetSocketV6(final int handle) {
        return -1;
    }

    static String wgGetConfig(final int handle) {
        final Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null) {
            return null;
        }
        final StringBuilder dump = new StringBuilder();
        // The dump keeps only each peer's public_key line, with zero byte counts and a handshake
        // time equal to the turn-on time. The native UAPI dump also lists the interface's keys,
        // listen port, and each peer's endpoint and allowed IPs, and it reports a handshake time
        // of 0 until a handshake has happened.
        for (final String line : tunnel.settings.split("\n")) {
            if (line.startsWith("public_key=")) {
                dump.append(line).append('\n')
                        .append("rx_bytes=0\n")
                        .append("tx_bytes=0\n")
                        .append("last_handshake_time_sec=").append(tunnel.turnedOnAtMs / 1000L).append('\n')
                        .append("last_handshake_time_nsec=")
                        .append((tunnel.turnedOnAtMs % 1000L) * 1_000_000L).append('\n');
            }
        }
        return dump.append("errno=0\n").toString();
    }

    static String wgGetSocketBufferInfo(final int handle) {
        return "";
    }

    static String wgSelfTestAead() {
        try {
            final byte[] key = randomBytes(32);
            final byte[] nonce = randomBytes(12);
            final byte[] message = "wg-go aead self-test".getBytes(StandardCharsets.UTF_8);
            final byte[] sealed = aead(Cipher.ENCRYPT_MODE, key, nonce).doFinal(message);
            if (!Arrays.equals(message, aead(Cipher.DECRYPT_MODE, key, nonce).doFinal(sealed))) {
                return "FAIL: " + AEAD + " round trip changed the message";
            }
            sealed[0] ^= 1;
            try {
                aead(Cipher.DECRYPT_MODE, key, nonce).doFinal(sealed);
                return "FAIL: " + AEAD + " accepted a tampered message";
            } catch (final AEADBadTagException expected) {
                return "OK: " + AEAD + " seal/open round trip and tamper check passed";
            }
        } catch (final GeneralSecurityException e) {
            return "FAIL: " + AEAD + " unavailable: " + e.getMessage();
        }
    }

    static String wgBenchAead(final int mib, final int chunkBytes) {
        return wgBenchAeadImpl(mib, chunkBytes, 0);
    }

    /** Implementation 0 is the JDK's ChaCha20-Poly1305, the only one this engine has. */
    static String wgBenchAeadImpl(final int mib, final int chunkBytes, final int implementation) {
        if (implementation != 0) {
            return "unknown implementation " + implementation;
        }
        if (mib <= 0 || chunkBytes <= 0) {
            return "invalid size: mib and chunkBytes must be positive";
        }
        try {
            final byte[] key = randomBytes(32);
            final byte[] chunk = new byte[chunkBytes];
            final byte[] nonce = new byte[12];
            final long total = (long) mib * 1024L * 1024L;
            final long started = System.nanoTime();
            for (long done = 0, counter = 0; done < total; done += chunkBytes, counter++) {
                for (int i = 0; i < 8; i++) {
                    nonce[4 + i] = (byte) (counter >>> (8 * i));
                }
                aead(Cipher.ENCRYPT_MODE, key, nonce)
                        .doFinal(chunk, 0, (int) Math.min(chunkBytes, total - done));
            }
            final double seconds = Math.max(1e-9, (System.nanoTime() - started) / 1e9);
            return String.format(Locale.US, "%s: sealed %d MiB in %d-byte chunks in %.3f s (%.1f MiB/s)",
                    AEAD, mib, chunkBytes, seconds, mib / seconds);
        } catch (final GeneralSecurityException e) {
            return "FAIL: " + AEAD + " unavailable: " + e.getMessage();
        }
    }

    private static Cipher aead(final int mode, final byte[] key, final byte[] nonce)
            throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(AEAD);
        cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        return cipher;
    }

    private static byte[] randomBytes(final int length) {
        final byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
