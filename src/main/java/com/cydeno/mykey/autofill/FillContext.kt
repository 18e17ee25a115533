package com.cydeno.mykey.autofill

import android.view.autofill.AutofillId

/**
 * Web fills carry webDomain with no packageName or certSha256; app fills carry the package and,
 * when found, its signing cert hash.
 */
data class FillContext(
  val token: String,
  val packageName: String?,
  val appLabel: String?,
  val webDomain: String?,
  val certSha256: String?,
  val usernameIds: List<AutofillId>,
  val passwordIds: List<AutofillId>,
)
