/*
 * Tests how installed packages become a detection result, how a pairing choice is made from it,
 * and how tunnel state and flags become a status kind and user-visible wording. Detection and
 * pairing feed each other: a detection is passed to PairingSelection.evaluate with an optional
 * chosen package. The sentence tests check that ProtectionStatus text and StatusKind.detailLine
 * agree on prefixes, time rounding and the verification cutoff.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which apps are protected, and how the protection state is put into words. */
public class StatusTest {
    /**
     * Display names in the order detection reports them as missing; the sentence tests pass the
     * same list as the app names.
     */
    private static final List<String> NAMES = Arrays.asList("TiviMate", "JammerVIO");

    /**
     * Detection only asks whether a package is installed, so a package list is enough to describe
     * a device.
     */
    private static ProtectedAppDetector.Detection detect(String... installed) {
        List<String> apps = Arrays.asList(installed);
        // The method reference is the installed check, so any package not passed in counts as
        // absent.
        return ProtectedAppDetector.detect(apps::contains);
    }

    @Test
    public void detectionFindsThePairOrSaysWhatIsMissing() {
        ProtectedAppDetector.Detection none = detect();
        assertEquals(ProtectedAppDetector.Kind.MISSING_APPS, none.getKind());
        assertEquals(NAMES, none.getMissingAppNames());
        // With only ar.tvplayer.tv present, the first app counts as installed and just JammerVIO
        // is reported missing.
        assertEquals(Collections.singletonList("JammerVIO"), detect("ar.tvplayer.tv").getMissingAppNames());

        // Only the debug JammerVIO package is present, so there is nothing to choose and a null
        // choice is enough to start pairing with it as the second package.
        ProtectedAppDetector.Detection ready = detect("ar.tvplayer.tv", "com.nuviodebug.com");
        assertEquals(ProtectedAppDetector.Kind.READY, ready.getKind());
        PairingSelection pair = PairingSelection.evaluate(ready, null);
        assertEquals(PairingSelection.Outcome.START_PAIRING, pair.getOutcome());
        assertEquals("com.nuviodebug.com", pair.getSecondProtectedPackage());

        // With both JammerVIO packages present, detection asks for a choice and reports the
        // release package as the candidate. Without a choice, evaluate asks for detection to run.
        // Choosing the release package pairs it, and choosing the first app's package does not
        // start pairing. A null detection yields no first package.
        ProtectedAppDetector.Detection both = detect("ar.tvplayer.tv", "com.nuvio.tv", "com.nuviodebug.com");
        assertEquals(ProtectedAppDetector.Kind.CHOOSE_JAMMERVIO, both.getKind());
        assertEquals("com.nuvio.tv", both.getJammervioReleasePackage());
        assertEquals(PairingSelection.Outcome.RUN_DETECTION, PairingSelection.evaluate(both, null).getOutcome());
        assertEquals("com.nuvio.tv", PairingSelection.evaluate(both, "com.nuvio.tv").getSecondProtectedPackage());
        assertFalse(PairingSelection.evaluate(both, "ar.tvplayer.tv").shouldStartPairing());
        assertNull(PairingSelection.evaluate(null, "com.nuvio.tv").getFirstProtectedPackage());
    }

    @Test
    public void statusKindFollowsItsPriorities() {
        TunnelController.State disarmed = TunnelController.State.DISARMED;
        TunnelController.State blocked = TunnelController.State.ARMED_BLOCKED;
        TunnelController.State tunnel = TunnelController.State.ARMED_TUNNEL;
        // Under DISARMED, the fifth argument separates TURNING_ON from CONSENT_MISSING when the
        // second and third are set. With every flag clear the result is NOT_PROTECTED.
        assertEquals(StatusKind.TURNING_ON, StatusKind.of(disarmed, true, true, false, true, 0, 0));
        assertEquals(StatusKind.CONSENT_MISSING, StatusKind.of(disarmed, true, true, false, false, 0, 0));
        assertEquals(StatusKind.NOT_PROTECTED, StatusKind.of(disarmed, false, false, false, false, 0, 0));
        // Under ARMED_BLOCKED, the third flag gives REVOKED even though the fourth is also set.
        // The fourth alone gives PAUSED.
        assertEquals(StatusKind.REVOKED, StatusKind.of(blocked, false, true, true, true, 0, 0));
        assertEquals(StatusKind.PAUSED, StatusKind.of(blocked, false, false, true, false, 0, 0));
        assertEquals(StatusKind.BLOCKED, StatusKind.of(blocked, false, false, false, false, 0, 0));
        // Under ARMED_TUNNEL, the fourth flag gives CHECKING whatever the last two numbers are.
        assertEquals(StatusKind.CHECKING, StatusKind.of(tunnel, false, false, true, false, 5, 0));
        // With the last argument 1, a sixth argument of 180_000 still gives VERIFIED and 180_001
        // falls to BLOCKED, so the cutoff lies exactly between them.
        assertEquals(StatusKind.VERIFIED, StatusKind.of(tunnel, false, false, false, false, 180_000, 1));
        assertEquals(StatusKind.BLOCKED, StatusKind.of(tunnel, false, false, false, false, 180_001, 1));
    }

    @Test
    public void sentencesNameTheAppsAndAgreeWithTheHeadline() {
        TunnelController.State tunnel = TunnelController.State.ARMED_TUNNEL;
        // 181_000 minus 1_001 is 179_999, shown as 179 s, so the age is truncated, not rounded.
        String checked = ProtectionStatus.sentence(tunnel, false, 181_000, 1_001, NAMES, false);
        assertEquals("Protected \u2014 TiviMate and JammerVIO go through the JammerVPN server only "
                + "(checked 179 s ago).", checked);
        // detailLine drops the headline before the dash and keeps the rest verbatim.
        assertEquals("TiviMate and JammerVIO go through the JammerVPN server only (checked 179 s ago).",
                StatusKind.detailLine(checked));
        // At 181_001 the check is 180_000 old, past the cutoff, so the tunnel sentence becomes the
        // same text as the ARMED_BLOCKED one.
        assertEquals(ProtectionStatus.sentence(TunnelController.State.ARMED_BLOCKED, false, 0, 0, NAMES, true),
                ProtectionStatus.sentence(tunnel, true, 181_001, 1_001, NAMES, true));
        assertEquals("NOT protected: VPN permission was revoked.",
                ProtectionStatus.sentence(TunnelController.State.DISARMED, true, 0, 0, NAMES, false));
        // Duplicate names collapse to a single entry rather than reading "X and X".
        assertEquals("Protected (paused) \u2014 TiviMate has no internet until you resume. "
                + "Nothing goes around it.", ProtectionStatus.pausedSentence(
                Arrays.asList("TiviMate", "TiviMate"), false));
        // A null list falls back to a generic phrase.
        assertEquals("the protected apps", ProtectionStatus.joinAppNames(null));

        // With no dash or colon prefix, detailLine keeps the last sentence and capitalises its
        // first letter.
        assertEquals("The apps stay blocked.", StatusKind.detailLine(
                "This TV was signed out by the administrator. the apps stay blocked."));
        assertEquals("Ar.tvplayer.tv is not installed", StatusKind.detailLine("NOT protected: ar.tvplayer.tv is not installed"));
        assertEquals("Protected", StatusKind.detailLine("Protected"));
        // Null input gives an empty string, not null.
        assertEquals("", StatusKind.detailLine(null));
    }
}
