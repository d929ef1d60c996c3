/*
 * Runs TunnelController against fakes that write to one ordered event log: a tun factory that
 * records the app lists it receives and hands out numbered anchors, a WgEngine that logs on and
 * off, and a protect callback that logs socket descriptors. The tests read that log to check the
 * order of steps. The engine is started on a duplicate of the anchor and its socket is protected.
 * On teardown or replacement the engine stops before the old anchor closes. Flags on the test
 * instance switch the factory or engine into failure.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wireguard.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TunnelController against a recording tun factory and engine. Config parsing needs Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TunnelControllerTest {
    /**
     * Shared by the anchors, the engine and the protect callback, so assertions compare exact step
     * order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per successful establish, holding the apps the controller asked to route.
     */
    private final List<List<String>> establishedApps = new ArrayList<>();
    private boolean establishFails;
    /**
     * Returned by turnOn. The default 0 is a successful start with handle 0, and -1 makes the
     * start fail.
     */
    private int nextHandle;
    private int anchors;

    private final class Anchor implements TunnelController.AnchorFd {
        /**
         * Numbered from 1 in creation order, so events reveal which anchor was used or closed.
         */
        final int id = ++anchors;

        @Override
        public int dupDetached() {
            // The 100 offset makes the logged fd name its anchor: fd 101 is a dup of anchor 1.
            return 100 + id;
        }

        @Override
        public void close() {
            events.add("close anchor " + id);
        }
    }

    private final WgEngine engine = new WgEngine() {
        @Override
        public String config(int handle) {
            return "";
        }

        @Override
        public int socketV4(int handle) {
            // Only the IPv4 socket is valid. The IPv6 one returns -1 and never shows up as
            // protected in the expected events.
            return 7;
        }

        @Override
        public int socketV6(int handle) {
            return -1;
        }

        @Override
        public void turnOff(int handle) {
            events.add("off " + handle);
        }

        @Override
        public int turnOn(String ifName, int fd, String settings) {
            events.add("on " + ifName + " fd " + fd);
            return nextHandle;
        }
    };

    /**
     * Arguments are the tun factory, a fixed settings string, the engine, the protect callback and
     * the interface name that appears in the "on jammervpn" events.
     */
    private final TunnelController controller = new TunnelController(
            (config, apps) -> {
                if (establishFails) {
                    throw new IOException("no tun");
                }
                establishedApps.add(apps);
                return new Anchor();
            },
            config -> "private_key=00",
            engine,
            fd -> events.add("protect " + fd),
            "jammervpn");

    /**
     * Builds a parsable profile whose IncludedApplications line is the given comma-separated
     * package list.
     */
    private static Config config(String apps) throws Exception {
        return Config.parse(new BufferedReader(new StringReader("[Interface]\n"
                + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
                + "Address = 10.253.77.2/32\nDNS = 10.253.77.1\n"
                + "IncludedApplications = " + apps + "\n\n[Peer]\n"
                + "PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
                + "Endpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n")));
    }

    @Test
    public void armStartsTheEngineOnADupOfTheAnchorAndProtectsItsSocket() throws Exception {
        assertEquals(TunnelController.State.ARMED_TUNNEL, controller.arm(config("a.b, c.d")));

        // The engine starts on fd 101, a dup of the first anchor, and only afterwards is its
        // socket 7 protected.
        assertEquals(Arrays.asList("on jammervpn fd 101", "protect 7"), events);
        // A first successful start does not count as a restart.
        assertEquals(0, controller.getEngineHandle());
        assertEquals(0, controller.getEngineRestartCount());
        assertEquals(2, establishedApps.get(0).size());
    }

    @Test
    public void aFailedEstablishStoresNothing() throws Exception {
        establishFails = true;

        // No anchor was stored, so no engine call or close happens, and a later startEngine has
        // nothing to run on.
        assertEquals(TunnelController.State.DISARMED, controller.arm(config("a.b, c.d")));
        assertTrue(events.isEmpty());
        assertEquals(TunnelController.State.DISARMED, controller.startEngine());
    }

    @Test
    public void aFailedEngineStartLeavesTheAppsBlockedAndOnlySuccessesCount() throws Exception {
        nextHandle = -1;
        // The tunnel exists but the engine failed, so the apps stay blocked and the handle is -1.
        assertEquals(TunnelController.State.ARMED_BLOCKED, controller.arm(config("a.b, c.d")));
        assertEquals(-1, controller.getEngineHandle());
        assertEquals(TunnelController.State.ARMED_BLOCKED, controller.restartEngine());
        // Failed attempts leave the restart count at 0.
        assertEquals(0, controller.getEngineRestartCount());

        nextHandle = 4;
        // Once turnOn returns 4, startEngine and restartEngine both succeed and each adds one,
        // giving 2.
        assertEquals(TunnelController.State.ARMED_TUNNEL, controller.startEngine());
        assertEquals(TunnelController.State.ARMED_TUNNEL, controller.restartEngine());
        assertEquals(2, controller.getEngineRestartCount());
        // The restart stopped the running engine but kept anchor 1 open, so restarts reuse the
        // existing tun.
        assertTrue(events.contains("off 4"));
        assertFalse(events.contains("close anchor 1"));
    }

    @Test
    public void reestablishReversesTheOrderAddsCleanExtrasAndSwapsAnchorsLast() throws Exception {
        Config config = config("a.b, c.d");
        controller.arm(config);
        List<String> first = establishedApps.get(0);
        events.clear();

        // The extras yield a single x.y: the padded copy, the duplicate, the empty string, null
        // and the already included a.b add nothing further.
        controller.reestablish(config, true, Arrays.asList(" x.y", "x.y", "", null, "a.b"));

        List<String> expected = new ArrayList<>(Arrays.asList(first.get(1), first.get(0)));
        expected.add("x.y");
        assertEquals(expected, establishedApps.get(1));
        // The new anchor 2 runs the engine and its socket is protected before anchor 1 is closed.
        assertEquals(Arrays.asList("off 0", "on jammervpn fd 102", "protect 7", "close anchor 1"),
                events);

        establishFails = true;
        // A failed re-establish keeps the running tunnel, and the count stays at the 1 from the
        // earlier success.
        assertEquals(TunnelController.State.ARMED_TUNNEL, controller.reestablish(config, false));
        assertEquals(1, controller.getEngineRestartCount());
    }

    @Test
    public void disarmStopsTheEngineBeforeClosingTheAnchor() throws Exception {
        controller.arm(config("a.b, c.d"));
        events.clear();

        assertEquals(TunnelController.State.DISARMED, controller.disarm());
        // The engine stops before its anchor closes, and the handle resets to -1.
        assertEquals(Arrays.asList("off 0", "close anchor 1"), events);
        assertEquals(-1, controller.getEngineHandle());
    }
}
