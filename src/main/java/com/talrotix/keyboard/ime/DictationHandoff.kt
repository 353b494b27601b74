/*
 * Finds another enabled input method that offers a voice subtype so dictation can be handed to it.
 * find reads the enabled methods and their enabled subtypes from InputMethodManager and reduces
 * them to Enabled records. pick then chooses one, and its id and subtype index are mapped back to
 * the platform objects.
 */
package com.talrotix.keyboard.ime

import android.content.Context
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype

object DictationHandoff {

    const val SUGGESTED_URL = "https://f-droid.org/packages/org.y20k.voxscribe/"
    const val FUTO_URL = "https://voiceinput.futo.tech/"
    const val SCREEN = "pref_group_dictation"

    const val SUBTYPE_MODE = "voice"

    data class Enabled(
        val id: String,
        val packageName: String,
        val modes: List<String>,
    )

    data class Target(val id: String, val subtype: Int)

    class Found(
        val info: InputMethodInfo,
        val subtype: InputMethodSubtype,
    )

    /**
     * Picks the first method in list order outside ownPackage that has a voice mode; subtype is
     * the index of the first voice mode in that method's enabled list.
     */
    fun pick(enabled: List<Enabled>, ownPackage: String): Target? {
        for (ime in enabled) {
            if (ime.packageName == ownPackage) continue
            val idx = ime.modes.indexOf(SUBTYPE_MODE)
            if (idx >= 0) return Target(id = ime.id, subtype = idx)
        }
        return null
    }

    fun find(context: Context): Found? {
        val imm = context.getSystemService(InputMethodManager::class.java) ?: return null
        val imes = imm.enabledInputMethodList
        // Passing true also includes implicitly enabled subtypes, and the lists stay parallel to
        // imes so one index serves both.
        val subtypes = imes.map { imm.getEnabledInputMethodSubtypeList(it, true) }
        val target = pick(
            imes.mapIndexed { i, ime -> Enabled(ime.id, ime.packageName, subtypes[i].map { it.mode }) },
            context.packageName,
        ) ?: return null
        val index = imes.indexOfFirst { it.id == target.id }
        val info = imes[index]
        val subtype = subtypes[index][target.subtype]
        return Found(info, subtype)
    }
}
