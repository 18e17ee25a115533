/*
 * Drives the SensitiveClipboard plugin through the web bridge against Robolectric's clipboard.
 * Write stores text flagged sensitive, read answers the first item, and clear removes the clip
 * entirely.
 */
package com.cydeno.mykey

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensitiveClipboardPluginTest {
  /**
   * JUnit builds a new instance for each test method, so every test starts with a fresh app.
   */
  private val app = AppHarness()
  private val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!

  @Test
  fun writeStoresTheSecretFlaggedSensitiveAndNoValueAsEmpty() {
    app.call("SensitiveClipboard", "write", JSONObject().put("value", "hunter2"))
    val clip = clipboard.primaryClip!!
    assertEquals("hunter2", clip.getItemAt(0).text)
    // The sensitive flag travels in the clip description's extras, not in the item itself.
    assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))

    // With no options at all, write stores an empty string rather than failing.
    app.call("SensitiveClipboard", "write")
    assertEquals("", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun readAnswersTheFirstItemOrEmpty() {
    // With nothing on the clipboard, read answers "" instead of an error.
    assertEquals("", app.call("SensitiveClipboard", "read").getJSONObject("data").getString("value"))
    val clip = ClipData.newPlainText("", "first")
    clip.addItem(ClipData.Item("second"))
    clipboard.setPrimaryClip(clip)
    // The clip has two items, and only the first is answered.
    assertEquals("first", app.call("SensitiveClipboard", "read").getJSONObject("data").getString("value"))
  }

  @Test
  fun clearEmptiesTheClipboard() {
    clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"))
    val answer = app.call("SensitiveClipboard", "clear")
    assertTrue(answer.getBoolean("success"))
    // After clear there is no primary clip at all, not an empty one.
    assertFalse(clipboard.hasPrimaryClip())
  }
}
