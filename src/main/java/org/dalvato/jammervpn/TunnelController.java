/*
 * Drives a VPN tunnel through three states. It asks a TunFactory for a tun descriptor (the
 * anchor), starts a WgEngine on a detached duplicate of it with a userspace config string, and
 * then protects the engine's sockets. All mutable fields are touched only under one lock. Failures
 * from the factory, config source, engine and anchor are caught and turned into a State rather
 * than thrown, so callers should read the returned value. arm or reestablish must run first,
 * because startEngine and restartEngine do nothing without an anchor; disarm stops the engine
 * before closing the anchor.
 */
package org.dalvato.jammervpn;

import com.wireguard.config.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class TunnelController {
    /**
     * DISARMED holds no anchor; ARMED_BLOCKED holds an anchor with no engine running; ARMED_TUNNEL
     * also has a live engine handle.
     */
    public enum State {
        DISARMED,
        ARMED_BLOCKED,
        ARMED_TUNNEL
    }

    /**
     * dupDetached is called for every engine start, so the controller keeps the anchor itself and
     * closes it only on disarm or when a replacement is installed.
     */
    public interface AnchorFd {
        int dupDetached() throws IOException;

        void close() throws IOException;
    }

    public interface TunFactory {
        AnchorFd establish(Config config, List<String> allowedApps) throws Exception;
    }

    public interface UserspaceConfigSource {
        String toUserspaceString(Config config) throws Exception;
    }

    public interface SocketProtector {
        void protect(int fd);
    }

    /**
     * Guards every field below that changes after construction.
     */
    private final Object lock = new Object();
    private final TunFactory tunFactory;
    private final UserspaceConfigSource userspaceConfigSource;
    private final WgEngine engine;
    private final SocketProtector socketProtector;
    private final String ifName;
    private State state = State.DISARMED;
    /**
     * Non-null exactly while state is not DISARMED.
     */
    private AnchorFd anchor;
    private Config config;
    private List<String> allowedAppOrder;
    /**
     * -1 means no engine is running; startEngineLocked refuses to start another while this is
     * non-negative.
     */
    private int engineHandle = -1;
    /**
     * Counts successful starts made through startEngine, restartEngine and reestablish, but not
     * the start made when arming from DISARMED.
     */
    private int engineRestartCount;

    public TunnelController(TunFactory tunFactory,
                            UserspaceConfigSource userspaceConfigSource,
                            WgEngine engine,
                            SocketProtector socketProtector,
                            String ifName) {
        this.tunFactory = Objects.requireNonNull(tunFactory, "tunFactory");
        this.userspaceConfigSource =
                Objects.requireNonNull(userspaceConfigSource, "userspaceConfigSource");
        this.engine = Objects.requireNonNull(engine, "engine");
        this.socketProtector = Objects.requireNonNull(socketProtector, "socketProtector");
        this.ifName = Objects.requireNonNull(ifName, "ifName");
    }

    /**
     * From DISARMED, establishes a tunnel with the config's included apps in their set order and
     * starts the engine; if establish fails, nothing changes and DISARMED comes back. When already
     * armed, it acts as a reestablish with no reversal and no extras.
     */
    public State arm(Config config) {
        synchronized (lock) {
            if (state != State.DISARMED) {
                return reestablishLocked(config, false, Collections.emptyList());
            }
            List<String> appOrder = initialAllowedAppOrder(config);
            AnchorFd newAnchor = establishOrNull(config, appOrder);
            if (newAnchor == null) {
                return state;
            }
            anchor = newAnchor;
            this.config = config;
            allowedAppOrder = appOrder;
            state = State.ARMED_BLOCKED;
            // A failed start leaves ARMED_BLOCKED with the new anchor still held.
            startEngineLocked(false);
            return state;
        }
    }

    /**
     * No-op when disarmed or when an engine already runs; otherwise a successful start counts as a
     * restart.
     */
    public State startEngine() {
        synchronized (lock) {
            startEngineLocked(true);
            return state;
        }
    }

    public State stopEngine() {
        synchronized (lock) {
            stopEngineLocked();
            return state;
        }
    }

    public State restartEngine() {
        synchronized (lock) {
            if (state == State.DISARMED) {
                return state;
            }
            // Stopping first clears engineHandle, which startEngineLocked needs before it will
            // start again.
            stopEngineLocked();
            startEngineLocked(true);
            return state;
        }
    }

    public State reestablish(Config config) {
        return reestablish(config, false);
    }

    public State reestablish(Config config, boolean deployPrimary) {
        synchronized (lock) {
            if (state == State.DISARMED) {
                // The monitor is reentrant, so arm can take the same lock again here.
                return arm(config);
            }
            return reestablishLocked(config, deployPrimary, Collections.emptyList());
        }
    }

    public State reestablish(Config config, boolean deployPrimary, List<String> extraAllowedApps) {
        return reestablish(config, deployPrimary, extraAllowedApps, true);
    }

    /** Core overload; extra apps are only applied when sanitizeExtras is true. */
    State reestablish(Config config,
                      boolean deployPrimary,
                      List<String> extraAllowedApps,
                      boolean sanitizeExtras) {
        // Sanitizing runs before the lock is taken because it reads only the new config and the
        // given list.
        List<String> safeExtras = sanitizeExtras
                ? sanitizeExtraAllowedApps(config, extraAllowedApps)
                : Collections.emptyList();
        synchronized (lock) {
            if (state == State.DISARMED) {
                return arm(config);
            }
            return reestablishLocked(config, deployPrimary, safeExtras);
        }
    }

    /**
     * Trims the given package names and drops nulls, empty names, duplicates and
     * names already present in the tunnel's includedApplications, keeping order.
     */
    static List<String> sanitizeExtraAllowedApps(Config config, List<String> extraAllowedApps) {
        // Returns before reading config, so an empty list never touches the config.
        if (extraAllowedApps == null || extraAllowedApps.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> included = config.getInterface().getIncludedApplications();
        // For extras [" b ", null, "", "a", "b"] and included apps {a}, the result is [b]: null
        // and blank entries are skipped, a is already included, and the second b is a duplicate.
        LinkedHashSet<String> safe = new LinkedHashSet<>();
        for (String packageName : extraAllowedApps) {
            if (packageName == null) {
                continue;
            }
            String trimmed = packageName.trim();
            if (trimmed.isEmpty() || included.contains(trimmed)) {
                continue;
            }
            safe.add(trimmed);
        }
        return List.copyOf(safe);
    }

    public State disarm() {
        synchronized (lock) {
            if (state == State.DISARMED) {
                return state;
            }
            // The engine goes down before the anchor it runs on is closed.
            stopEngineLocked();
            closeAnchorQuietly(anchor);
            anchor = null;
            config = null;
            allowedAppOrder = null;
            state = State.DISARMED;
            return state;
        }
    }

    public State getState() {
        synchronized (lock) {
            return state;
        }
    }

    public int getEngineRestartCount() {
        synchronized (lock) {
            return engineRestartCount;
        }
    }

    public int getEngineHandle() {
        synchronized (lock) {
            return engineHandle;
        }
    }

    /**
     * Builds the new anchor before touching the running one; if establish fails, the old anchor,
     * engine and state stay as they were.
     */
    private State reestablishLocked(Config config,
                                    boolean deployPrimary,
                                    List<String> extraAllowedApps) {
        List<String> appOrder = nextAllowedAppOrderLocked(config, deployPrimary, extraAllowedApps);
        AnchorFd replacement = establishOrNull(config, appOrder);
        if (replacement == null) {
            return state;
        }

        // The old anchor is closed last, after the replacement is installed and the engine has
        // been started on it, so an anchor is held throughout the swap.
        stopEngineLocked();
        AnchorFd oldAnchor = anchor;
        anchor = replacement;
        this.config = config;
        allowedAppOrder = appOrder;
        state = State.ARMED_BLOCKED;
        // Counts as a restart; if the start fails, the state stays ARMED_BLOCKED on the new
        // anchor.
        startEngineLocked(true);
        closeAnchorQuietly(oldAnchor);
        return state;
    }

    private List<String> nextAllowedAppOrderLocked(Config config,
                                                   boolean deployPrimary,
                                                   List<String> extraAllowedApps) {
        Set<String> includedApps = config.getInterface().getIncludedApplications();
        List<String> order;
        // Keeps the previous order only when it still covers every included app exactly once.
        // Otherwise, for instance after apps were added to the config, it starts again from the
        // config's set order.
        if (allowedAppOrder == null
                || !allowedAppOrder.containsAll(includedApps)
                || countIncluded(allowedAppOrder, includedApps) != includedApps.size()) {
            order = new ArrayList<>(initialAllowedAppOrder(config));
        } else {
            // For a previous order [c, b, a, x] and included apps {a, b, c}, filtering drops the
            // former extra x and gives [c, b, a]. deployPrimary then reverses it to [a, b, c], and
            // the new extras go after that.
            order = new ArrayList<>();
            for (String packageName : allowedAppOrder) {
                if (includedApps.contains(packageName)) {
                    order.add(packageName);
                }
            }
        }

        if (deployPrimary) {
            Collections.reverse(order);
        }
        // Extra apps always go after the included ones.
        order.addAll(extraAllowedApps);
        return Collections.unmodifiableList(order);
    }

    /**
     * Counts repeated entries too, so a previous order holding an included app twice fails the
     * size check and is rebuilt.
     */
    private static int countIncluded(List<String> current, Set<String> included) {
        int count = 0;
        for (String packageName : current) {
            if (included.contains(packageName)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The order follows the iteration order of the config's set, and the copy is immutable.
     */
    private static List<String> initialAllowedAppOrder(Config config) {
        return List.copyOf(config.getInterface().getIncludedApplications());
    }

    /**
     * Starts only when armed, holding an anchor, and with no engine running. Each step (config
     * string, descriptor duplicate, engine start) falls back to ARMED_BLOCKED on failure without
     * throwing.
     */
    private void startEngineLocked(boolean incrementRestart) {
        if (state == State.DISARMED || anchor == null || engineHandle >= 0) {
            return;
        }

        String conf;
        try {
            conf = userspaceConfigSource.toUserspaceString(config);
        } catch (Exception e) {
            state = State.ARMED_BLOCKED;
            return;
        }

        int dup;
        try {
            dup = anchor.dupDetached();
        } catch (Exception e) {
            state = State.ARMED_BLOCKED;
            return;
        }

        int handle;
        try {
            handle = engine.turnOn(ifName, dup, conf);
        } catch (Exception e) {
            state = State.ARMED_BLOCKED;
            return;
        }
        // A negative handle from turnOn is treated as a failure, the same as an exception.
        if (handle < 0) {
            state = State.ARMED_BLOCKED;
            return;
        }
        engineHandle = handle;
        if (incrementRestart) {
            engineRestartCount++;
        }
        state = State.ARMED_TUNNEL;
        // Sockets are protected after the state is set, and failures there do not change the
        // state.
        protectEngineSockets(handle);
    }

    private void stopEngineLocked() {
        int handle = engineHandle;
        if (handle >= 0) {
            // The handle is cleared before turnOff, so even a throwing turnOff leaves the
            // controller free to start a new engine.
            engineHandle = -1;
            try {
                engine.turnOff(handle);
            } catch (Exception ignored) {
            }
        }
        // Only demotes a running tunnel; DISARMED is left as it is.
        if (state == State.ARMED_TUNNEL) {
            state = State.ARMED_BLOCKED;
        }
    }

    /**
     * Each socket gets its own try, so a failure on the V4 socket does not skip the V6 one;
     * negative descriptors are skipped.
     */
    private void protectEngineSockets(int handle) {
        try {
            int fd = engine.socketV4(handle);
            if (fd >= 0) {
                socketProtector.protect(fd);
            }
        } catch (Exception ignored) {
        }
        try {
            int fd = engine.socketV6(handle);
            if (fd >= 0) {
                socketProtector.protect(fd);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any factory exception maps to null, which callers take to mean keeping the current state.
     */
    private AnchorFd establishOrNull(Config config, List<String> appOrder) {
        try {
            return tunFactory.establish(config, appOrder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Close errors are swallowed so that teardown and replacement always finish.
     */
    private static void closeAnchorQuietly(AnchorFd fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception ignored) {
            }
        }
    }
}
