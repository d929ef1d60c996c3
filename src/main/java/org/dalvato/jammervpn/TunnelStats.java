/*
 * Turns WireGuard userspace get=1 text into per-dump totals, turns successive totals into byte
 * rates over a sliding window, and formats both into one status line. parse sums rx and tx over
 * every peer and keeps the newest handshake. RateTracker takes those totals with timestamps and
 * yields bytes per second, or -1 when the rate is unknown. statsLine combines a Snapshot with the
 * two rates. Only RateTracker holds state, and its methods share one monitor.
 */
package org.dalvato.jammervpn;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Parse and format embedded WireGuard userspace {@code get=1} state.
 * Pure: no Android or native dependencies.
 */
public final class TunnelStats {
    /** Instant rates: use span between the oldest and newest samples inside this window. */
    public static final long RATE_WINDOW_MS = 5_000L;
    /** Minimum time between oldest/newest for an instant rate; shorter → unknown. */
    public static final long RATE_MIN_SPAN_MS = 500L;

    private TunnelStats() {}

    /** Aggregate counters across all peers in one UAPI dump. */
    public static final class Snapshot {
        /**
         * Returned for null or empty input; isEmpty is also true for any dump with no counters,
         * peers or handshake.
         */
        public static final Snapshot EMPTY = new Snapshot(0, 0, 0, 0);

        public final long rxBytes;
        public final long txBytes;
        /** Unix epoch ms of the newest peer handshake, or 0 if none. */
        public final long lastHandshakeEpochMs;
        public final int peerCount;

        public Snapshot(long rxBytes, long txBytes, long lastHandshakeEpochMs, int peerCount) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.lastHandshakeEpochMs = lastHandshakeEpochMs;
            this.peerCount = peerCount;
        }

