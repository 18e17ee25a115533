package com.cydeno.mykey.autofill

import android.text.InputType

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
        if (s.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
            when (s.inputType and InputType.TYPE_MASK_VARIATION) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                -> return FieldKind.PASSWORD
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                -> return FieldKind.USERNAME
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
