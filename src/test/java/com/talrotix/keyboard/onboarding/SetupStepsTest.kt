/*
 * Checks how SetupSteps chooses the onboarding step to start from and how next and back move
 * between steps. Each case is a plain call with boolean flags and an optional step name, so the
 * expected step traces directly from those inputs.
 */
package com.talrotix.keyboard.onboarding

import com.talrotix.keyboard.onboarding.SetupSteps.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupStepsTest {
    @Test
    fun startsAtTheFirstUnmetStep() {
        // With the first flag false, start returns ENABLE whatever the other inputs are. With it
        // true and the second false, start returns SELECT even though THEME is passed as the step
        // name.
        assertEquals(Step.ENABLE, SetupSteps.start(false, false, null, true, false))
        assertEquals(Step.SELECT, SetupSteps.start(true, false, "THEME", false, false))
        assertEquals(Step.LANGUAGES, SetupSteps.start(true, true, null, false, false))
        // Calling next on DONE stays on DONE rather than moving past the last step.
        assertEquals(Step.DONE, SetupSteps.next(Step.DONE))
    }

    @Test
    fun upgradesAndBackSkipSatisfiedSteps() {
        // With the last flag true and no step name, start goes straight to DONE. Given THEME, it
        // resumes at THEME instead.
        assertEquals(Step.DONE, SetupSteps.start(true, true, null, false, true))
        assertEquals(Step.THEME, SetupSteps.start(true, true, "THEME", false, true))
        assertEquals(Step.LANGUAGES, SetupSteps.start(true, true, "SELECT", false, false))
        // back from LANGUAGES returns null when both flags are true, so there is no earlier step
        // to show. With the second flag false, SELECT is offered again.
        assertNull(SetupSteps.back(Step.LANGUAGES, true, true))
        assertEquals(Step.SELECT, SetupSteps.back(Step.LANGUAGES, true, false))
        assertEquals(Step.LANGUAGES, SetupSteps.back(Step.HEIGHT, true, true))
        assertFalse(SetupSteps.canGoNext(Step.SELECT, true, false))
    }
}
