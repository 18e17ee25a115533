package com.cydeno.mykey.autofill

/**
 * Metadata of one pending request for the UI; [kind] is "fill" or "save". It never carries the
 * captured values.
 */
data class PendingDescriptor(
  val kind: String,
  val token: String,
  val packageName: String?,
  val appLabel: String?,
  val webDomain: String?,
  val certSha256: String?,
)
