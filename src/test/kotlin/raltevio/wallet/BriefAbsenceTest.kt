/*
 * Exercises BriefAbsence, which decides from what is open, a credential field with focus or a file
 * picker, whether a stop holds the app open for a reason's limit (the returned milliseconds) or
 * locks at once (null). Time comes from the injected lambda, so each test moves it by hand.
 */
package raltevio.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** When leaving the app locks it at once, and when a brief absence is held open (job 12). */
class BriefAbsenceTest {
    /**
     * BriefAbsence reads this through its lambda, so adding to it moves time without waiting.
     */
    private var clock = 0L
    private val absence = BriefAbsence { clock }
    private val field = Any()

    @Test
    fun aCredentialBeingTypedHoldsTwoMinutesUnlessASecretShowsAndLingersTenSeconds() {
        absence.credentialFocus(field, true)
        // A secret on screen overrides the focused field: the stop locks at once.
        assertNull(absence.onStopped(secretOnScreen = true))
        assertEquals(BriefAbsence.Reason.CREDENTIALS.limitMs, absence.onStopped(secretOnScreen = false))
        clock += BriefAbsence.Reason.CREDENTIALS.limitMs - 1
        assertFalse(absence.onStarted())
        absence.credentialFocus(field, false)
        // Exactly LINGER_MS after focus is lost, the field still holds the next stop for the full
        // credential limit.
        clock += BriefAbsence.LINGER_MS
        assertEquals(BriefAbsence.Reason.CREDENTIALS.limitMs, absence.onStopped(secretOnScreen = false))
        clock += BriefAbsence.Reason.CREDENTIALS.limitMs
        assertTrue(absence.onStarted())
        // The lock forgot the field; past the linger nothing holds a stop.
        assertNull(absence.onStopped(secretOnScreen = false))
    }

    @Test
    fun anOpenFilePickerHoldsFiveMinutesAndLapsesWhileAway() {
        absence.pickerOpened()
        assertEquals(BriefAbsence.Reason.FILES.limitMs, absence.onStopped(secretOnScreen = false))
        assertEquals(BriefAbsence.Reason.FILES, absence.held)
        clock += BriefAbsence.Reason.FILES.limitMs
        assertTrue(absence.lapsed())
        assertFalse(absence.onStarted())
        assertNull(absence.onStopped(secretOnScreen = false))
    }
}
