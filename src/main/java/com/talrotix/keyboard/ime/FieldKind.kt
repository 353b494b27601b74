/*
 * Gives each field kind its smart-comma character and its domain completions. Only EMAIL and URL
 * have either one; TEXT and NUMERIC get null and an empty list.
 */
package com.talrotix.keyboard.ime

/**
 * The kind of edit field being typed into.
 */
enum class FieldKind {
    TEXT, EMAIL, URL, NUMERIC;

    /**
     * The char the smart comma commits on this kind of field, or null where it has none.
     */
    val commaChar: String? get() = when (this) {
        EMAIL -> "@"
        URL -> "/"
        else -> null
    }

    /** The domain completions offered on email and URL fields. */
    val domainEndings: List<String> get() = when (this) {
        EMAIL, URL -> DOMAIN_ENDINGS
        else -> emptyList()
    }

    private companion object {
        /**
         * One shared list serves both EMAIL and URL, in the order .com, .net, .org.
         */
        val DOMAIN_ENDINGS = listOf(".com", ".net", ".org")
    }
}
