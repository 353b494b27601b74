package com.talrotix.keyboard.settings

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.EditorAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionLabelsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyActionHasALabel() {
        val labels = EditorAction.entries.map { context.getString(ActionLabels.labelRes(it)) }
        assertTrue(labels.all { it.isNotBlank() })
        assertEquals(labels.size, labels.toSet().size)
    }

    @Test
    fun aToggleNoticeNamesTheToggleAndItsState() {
        val name = context.getString(ActionLabels.toggleNameRes(EditorAction.TOGGLE_NUMBER_ROW)!!)
        val on = context.getString(R.string.notice_toggle_on, name)
        assertTrue(on.contains(name) && on != context.getString(R.string.notice_toggle_off, name))
        assertEquals(R.string.notice_cut_line, ActionLabels.noticeRes(EditorAction.CUT_LINE_BEFORE))
        assertNull(ActionLabels.noticeRes(EditorAction.SETTINGS))
        assertNull(ActionLabels.toggleNameRes(EditorAction.COPY))
    }
}
