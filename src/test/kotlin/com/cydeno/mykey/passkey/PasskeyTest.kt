/*
 * Robolectric tests run the passkey flow end to end, with the test standing in for the system
 * credential manager. The provider service answers begin-get and begin-create requests. A chosen
 * entry's saved intent opens PasskeyAuthActivity, which parks the request in PasskeyBridge and
 * starts MainActivity. The UI side answers through app.call on the MyKeyPasskey plugin, and the
 * answer reaches the trampoline activity's result only after the main looper is idled.
 * PasskeyBridge is reached through its type name, so its pending requests are shared state that
 * every test has to clear first.
 */
package com.cydeno.mykey.passkey

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE
import android.service.credentials.GetCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.Credential
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.PublicKeyCredentialEntry
import com.cydeno.mykey.AppHarness
import com.cydeno.mykey.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Credential Manager's part (begin requests, the chosen entry's intent) is played here. */
@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
  private val app = AppHarness()
  private val service = Robolectric.setupService(MyKeyCredentialProviderService::class.java)
  /**
   * A caller package with a single-signature SigningInfo. callerOrigin is the origin the create
   * test expects the code under test to report for this caller.
   */
  private val caller = CallingAppInfo("com.example.shop", SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) })
  private val createJson = """{"rp":{"id":"shop.example"},"user":{"id":"dQ","name":"ann","displayName":"Ann"},"challenge":"Yw"}"""
  private val callerOrigin = "android:apk-key-hash:A5BYxvLAy0ksUzsKTRTvd8wPeKvMztUofYShogEc-4E"

  @Before
  fun dropLeftoverRequests() {
    // Failing every leftover request makes latestPending in each test point at the request that
    // test opened, not at one left by an earlier test.
    PasskeyBridge.allPending().forEach { PasskeyBridge.fail(it.id, "reset") }
  }

  /**
   * Turns the callback API into a return value, which works only if the callback runs before run
   * returns. onError rethrows, so a provider error fails the test with its own exception. If
   * neither callback fires, result!! throws instead.
   */
  private fun <R, E : Throwable> outcome(run: (OutcomeReceiver<R, E>) -> Unit): R {
    var result: R? = null
    run(object : OutcomeReceiver<R, E> {
      override fun onResult(r: R) { result = r }
      override fun onError(e: E) { throw e }
    })
    return result!!
  }

  /**
   * Sends one public-key option for rpId through the service's begin-get path. The cast throws if
   * any returned entry is not a PublicKeyCredentialEntry.
   */
  private fun offered(rpId: String): List<PublicKeyCredentialEntry> {
    val option = BeginGetPublicKeyCredentialOption(Bundle(), "id", JSONObject().put("rpId", rpId).toString())
    val response = outcome<BeginGetCredentialResponse, GetCredentialException> { service.onBeginGetCredentialRequest(BeginGetCredentialRequest(listOf(option)), CancellationSignal(), it) }
    return response.credentialEntries.map { it as PublicKeyCredentialEntry }
  }

  /**
   * One warm-index item: credentialId, rpId, username and displayName, with the display name
   * derived from the user, for example "ann display".
   */
  private fun item(rpId: String, user: String) =
    JSONObject().put("credentialId", "id-$user").put("rpId", rpId).put("username", user).put("displayName", "$user display")

  /** Opens the trampoline the way Credential Manager sends a chosen entry, with the request filled in. */
  private fun openEntry(fill: Intent.() -> Unit): PasskeyAuthActivity {
    // Every test, get or create, uses the single create entry's pending intent; only the request
    // extra added by fill differs. single() throws if the service offers zero entries or more than
    // one.
    val create = outcome<BeginCreateCredentialResponse, CreateCredentialException> { service.onBeginCreateCredentialRequest(BeginCreatePublicKeyCredentialRequest(createJson, null, Bundle()), CancellationSignal(), it) }
    val intent = shadowOf(create.createEntries.single().pendingIntent).savedIntent.apply(fill)
    return Robolectric.buildActivity(PasskeyAuthActivity::class.java, intent).create().get()
  }

  private fun openGet(requestJson: String) = openEntry {
    val option = GetPublicKeyCredentialOption(requestJson)
    // Rebuilds the androidx option as the framework CredentialOption that the system would
    // deliver. The last argument, false, means a system provider is not required.
    val framework = android.credentials.CredentialOption(option.type, option.requestData, option.candidateQueryData, false)
    putExtra(EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest(caller, listOf(framework)))
  }

  private fun openCreate(requestJson: String) = openEntry {
    val request = CreatePublicKeyCredentialRequest(requestJson)
    putExtra(EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest(caller, request.type, request.credentialData))
  }

  @Test
  fun warmIndexDecidesWhichPasskeysAreOffered() {
    // Two items with different rpIds: asking for a.example must offer only ann's entry.
    app.call("MyKeyPasskey", "setWarmIndex", JSONObject().put("items", JSONArray().put(item("a.example", "ann")).put(item("b.example", "bob"))))
    val entries = offered("a.example")
    assertEquals(listOf("ann"), entries.map { it.username.toString() })
    assertEquals("ann display", entries.single().displayName.toString())

    // A non-object item rejects the call and keeps the old index.
    val rejected = app.call("MyKeyPasskey", "setWarmIndex", JSONObject().put("items", JSONArray().put("oops")))
    assertFalse(rejected.getBoolean("success"))
    // The index from the earlier call survives, so a.example still has one entry.
    assertEquals(1, offered("a.example").size)

    app.call("MyKeyPasskey", "clearWarmIndex")
    // After clearWarmIndex the service offers no entries at all.
    assertTrue(offered("a.example").isEmpty())
  }

  @Test
  fun chosenCreateEntryParksTheRequestForTheUi() {
    val trampoline = openCreate(createJson)
    // The trampoline hands off to MainActivity instead of answering the request itself.
    val started = shadowOf(trampoline).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)

    // The harness's addListener reply carries the parked request event as its data: kind, origin,
    // calling package, the untouched request JSON and a bridgeId.
    val event = app.call("MyKeyPasskey", "addListener", JSONObject().put("eventName", "passkeyRequest")).getJSONObject("data")
    assertEquals("create", event.getString("kind"))
    assertEquals(callerOrigin, event.getString("origin"))
    assertEquals("com.example.shop", event.getString("callingPackage"))
    assertEquals(createJson, event.getString("requestJson"))
    val pending = app.call("MyKeyPasskey", "getPendingRequest").getJSONObject("data").getJSONObject("pending")
    // getPendingRequest must report the same bridgeId that the event announced.
    assertEquals(event.getString("bridgeId"), pending.getString("bridgeId"))
  }

  @Test
  fun completeRequestReturnsTheUiResponseToTheCaller() {
    val trampoline = openGet("""{"rpId":"shop.example"}""")
    // Because of the @Before reset, the latest pending request is the one openGet just parked.
    val bridgeId = PasskeyBridge.latestPending()!!.id
    app.call("MyKeyPasskey", "completeRequest", JSONObject().put("bridgeId", bridgeId).put("responseJson", """{"id":"cred"}"""))
    // The result reaches the trampoline through the main looper, so the looper is idled before the
    // activity is checked.
    shadowOf(Looper.getMainLooper()).idle()

    assertTrue(trampoline.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(trampoline).resultCode)
    val response = shadowOf(trampoline).resultIntent.getParcelableExtra(EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse::class.java)!!
    // Converts the framework credential back to the androidx type so the response JSON can be
    // compared.
    val credential = Credential.createFrom(response.credential.type, response.credential.data) as PublicKeyCredential
    assertEquals("""{"id":"cred"}""", credential.authenticationResponseJson)
  }

  @Test
  fun failuresAndBadAnswers() {
    val trampoline = openCreate(createJson)
    val bridgeId = PasskeyBridge.latestPending()!!.id
    // A missing responseJson and an unknown bridgeId are both rejected with an error message.
    // Neither call resolves the real request, so it is still pending when failRequest runs.
    val noJson = app.call("MyKeyPasskey", "completeRequest", JSONObject().put("bridgeId", bridgeId))
    assertEquals("bridgeId and responseJson are required", noJson.getJSONObject("error").getString("message"))
    val unknown = app.call("MyKeyPasskey", "completeRequest", JSONObject().put("bridgeId", "nope").put("responseJson", "{}"))
    assertEquals("no pending passkey request with that id", unknown.getJSONObject("error").getString("message"))

    assertTrue(app.call("MyKeyPasskey", "failRequest", JSONObject().put("bridgeId", bridgeId).put("reason", "user declined")).getBoolean("success"))
    shadowOf(Looper.getMainLooper()).idle()
    // The failure reason comes back to the caller as the create exception's message.
    val error = shadowOf(trampoline).resultIntent.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_EXCEPTION, android.credentials.CreateCredentialException::class.java)!!
    assertEquals("user declined", error.message)
    // A failed request is removed from the bridge.
    assertTrue(PasskeyBridge.allPending().isEmpty())
  }
}
