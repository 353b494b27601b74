/*
 * Lists the stored Now choices and, for each insertion kind, which of them it offers and what they
 * resolve to. A stored value is looked up only within the kind's own choices, so one value such as
 * "iso" or "compact" names a date preset under DATE and a stamp preset under STAMP. resolve turns
 * the stored value and any typed custom pattern into a NowFormat.
 */
package com.talrotix.keyboard.settings

/**
 * The presets the Now group offers — each carrying its stored [value] and the [pattern] it names
 * (null where the OS has to render it: [PHONE], and [CUSTOM], whose pattern the user types).
 *
 * Pure Kotlin, no android imports.
 */
enum class NowPreset(val value: String, val pattern: String?) {
    PHONE("system", null),
    CUSTOM("custom", null),

    DATE_ISO("iso", "YYYY-MM-DD"),
    DATE_SPACED("spaced", "YYYY MM DD"),
    DATE_DOTTED("dotted", "DD.MM.YYYY"),
    DATE_COMPACT("compact", "YYYYMMDD"),

    TIME_HM("hm", "HH:mm"),
    TIME_HMS("hms", "HH:mm:ss"),
    TIME_COMPACT("hms_compact", "HHmmss"),

    STAMP_ISO("iso", "YYYY-MM-DD HH:mm:ss"),
    STAMP_COMPACT("compact", "YYYYMMDD-HHmmss");

    /**
     * The three Now insertions, each with the presets it offers and its own fallback.
     */
    enum class Kind(val choices: List<NowPreset>, val default: NowPreset) {
        DATE(
            listOf(PHONE, DATE_ISO, DATE_SPACED, DATE_DOTTED, DATE_COMPACT, CUSTOM),
            default = PHONE,
        ),
        TIME(listOf(PHONE, TIME_HM, TIME_HMS, TIME_COMPACT, CUSTOM), default = PHONE),

        // STAMP offers no phone rendering.
        STAMP(listOf(STAMP_ISO, STAMP_COMPACT, CUSTOM), default = STAMP_ISO),
        ;

        /** This kind's preset carrying [value], or the default when that choice is not offered here. */
        fun preset(value: String?): NowPreset = choices.firstOrNull { it.value == value } ?: default

        /**
         * The format for [value]. [typed] is used only when the choice is [CUSTOM] AND it is
         * usable; otherwise a custom choice falls back to the default's pattern.
         *
         * A preset this kind does not offer resolves as its default.
         */
        fun resolve(value: String?, typed: String?): NowFormat {
            val preset = preset(value)
            val pattern =
                if (preset == CUSTOM && typed != null && NowPattern.usable(typed)) {
                    typed
                } else if (preset == CUSTOM) {
                    default.pattern // no usable custom pattern → the default's behaviour
                } else {
                    preset.pattern
                }
            // Example: CUSTOM with a blank typed pattern gives NowFormat.Phone under DATE, whose
            // default has no pattern, but "YYYY-MM-DD HH:mm:ss" under STAMP.
            return if (pattern == null) NowFormat.Phone else NowFormat.Pattern(pattern)
        }
    }
}
