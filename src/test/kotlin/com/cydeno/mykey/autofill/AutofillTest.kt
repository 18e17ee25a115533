/*
 * Plays the system's side of autofill against the real service. It builds AssistStructures from
 * live Robolectric views, sends fill and save requests through hand-built callbacks, starts the
 * auth activity from the dataset's pending intent, and drives the UI through AppHarness.
 * AutofillPendingStore is process-wide, so after each request the test reads the parked context
 * from it. The token from pendingDescriptor ties the service, the auth activity and the plugin
 * calls together. The main looper must be idled wherever an answer is posted to the main thread.
 */
package com.cydeno.mykey.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.Looper
import android.provider.Settings
import android.service.autofill.FillCallback
import android.service.autofill.FillContext as SystemFillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.text.InputType
import android.util.Size
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import com.cydeno.mykey.AppHarness
import com.cydeno.mykey.MainActivity
import com.cydeno.mykey.R
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The system's part (the form's AssistStructure, fill and save requests, the auth intent) is played here. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
  /**
   * Robolectric creates the service and runs its onCreate once per test instance.
   */
  private val service = Robolectric.setupService(MyKeyAutofillService::class.java)

  /** A web page's field, as a browser reports it: its domain and HTML input type. */
  private class WebField(context: Context, private val type: String) : EditText(context) {
    // Calling super first keeps the EditText's own structure (id and value), then a domain and an
    // HTML input type are added. The parser thus sees a browser field with no autofill hints.
    override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
      super.onProvideAutofillStructure(structure, flags)
      structure.setWebDomain("shop.example")
      structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute("type", type).build())
    }
  }

  /** The AssistStructure of a real activity showing [fields]. */
  private fun form(fields: (Context) -> List<View>): AssistStructure {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.setContentView(LinearLayout(activity).apply { fields(activity).forEach(::addView) })
    // Idling lets layout run, so the views are in the tree when the structure is captured.
    shadowOf(Looper.getMainLooper()).idle()
    // The system records which activity the structure came from.
    return AssistStructure(activity, true, 0).apply { activityComponent = activity.componentName }
  }

  /**
   * The username field is marked by an autofill hint and the password field only by its inputType,
   * so the two reach the classifier through different tiers.
   */
  private fun loginForm(user: String = "", password: String = "") = form {
    listOf(
      EditText(it).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(user) },
      EditText(it).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(password) },
    )
  }

  /**
   * The response is read as soon as onFillRequest returns, so this relies on the service answering
   * before it returns. A null result means it answered with no response, and any failure is raised
   * as a test error.
   */
  private fun fill(structure: AssistStructure, inline: InlineSuggestionsRequest? = null): FillResponse? {
    var response: FillResponse? = null
    val callback = FillCallback(object : IFillCallback {
      override fun onCancellable(signal: ICancellationSignal?) {}
      override fun onSuccess(r: FillResponse?) { response = r }
      override fun onFailure(requestId: Int, message: CharSequence?) = throw AssertionError(message)
      override fun asBinder(): IBinder? = null
    }, 1)
    // Request id 1 with a single fill context for the structure, no flags, and the optional inline
    // request.
    val request = FillRequest(1, listOf(SystemFillContext(1, structure, AutofillId(1))), emptyList(), Bundle(), 0, inline, null)
    service.onFillRequest(request, CancellationSignal(), callback)
    return response
  }

  /**
   * SaveCallback has no public constructor, so its hidden one taking an ISaveCallback is called
   * through reflection.
   */
  private fun save(structure: AssistStructure) {
    val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
      .apply { isAccessible = true }
      .newInstance(object : ISaveCallback {
        override fun onSuccess(sender: android.content.IntentSender?) {}
        override fun onFailure(message: CharSequence?) = throw AssertionError(message)
        override fun asBinder(): IBinder? = null
      })
    service.onSaveRequest(SaveRequest(arrayListOf(SystemFillContext(1, structure, AutofillId(1))), Bundle(), null), callback)
  }

  /**
   * Inflates the first field's presentation into a throwaway FrameLayout and reads its title view,
   * giving the text the user would see.
   */
  private fun title(response: FillResponse): CharSequence {
    val views = response.datasets!!.single().getFieldPresentation(0)!!.apply(service, FrameLayout(service))
    return views.findViewById<TextView>(R.id.autofill_title)!!.text
  }

  /** The pending intent the system sends when the user picks the dataset. */
  private fun authentication(response: FillResponse) =
    (response.datasets!!.single().authentication as RoboIntentSender).pendingIntent

  @Test
  fun fillRequestOnAnAppLoginFormAnswersOneAuthenticatedDataset() {
    // One spec with a style built by the androidx inline library is enough for the service to
    // attach an inline presentation.
    val style = UiVersions.newStylesBuilder().addStyle(InlineSuggestionUi.newStyleBuilder().build()).build()
    val spec = InlinePresentationSpec.Builder(Size(100, 40), Size(400, 40)).setStyle(style).build()
    val inline = InlineSuggestionsRequest.Builder(listOf(spec)).setMaxSuggestionCount(3).build()
    val response = fill(loginForm(), inline)!!

    val dataset = response.datasets!!.single()
    assertNotNull(dataset.getFieldInlinePresentation(0))
    // The inline suggestion's intent must leave the dataset's own authentication usable.
    assertFalse(shadowOf(authentication(response)).isCanceled)
    // No session state has been reported in this test, so the dataset is labelled as locked.
    assertEquals("MyKey (locked)", title(response))
    val parked = AutofillPendingStore.pendingDescriptor()!!
    val ctx = AutofillPendingStore.fillContext(parked.token)!!
    // The dataset lists the username ids first and the password ids after them.
    assertEquals(ctx.usernameIds + ctx.passwordIds, dataset.fieldIds)
    assertEquals(1, ctx.usernameIds.size)
    // Passwords are required for a save and usernames are optional.
    assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD, response.saveInfo!!.type)
    assertArrayEquals(ctx.passwordIds.toTypedArray(), response.saveInfo!!.requiredIds)
    assertArrayEquals(ctx.usernameIds.toTypedArray(), response.saveInfo!!.optionalIds)
    // The form activity runs in the test's own package, so the parked package is the service's.
    assertEquals(service.packageName, ctx.packageName)
  }

  @Test
  fun fillRequestOnAWebFormOrAFormWithoutLoginFields() {
    fill(form { listOf(WebField(it, "email"), WebField(it, "password")) })!!
    val ctx = AutofillPendingStore.fillContext(AutofillPendingStore.pendingDescriptor()!!.token)!!
    // With a web domain present, the parked context keeps the domain and carries neither package
    // nor certificate.
    assertEquals("shop.example", ctx.webDomain)
    assertEquals(1, ctx.passwordIds.size)
    assertNull(ctx.packageName)
    assertNull(ctx.certSha256)

    // A form with no username or password field gets no response, so nothing is offered.
    assertNull(fill(form { listOf(EditText(it), TextView(it)) }))
  }

  @Test
  fun unlockingFillsEveryUsernameAndPasswordField() {
    val app = AppHarness()
    // Posted without waiting, because the listener's answer only arrives once the event fires.
    val event = app.post("MyKeyAutofill", "addListener", JSONObject().put("eventName", "autofillRequest"))
    val response = fill(form { ctx -> listOf(View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_PASSWORD, View.AUTOFILL_HINT_PASSWORD).map { hint -> EditText(ctx).apply { setAutofillHints(hint) } } })
    val token = AutofillPendingStore.pendingDescriptor()!!.token
    // Starting the auth activity with the intent saved in the dataset's pending intent plays the
    // user tapping the dataset.
    val auth = Robolectric.buildActivity(AutofillAuthActivity::class.java, shadowOf(authentication(response!!)).savedIntent).setup().get()

    val launch = shadowOf(auth).nextStartedActivity
    assertEquals(AutofillIntents.ACTION_FILL, launch.action)
    assertEquals(token, launch.getStringExtra(AutofillIntents.EXTRA_TOKEN))
    // Handing the launch intent to the running app is what fires the autofillRequest event to the
    // listener.
    app.controller.newIntent(launch)
    assertTrue(app.answer(event).getBoolean("success"))
    val pending = app.call("MyKeyAutofill", "getPendingRequest").getJSONObject("data")
    assertEquals("fill", pending.getString("kind"))
    assertEquals(token, pending.getString("token"))

    // The form has one username and two password fields, so "ann" goes to the first field and "pw"
    // to both of the others.
    val done = app.call("MyKeyAutofill", "completeFill", JSONObject().put("token", token).put("username", "ann").put("password", "pw"))
    assertTrue(done.getJSONObject("data").getBoolean("completed"))
    // The answer is posted to the main thread, so the looper must run before the result is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
    val dataset = shadowOf(auth).resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, android.service.autofill.Dataset::class.java)!!
    assertEquals(listOf("ann", "pw", "pw"), dataset.fieldValues!!.map { it.textValue.toString() })
  }

  @Test
  fun fillIsCanceledByTheUiByTheTimeoutOrForAnUnknownToken() {
    val app = AppHarness()
    // Each call makes a fresh fill, so every auth activity carries its own token. Taking the
    // started activity here keeps it from being mistaken for a later one.
    fun openAuth(): AutofillAuthActivity {
      val intent = shadowOf(authentication(fill(loginForm())!!)).savedIntent
      return Robolectric.buildActivity(AutofillAuthActivity::class.java, intent).setup().get()
        .also { shadowOf(it).nextStartedActivity } // the app it opens
    }
    val canceled = openAuth()
    // The token is read from the auth activity's own intent, the same one the UI would receive.
    app.call("MyKeyAutofill", "cancelRequest", JSONObject().put("token", canceled.intent.getStringExtra(AutofillIntents.EXTRA_TOKEN)))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).resultCode)
    assertTrue(canceled.isFinishing)

    val waiting = openAuth()
    // Moving the fake clock five minutes ahead lets the auth activity's timeout run with no answer
    // from the UI.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    assertTrue(waiting.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(waiting).resultCode)

    // A token that matches no parked fill makes the auth activity finish at once without opening
    // the app.
    val unknown = Robolectric.buildActivity(AutofillAuthActivity::class.java, Intent().putExtra(AutofillIntents.EXTRA_TOKEN, "nope")).setup().get()
    assertTrue(unknown.isFinishing)
    assertNull(shadowOf(unknown).nextStartedActivity)
  }

  @Test
  fun saveRequestParksTheTypedLoginForTheUi() {
    val app = AppHarness()
    save(loginForm("ann", "pw"))
    // The service itself opens MainActivity for a save, with ACTION_SAVE and the token.
    val launch = shadowOf(service).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals(AutofillIntents.ACTION_SAVE, launch.action)
    val token = launch.getStringExtra(AutofillIntents.EXTRA_TOKEN)

    val pending = app.call("MyKeyAutofill", "getPendingRequest").getJSONObject("data")
    assertEquals("save", pending.getString("kind"))
    assertEquals(token, pending.getString("token"))
    // The typed values are fetched in a separate call, because the descriptor never carries them.
    val values = app.call("MyKeyAutofill", "getPendingSaveValues", JSONObject().put("token", token)).getJSONObject("data")
    assertEquals("ann", values.getString("username"))
    assertEquals("pw", values.getString("password"))
    app.call("MyKeyAutofill", "acknowledgeSave", JSONObject().put("token", token))
    // acknowledgeSave drops the parked save, so its values are gone afterwards.
    assertNull(AutofillPendingStore.saveValues(token!!))

    // With an empty password, nothing is parked and no activity is started.
    save(loginForm("ann", ""))
    assertNull(shadowOf(service).nextStartedActivity)
    // The safe call makes this pass both when nothing is pending and when only a fill is pending.
    assertFalse(AutofillPendingStore.pendingDescriptor()?.kind == "save")
  }

  @Test
  fun sessionHintIsPersistedAndLabelsTheDataset() {
    val app = AppHarness()
    // An hour ahead, so the reported session is still inside its expiry.
    val inAnHour = System.currentTimeMillis() + 3_600_000
    app.call("MyKeyAutofill", "setSessionState", JSONObject().put("unlocked", true).put("expiresAtMs", inAnHour))
    AutofillPendingStore.sessionHint.unlocked = false // a new process remembers nothing but the preferences
    // A second service instance must bring the unlocked hint back from preferences, or the title
    // below would read locked.
    Robolectric.setupService(MyKeyAutofillService::class.java)
    assertEquals("MyKey", title(fill(loginForm())!!))

    // An expiry of 1000 ms after the epoch is long past, so unlocked=true still gives the locked
    // label.
    app.call("MyKeyAutofill", "setSessionState", JSONObject().put("unlocked", true).put("expiresAtMs", 1000))
    assertEquals("MyKey (locked)", title(fill(loginForm())!!))
  }

  @Test
  fun serviceStateAndAutofillSettings() {
    val app = AppHarness()
    val state = app.call("MyKeyAutofill", "serviceState").getJSONObject("data")
    // Autofill is supported, but this service has not been chosen, so it reports not enabled.
    assertTrue(state.getBoolean("supported"))
    assertFalse(state.getBoolean("enabled"))

    val afm = app.activity.getSystemService(AutofillManager::class.java)
    // When autofill is supported, the request opens the service picker for this package; when it
    // is not, it falls back to general settings.
    shadowOf(afm).setAutofillSupported(true)
    app.call("MyKeyAutofill", "openAutofillSettings")
    val picker = shadowOf(app.activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.action)
    assertEquals("package:com.cydeno.mykey", picker.dataString)

    shadowOf(afm).setAutofillSupported(false)
    app.call("MyKeyAutofill", "openAutofillSettings")
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
  }
}
