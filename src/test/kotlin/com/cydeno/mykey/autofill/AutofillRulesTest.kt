package com.cydeno.mykey.autofill

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the autofill jobs rest on. */
class AutofillRulesTest {

  @Test
  fun heuristicsCheckTheirFourTiersInOrder() {
    fun kind(s: FieldSignals) = AutofillHeuristics.classify(s)
    // 1. Hints beat HTML, 2. HTML beats inputType, 3. inputType beats names.
    assertEquals(FieldKind.USERNAME, kind(FieldSignals(hints = setOf("username"), htmlAttrs = mapOf("type" to "password"))))
    assertEquals(FieldKind.PASSWORD, kind(FieldSignals(htmlAttrs = mapOf("autocomplete" to "current-password"), inputType = 0x21)))
    assertEquals(FieldKind.USERNAME, kind(FieldSignals(inputType = 0x21, viewId = "password")))
    assertEquals(FieldKind.PASSWORD, kind(FieldSignals(inputType = 0xe1)))
    // inputType counts only for the text class: a numeric password falls through to the names.
    assertEquals(FieldKind.NONE, kind(FieldSignals(inputType = 0x12)))
    // 4. Names: any of the words, and "user" only as the whole text.
    assertEquals(FieldKind.PASSWORD, kind(FieldSignals(viewId = "login_pwd")))
    assertEquals(FieldKind.USERNAME, kind(FieldSignals(htmlAttrs = mapOf("name" to "user"))))
    assertEquals(FieldKind.NONE, kind(FieldSignals(viewId = "user_avatar")))
  }

  @Test
  fun pendingStorePrefersASaveAndKeepsAFillUntilItIsAnswered() {
    val fill = FillContext(AutofillPendingStore.newToken(), "com.example", null, null, null, emptyList(), emptyList())
    val save = SaveContext(AutofillPendingStore.newToken(), "com.example", null, null, null, "ann", "pw")
    AutofillPendingStore.putSave(save)
    AutofillPendingStore.putFill(fill)
    assertEquals("save", AutofillPendingStore.pendingDescriptor()!!.kind)
    AutofillPendingStore.dropSave(save.token)
    assertEquals(fill.token, AutofillPendingStore.pendingDescriptor()!!.token)

    // With no waiter, completeFill keeps the context while cancelFill drops it.
    assertFalse(AutofillPendingStore.completeFill(fill.token, "ann", "pw"))
    assertEquals(fill, AutofillPendingStore.fillContext(fill.token))
    assertFalse(AutofillPendingStore.cancelFill(fill.token))
    assertNull(AutofillPendingStore.fillContext(fill.token))
  }

  @Test
  fun routerDeliversEachTokenAtMostOnce() {
    val router = FillResultRouter()
    val outcomes = mutableListOf<FillOutcome>()
    router.register("t") { outcomes += it }
    assertTrue(router.complete("t", "ann", "pw"))
    assertFalse(router.complete("t", "ann", "pw"))
    assertFalse(router.cancel("t"))
    assertEquals(listOf<FillOutcome>(FillOutcome.Filled("ann", "pw")), outcomes)
  }
}
