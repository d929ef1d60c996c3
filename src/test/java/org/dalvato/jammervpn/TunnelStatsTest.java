/*
 * Tests TunnelStats: parsing key=value engine dumps into a summed snapshot, deriving byte rates
 * from successive samples, and formatting sizes, speeds and the stats line.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TunnelStatsTest {
    @Test
    public void parseSumsPeersAndKeepsTheNewestHandshake() {
        // rx is 100+50=150. The non-numeric tx x is skipped, leaving 7. Peer one gives 12 s plus
        // 345678901 ns, truncated to 12345 ms. Peer two's later nsec line makes 10999, which is
        // older, so 12345 is kept. Two public_key lines give a peer count of 2.
        TunnelStats.Snapshot snapshot = TunnelStats.parse("private_key=abc\n"
                + "public_key=p1\nrx_bytes=100\ntx_bytes=7\n"
                + "last_handshake_time_sec=12\nlast_handshake_time_nsec=345678901\n"
                + "public_key=p2\nrx_bytes=50\ntx_bytes=x\n"
                + "last_handshake_time_sec=10\nlast_handshake_time_nsec=0\n"
                + "last_handshake_time_nsec=999000000\nerrno=0\n");

        assertEquals(150, snapshot.rxBytes);
        assertEquals(7, snapshot.txBytes);
        assertEquals(12345, snapshot.lastHandshakeEpochMs);
        assertEquals(2, snapshot.peerCount);
        assertEquals(TunnelStats.Snapshot.EMPTY, TunnelStats.parse(null));
    }

    @Test
    public void ratesUseTheWindowAndResetWhenCountersGoBack() {
        TunnelStats.RateTracker rates = new TunnelStats.RateTracker();
        rates.update(0, 1000, 0);
        // A single sample has nothing to compare against, so the rate is -1.
        assertEquals(-1, rates.rxBytesPerSecond());
        rates.update(2000, 501_000, 4000);
        // 500_000 bytes over 2000 ms is 250_000 per second. tx 4000 over 2 s is 2000.
        assertEquals(250_000, rates.rxBytesPerSecond());
        assertEquals(2000, rates.txBytesPerSecond());
        rates.update(9000, 601_000, 4000);
        // Measured from the previous sample at 2000: 100_000 bytes over 7000 ms.
        assertEquals(100_000 * 1000L / 7000, rates.rxBytesPerSecond());

        // rx falling from 601_000 to 10 discards the history, so the rate is unknown again.
        rates.update(9500, 10, 0);
        assertEquals(-1, rates.rxBytesPerSecond());
    }

    @Test
    public void formattingIsHumanAndHidesEmptyState() {
        assertEquals("1023 B", TunnelStats.formatBytes(1023));
        assertEquals("1.5 KiB", TunnelStats.formatBytes(1536));
        // 2L << 30 is exactly 2 GiB.
        assertEquals("2.0 GiB", TunnelStats.formatBytes(2L << 30));
        // 250_000 bytes per second times 8 bits is 2.0 Mbps. Unknown rates show as "--".
        assertEquals("2.0 Mbps", TunnelStats.formatMbps(250_000));
        assertEquals("--", TunnelStats.formatMbps(-1));
        assertEquals("Tunnel stats: engine off (no counters)",
                TunnelStats.statsLine(0, TunnelStats.Snapshot.EMPTY, 0, 0, null));
        // 1_000_000 minus 993_500 is 6500, shown as 6 s. The -1 rx rate shows as "--" and the tx
        // rate of 0 as 0.0 Mbps.
        assertEquals("Tunnel stats: rx 2.0 KiB at --, tx 0 B at 0.0 Mbps, handshake 6 s ago, sock q=1",
                TunnelStats.statsLine(1_000_000, new TunnelStats.Snapshot(2048, 0, 993_500, 1),
                        -1, 0, "q=1"));
    }
}
