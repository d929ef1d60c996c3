package org.dalvato.jammervpn;

/**
 * Decides which restart-setup card to show from the saved restart state.
 *
 * PENDING is stored at launch. After a reboot (BOOT_COMPLETED turns it into SATISFIED)
 * or when the pending timestamp predates the current boot, a ready VPN shows the
 * setup-complete card once. Confirmation clears the saved state.
 */
public final class RestartSetupPolicy {

    private RestartSetupPolicy() {}

    public enum Saved { NONE, PENDING, SATISFIED }

    public enum Step {
        NOT_NEEDED,
        /** Show the restart-confirmation / "waiting for restart" card. */
        PENDING,
        /** Show the setup-complete card once. */
        SATISFIED_CONFIRM_ONCE;
    }

    public enum Card {
        NONE,
        /** Restart-pending card. */
        RESTART_PENDING,
        /** Setup-complete card. */
        SETUP_COMPLETE
    }

    /**
     * @param bootWallClockMs wall-clock time at which the current boot started.
     * @param pendingSinceWallClockMs wall-clock time when PENDING was saved.
     */
    public static Step evaluate(Saved saved, long bootWallClockMs,
                                 long pendingSinceWallClockMs, boolean vpnReady) {
        switch (saved) {
            case SATISFIED:
                // SATISFIED keeps showing as PENDING until the VPN is ready. Only then is the
                // setup-complete card offered.
                return vpnReady ? Step.SATISFIED_CONFIRM_ONCE : Step.PENDING;
            case PENDING:
                if (!vpnReady) return Step.PENDING;
                // Pending clock from before the current boot -> satisfied.
                if (pendingSinceWallClockMs < bootWallClockMs) {
                    return Step.SATISFIED_CONFIRM_ONCE;
                }
                return Step.PENDING;
            case NONE:
            default:
                return Step.NOT_NEEDED;
        }
    }

    /** After boot: a pending state becomes satisfied. */
    public static Saved onBootCompleted(Saved saved) {
        // SATISFIED and NONE pass through unchanged, so repeated boot events give the same result.
        return saved == Saved.PENDING ? Saved.SATISFIED : saved;
    }

    /** Operator confirmed the restart: the saved state is cleared. */
    public static Saved onConfirmationAcknowledged(Saved saved) {
        // The given state is ignored. Every state clears to NONE.
        return Saved.NONE;
    }

    /** The card to show for the given step. */
    public static Card card(Step step, boolean vpnReady) {
        switch (step) {
            case PENDING:
                // A ready VPN that is still pending shows no card. The restart card appears only
                // while the VPN is not ready.
                return vpnReady ? Card.NONE : Card.RESTART_PENDING;
            case SATISFIED_CONFIRM_ONCE:
                return Card.SETUP_COMPLETE;
            case NOT_NEEDED:
            default:
                return Card.NONE;
        }
    }
}
