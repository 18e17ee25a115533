package com.cydeno.mykey.autofill

/**
 * Field classification (USERNAME / PASSWORD / NONE) from the strongest signals first:
 *  1. Autofill hints.
 *  2. HTML `autocomplete` / `type`.
 *  3. `inputType` class+variation — for fields that set it (e.g. `textPassword`).
 *  4. Last resort: name/id/label substring match.
 *
 * When nothing matches we return NONE.
 */
object AutofillHeuristics {

    // Mirrors of android.text.InputType constants.
    private const val TYPE_MASK_CLASS = 0x0000000f
    private const val TYPE_MASK_VARIATION = 0x00000ff0
    private const val TYPE_CLASS_TEXT = 0x00000001
    private const val VARIATION_EMAIL_ADDRESS = 0x00000020 // textEmailAddress
    private const val VARIATION_PASSWORD = 0x00000080 // textPassword
    private const val VARIATION_VISIBLE_PASSWORD = 0x00000090
    private const val VARIATION_WEB_EMAIL_ADDRESS = 0x000000d0 // textWebEmailAddress
    private const val VARIATION_WEB_PASSWORD = 0x000000e0 // textWebPassword

    /**
     * Tiers are checked in order and the first match wins. For example, a field hinted "username"
     * with type=password is USERNAME.
     */
    fun classify(s: FieldSignals): FieldKind {
        // 1. Autofill hints.
        if (s.hints.contains("password") ||
            s.hints.contains("newpassword") ||
            s.hints.contains("currentpassword")
        ) return FieldKind.PASSWORD
        if (s.hints.contains("username") ||
            s.hints.contains("emailaddress")
        ) return FieldKind.USERNAME

        // 2. HTML autocomplete / type.
        when (s.htmlAttrs["autocomplete"]?.trim()) {
            "username", "email" -> return FieldKind.USERNAME
            "current-password", "new-password" -> return FieldKind.PASSWORD
        }
        if (s.htmlAttrs["type"]?.trim() == "password") return FieldKind.PASSWORD

        // 3. inputType.
        if (s.inputType and TYPE_MASK_CLASS == TYPE_CLASS_TEXT) {
            when (s.inputType and TYPE_MASK_VARIATION) {
                VARIATION_PASSWORD, VARIATION_VISIBLE_PASSWORD, VARIATION_WEB_PASSWORD -> return FieldKind.PASSWORD
                VARIATION_EMAIL_ADDRESS, VARIATION_WEB_EMAIL_ADDRESS -> return FieldKind.USERNAME
            }
        }

        // 4. Name/id substring fallback (lowest confidence).
        val joined = "${s.viewId} ${s.labelText} ${s.htmlAttrs["name"] ?: ""}"
        return when {
            joined.contains("password") || joined.contains("passwd") || joined.contains("pwd") -> FieldKind.PASSWORD
            joined.contains("username") || joined.contains("user_name") ||
                joined.contains("email") || joined.contains("login") || joined.contains("user id") ||
                // Bare token — only matches when the whole text is "user".
                joined.trim() == "user" -> FieldKind.USERNAME
            else -> FieldKind.NONE
        }
    }
}
