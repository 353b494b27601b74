/*
 * Turns the EditorInfo a field hands the keyboard into fixed facts about that field: whether it is
 * a password, whether learning is barred, its kind (numeric, email, URL or text), whether it is
 * multiline, and which enter action it wants. The factory reads the input type's class and
 * variation bits and the IME options once per input start.
 */
package com.talrotix.keyboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.talrotix.keyboard.R

/** What the keyboard knows about the field it types into, taken once per input start. */
class EditorState(
    val privateMode: Boolean = false,
    val teachesNothing: Boolean = false,
    val addressField: Boolean = false,
    val multiline: Boolean = false,
    val offersCorrections: Boolean = true,
    val ownTryField: Boolean = false,
    val fieldKind: FieldKind = FieldKind.TEXT,
    val actionId: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
    val actionLabel: String? = null,
    val customActionId: Int = 0,
    val noEnterAction: Boolean = false,
) {
    companion object {
        /** The state a field's [info] describes; [ownPackage] tells our own try field apart. */
        fun from(info: EditorInfo?, ownPackage: String): EditorState {
            // With no info, every default holds: a plain text field that offers corrections and
            // may be learned from.
            info ?: return EditorState()
            val type = info.inputType
            val klass = type and InputType.TYPE_MASK_CLASS
            // Variation values repeat across classes, so each variation is read only together with
            // its class.
            val variation = type and InputType.TYPE_MASK_VARIATION
            // Only the three text password variations and the number password variation count as
            // private; any other class never does.
            val private = when (klass) {
                InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                else -> false
            }
            // Number, phone and datetime classes become NUMERIC first; any other non-text class
            // falls to TEXT, so email and URL variations are read only for text fields.
            val kind = when {
                klass == InputType.TYPE_CLASS_NUMBER || klass == InputType.TYPE_CLASS_PHONE ||
                    klass == InputType.TYPE_CLASS_DATETIME -> FieldKind.NUMERIC
                klass != InputType.TYPE_CLASS_TEXT -> FieldKind.TEXT
                variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> FieldKind.EMAIL
                variation == InputType.TYPE_TEXT_VARIATION_URI -> FieldKind.URL
                else -> FieldKind.TEXT
            }
            val options = info.imeOptions
            // A private field teaches nothing and offers no corrections whatever its flags.
            // Options of IME_ACTION_SEARCH plus IME_FLAG_NO_ENTER_ACTION give an actionId of
            // IME_ACTION_SEARCH and a noEnterAction of true.
            return EditorState(
                privateMode = private,
                teachesNothing = private ||
                    options and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0,
                addressField = kind == FieldKind.EMAIL || kind == FieldKind.URL,
                multiline = klass == InputType.TYPE_CLASS_TEXT &&
                    type and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0,
                offersCorrections = !private && type and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS == 0,
                ownTryField = info.packageName == ownPackage && info.fieldId == R.id.settings_try_field,
                fieldKind = kind,
                actionId = options and EditorInfo.IME_MASK_ACTION,
                actionLabel = info.actionLabel?.toString(),
                customActionId = info.actionId,
                noEnterAction = options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0,
            )
        }
    }
}
