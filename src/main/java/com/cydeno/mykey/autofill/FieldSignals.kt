package com.cydeno.mykey.autofill

/**
 * Each field defaults to empty or zero, so a signal the view does not provide is simply absent.
 */
data class FieldSignals(
  val hints: Set<String> = emptySet(),
  val viewId: String = "",
  val inputType: Int = 0,
  val htmlAttrs: Map<String, String> = emptyMap(),
  val labelText: String = "",
)
