/*
 * Walks every window of an assist structure depth-first and sorts each node that has an autofill
 * id into username, password or neither. It collects the ids, the first non-empty typed text of
 * each kind and the first web domain it meets. The signals passed to the classifier are lowercased
 * here, so the heuristics only ever compare lowercase text. The two package helpers look up an
 * app's label and the SHA-256 of its signing certificate, and both answer null when the package is
 * not installed.
 */
package com.cydeno.mykey.autofill

import android.app.assist.AssistStructure
import android.content.pm.PackageManager
import android.os.Build
import android.view.autofill.AutofillId

/**
 * Reads a form out of an [AssistStructure]: each node with an AutofillId is classified by
 * [AutofillHeuristics] from its lowercased signals.
 */
object StructureParser {

  /** Field ids in tree order, the first web domain, and the first text typed into each kind. */
  class Parsed(
    val usernameIds: List<AutofillId>,
    val passwordIds: List<AutofillId>,
    val webDomain: String?,
    val usernameText: String?,
    val passwordText: String?,
  )

  fun parse(structure: AssistStructure): Parsed {
    val usernameIds = mutableListOf<AutofillId>()
    val passwordIds = mutableListOf<AutofillId>()
    var webDomain: String? = null
    var usernameText: String? = null
    var passwordText: String? = null

    fun visit(node: AssistStructure.ViewNode) {
      // The first non-null web domain in tree order wins, and later nodes never replace it.
      webDomain = webDomain ?: node.webDomain
      val id = node.autofillId
      if (id != null) {
        // Only text values count, and an empty string becomes null so a later field of the same
        // kind can still supply the text; usernames "" then "ann" give usernameText "ann".
        val text = node.autofillValue?.takeIf { it.isText }?.textValue?.toString()?.ifEmpty { null }
        when (AutofillHeuristics.classify(signals(node))) {
          FieldKind.USERNAME -> { usernameIds += id; usernameText = usernameText ?: text }
          FieldKind.PASSWORD -> { passwordIds += id; passwordText = passwordText ?: text }
          FieldKind.NONE -> {}
        }
      }
      // Children are visited after their parent, so the ids come out in pre-order, window by
      // window in window order.
      for (i in 0 until node.childCount) visit(node.getChildAt(i))
    }

    /**
     * A node with no autofill id is not recorded, but its children are still walked.
     */
    for (i in 0 until structure.windowNodeCount) visit(structure.getWindowNodeAt(i).rootViewNode)
    return Parsed(usernameIds, passwordIds, webDomain, usernameText, passwordText)
  }

  private fun signals(node: AssistStructure.ViewNode) = FieldSignals(
    hints = node.autofillHints?.map { it.lowercase() }?.toSet() ?: emptySet(),
    viewId = node.idEntry?.lowercase() ?: "",
    inputType = node.inputType,
    htmlAttrs = node.htmlInfo?.attributes?.associate { it.first.lowercase() to it.second.lowercase() }
      ?: emptyMap(),
    labelText = (node.hint ?: node.contentDescription?.toString() ?: "").lowercase(),
  )

  fun appLabel(pm: PackageManager, packageName: String): String? = try {
    pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
  } catch (e: PackageManager.NameNotFoundException) {
    null
  }

  fun signingCertSha256(pm: PackageManager, packageName: String): String? = try {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }
    // Only the first signer returned is digested, so an app with several signers is identified by
    // that one alone.
    signatures?.firstOrNull()?.let { CertDigest.sha256Hex(it.toByteArray()) }
  } catch (e: PackageManager.NameNotFoundException) {
    null
  }
}
