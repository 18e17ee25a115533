package com.cydeno.mykey.autofill

/**
 * What role a form field plays for autofill; [NONE] when the role can't be established.
 */
enum class FieldKind { USERNAME, PASSWORD, NONE }
