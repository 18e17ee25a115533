/*
 * Launches the app through the harness and checks that the bridge has all three plugins and that
 * the window carries FLAG_SECURE; the printed lines show what the launched app serves.
 */
package com.cydeno.mykey

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /** Job 1; README's run command runs this test alone, so it prints what the launched app shows. */
  @Test
  fun launchStartsTheBridgeWithThePluginsOnASecureWindow() {
    val activity = AppHarness().activity
    val bridge = activity.bridge
    val plugins = listOf("SensitiveClipboard", "MyKeyPasskey", "MyKeyAutofill")
    // Infix `and` binds tighter than `!=`, so the flag is masked out before the comparison with
    // zero.
    val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    println("MyKey launched: bridge serves ${bridge.appUrl}")
    println("plugins: " + plugins.filter { bridge.getPlugin(it) != null })
    println("window FLAG_SECURE: $secure")

    // The plugin id is the assertion message, so a failure names the missing plugin.
    plugins.forEach { assertNotNull(it, bridge.getPlugin(it)) }
    assertEquals(true, secure)
  }
}
