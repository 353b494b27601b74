package com.talrotix.keyboard.onboarding

import com.talrotix.keyboard.onboarding.SetupSteps.Step
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupStepsTest {
    @Test
    fun startsAtTheFirstUnmetStep() {
        assertEquals(Step.ENABLE, SetupSteps.start(false, false, null, true, false))
        assertEquals(Step.SELECT, SetupSteps.start(true, false, "THEME", false, false))
        assertEquals(Step.LANGUAGES, SetupSteps.start(true, true, null, false, false))
        assertEquals(Step.DONE, SetupSteps.next(Step.DONE))
    }
}
