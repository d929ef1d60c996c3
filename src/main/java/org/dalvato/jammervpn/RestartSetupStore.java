/*
 * Persists the restart-setup state in one small text file inside the given directory, as "pending
 * <ms>" or "satisfied". Writes go to a .tmp sibling that is then renamed over the real file. Every
 * I/O error is swallowed: load treats a missing, empty or unrecognized file as NONE.
 */
package org.dalvato.jammervpn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Durable storage for the restart-setup state. */
final class RestartSetupStore {
    private static final String FILE_NAME = "jammervpn-restart-setup.txt";
    private final File file;
    private final File temp;

    RestartSetupStore(File directory) {
        file = new File(directory, FILE_NAME);
        temp = new File(directory, FILE_NAME + ".tmp");
    }

    State load() {
        try (Scanner scanner = new Scanner(file, StandardCharsets.UTF_8.name())) {
            if (!scanner.hasNext()) return new State(RestartSetupPolicy.Saved.NONE, 0L);
            String state = scanner.next();
            if ("pending".equals(state)) {
                // A "pending" line without a number gives 0, which RestartSetupPolicy.evaluate
                // treats as older than any positive boot time.
                long since = scanner.hasNextLong() ? scanner.nextLong() : 0L;
                return new State(RestartSetupPolicy.Saved.PENDING, since);
            }
            if ("satisfied".equals(state)) {
                return new State(RestartSetupPolicy.Saved.SATISFIED, 0L);
            }
        } catch (Exception ignored) {
            // Missing/corrupt state means no restart prompt.
        }
        return new State(RestartSetupPolicy.Saved.NONE, 0L);
    }

    void savePending(long sinceWallClockMs) {
        // A negative time is stored as 0.
        write("pending " + Math.max(0L, sinceWallClockMs));
    }

    void saveSatisfied() { write("satisfied"); }

    void clear() {
        try {
            if (file.exists()) file.delete();
        } catch (Exception ignored) {
            // Deletion failure is ignored.
        }
    }

    private void write(String content) {
        try {
            try (FileOutputStream stream = new FileOutputStream(temp, false)) {
                stream.write(content.getBytes(StandardCharsets.US_ASCII));
            }
            // If the rename fails the temp file is deleted, and the previously saved file, if any,
            // is left as it was.
            if (!temp.renameTo(file)) temp.delete();
        } catch (Exception ignored) {
            // Persistence failure is ignored.
        }
    }

    /**
     * pendingSinceWallClockMs is 0 unless saved is PENDING.
     */
    static final class State {
        final RestartSetupPolicy.Saved saved;
        final long pendingSinceWallClockMs;

        State(RestartSetupPolicy.Saved saved, long pendingSinceWallClockMs) {
            this.saved = saved;
            this.pendingSinceWallClockMs = pendingSinceWallClockMs;
        }
    }
}