        public boolean isEmpty() {
            return rxBytes == 0 && txBytes == 0 && lastHandshakeEpochMs == 0 && peerCount == 0;
        }
    }

    /** One immutable sample in the rate window. */
    public static final class Sample {
        public final long atMs;
        public final long rxBytes;
        public final long txBytes;

        public Sample(long atMs, long rxBytes, long txBytes) {
            this.atMs = atMs;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }

    /** Rate tracker for monotonic counters; a counter going backwards resets the window. */
    public static final class RateTracker {
        private final ArrayDeque<Sample> samples = new ArrayDeque<>();

        /**
         * A counter below the previous sample drops all older samples, so the rate restarts from
         * this one instead of going negative.
         */
        public synchronized void update(long atMs, long rxBytes, long txBytes) {
            Sample last = samples.peekLast();
            if (last != null && (last.rxBytes > rxBytes || last.txBytes > txBytes)) {
                samples.clear();
            }
            samples.addLast(new Sample(atMs, rxBytes, txBytes));
            // Trimming always keeps at least two samples. With samples at 0, 2000, 4000 and 6000
            // ms, adding 6000 drops 0 (6000 ms old) and stops at 2000 (4000 ms old). With sparse
            // updates, the span can therefore exceed RATE_WINDOW_MS.
            while (samples.size() > 2
                    && atMs - samples.peekFirst().atMs > RATE_WINDOW_MS) {
                samples.removeFirst();
            }
        }

        public synchronized long rxBytesPerSecond() {
            return bytesPerSecond(true);
        }

        public synchronized long txBytesPerSecond() {
            return bytesPerSecond(false);
        }

        /**
         * With one sample the span is 0, so the result is -1. With the oldest sample at 2000 ms
         * and 1000 rx bytes and the newest at 6000 ms and 9000, the rate is 8000 * 1000 / 4000 =
         * 2000 bytes per second, truncated by integer division.
         */
        private long bytesPerSecond(boolean rx) {
            Sample oldest = samples.peekFirst();
            Sample newest = samples.peekLast();
            if (oldest == null || newest == null) return -1;
            long span = newest.atMs - oldest.atMs;
            if (span < RATE_MIN_SPAN_MS) return -1;
            long deltaBytes = rx
                    ? newest.rxBytes - oldest.rxBytes
                    : newest.txBytes - oldest.txBytes;
            return (deltaBytes * 1000L) / span;
        }
    }

    private static final String PRIVATE_KEY_PREFIX = "private_key=";
    private static final String PRESHARED_KEY_PREFIX = "preshared_key=";
    private static final String PEER_PREFIX = "public_key=";
    private static final String RX_PREFIX = "rx_bytes=";
    private static final String TX_PREFIX = "tx_bytes=";
    private static final String HS_SEC_PREFIX = "last_handshake_time_sec=";
    private static final String HS_NSEC_PREFIX = "last_handshake_time_nsec=";

    public static Snapshot parse(String uapiDump) {
        if (uapiDump == null || uapiDump.isEmpty()) {
            return Snapshot.EMPTY;
        }
        int peers = 0;
        long rx = 0;
        long tx = 0;
        long latestHandshakeEpochMs = 0;
        long pendingSec = -1;
        // Lines are matched by prefix only, so unknown keys fall through untouched.
        for (String line : uapiDump.split("\n")) {
            if (line.startsWith(PRIVATE_KEY_PREFIX)
                    || line.startsWith(PRESHARED_KEY_PREFIX)) {
                // Secrets; never retain or surface.
            } else if (line.startsWith(PEER_PREFIX)) {
                // Peers are counted by their public_key lines.
                peers++;
            } else if (line.startsWith(RX_PREFIX)) {
                long v = parseUnsigned(line.substring(RX_PREFIX.length()));
                // Malformed values come back as -1 and are skipped rather than aborting the parse.
                if (v >= 0) rx += v;
            } else if (line.startsWith(TX_PREFIX)) {
                long v = parseUnsigned(line.substring(TX_PREFIX.length()));
                if (v >= 0) tx += v;
            } else if (line.startsWith(HS_SEC_PREFIX)) {
                // The seconds value waits for the following nsec line. Sec 12 and nsec 345678901
                // combine to 12000 + 345 = 12345 ms.
                pendingSec = parseUnsigned(line.substring(HS_SEC_PREFIX.length()));
            } else if (line.startsWith(HS_NSEC_PREFIX)) {
                long nsec = parseUnsigned(line.substring(HS_NSEC_PREFIX.length()));
                if (pendingSec >= 0 && nsec >= 0) {
                    long epochMs = pendingSec * 1000L + nsec / 1_000_000L;
                    if (epochMs > latestHandshakeEpochMs) {
                        latestHandshakeEpochMs = epochMs;
                    }
                }
                // Reset after every nsec line so a later nsec cannot pair with an earlier seconds
                // value. A pair of 0 and 0 gives 0, which never beats the starting value, so the
                // result stays at none.
                pendingSec = -1;
            }
        }
        return new Snapshot(rx, tx, latestHandshakeEpochMs, peers);
    }

    /**
     * Accepts only ASCII digits, with no sign or spaces: "42" gives 42, while "4a", "-1" and ""
     * give -1.
     */
    private static long parseUnsigned(String s) {
        if (s.isEmpty()) return -1;
        long v = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            v = v * 10 + (c - '0');
            if (v < 0) return -1; // overflow
        }
        return v;
    }

    /** Human byte count (IEC units). */
    public static String formatBytes(long bytes) {
        if (bytes < 0) return "-";
        if (bytes < 1024) return bytes + " B";
        double kib = bytes / 1024.0;
        if (kib < 1024) return String.format(Locale.US, "%.1f KiB", kib);
        double mib = kib / 1024.0;
        if (mib < 1024) return String.format(Locale.US, "%.1f MiB", mib);
        double gib = mib / 1024.0;
        return String.format(Locale.US, "%.1f GiB", gib);
    }

    /** Bytes/sec → Mbps (decimal, SI). */
    public static String formatMbps(long bytesPerSecond) {
        // Negative input, such as the tracker's -1 for unknown, prints "--". 125000 bytes per
        // second times 8 is 1,000,000 bits, printed as "1.0 Mbps".
        if (bytesPerSecond < 0) return "--";
        double mbps = (bytesPerSecond * 8.0) / 1_000_000.0;
        return String.format(Locale.US, "%.1f Mbps", mbps);
    }

    /**
     * Compact stats line. Built only from parsed {@link Snapshot} aggregates,
     * not raw UAPI text.
     *
     * @param nowEpochMs current wall-clock time for handshake age
     * @param sockSuffix socket hint appended to the line, or null
     */
    public static String statsLine(long nowEpochMs, Snapshot snap,
                                   long rxBps, long txBps, String sockSuffix) {
        StringBuilder sb = new StringBuilder("Tunnel stats:");
        // A null or all-zero snapshot returns before any rates are printed.
        if (snap == null || snap.isEmpty()) {
            sb.append(" engine off (no counters)");
            return sb.toString();
        }
        sb.append(" rx ").append(formatBytes(snap.rxBytes))
                .append(" at ").append(formatMbps(rxBps));
        sb.append(", tx ").append(formatBytes(snap.txBytes))
                .append(" at ").append(formatMbps(txBps));
        // A handshake time later than now prints none rather than a negative age; the age is
        // truncated to whole seconds.
        if (snap.lastHandshakeEpochMs > 0 && nowEpochMs >= snap.lastHandshakeEpochMs) {
            long ageSec = (nowEpochMs - snap.lastHandshakeEpochMs) / 1000L;
            sb.append(", handshake ").append(ageSec).append(" s ago");
        } else {
            sb.append(", handshake none");
        }
        if (sockSuffix != null && !sockSuffix.isEmpty()) {
            sb.append(", sock ").append(sockSuffix);
        }
        return sb.toString();
    }
}
