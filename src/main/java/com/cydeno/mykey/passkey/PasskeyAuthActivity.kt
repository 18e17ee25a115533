package com.cydeno.mykey.passkey

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import com.cydeno.mykey.MainActivity
import java.security.MessageDigest

/**
 * Transient trampoline for a chosen passkey entry. It parks the provider request in
 * [PasskeyBridge], opens the MyKey app where the UI answers it, then returns that answer to
 * Credential Manager as its result and finishes.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class PasskeyAuthActivity : Activity() {

    /** Bridge callbacks may arrive on any thread; the answer is posted to the main thread. */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep this window out of screenshots and Recents thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val get = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)
        val create =
            if (get == null) PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent) else null
        val caller = get?.callingAppInfo ?: create?.callingAppInfo
        val requestJson =
            get?.credentialOptions?.filterIsInstance<GetPublicKeyCredentialOption>()?.firstOrNull()?.requestJson
                ?: (create?.callingRequest as? CreatePublicKeyCredentialRequest)?.requestJson
        // Without a passkey request there is nothing to park.
        if (caller == null || requestJson == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val kind = if (get != null) "get" else "create"
        PasskeyBridge.park(kind, origin(caller), requestJson, caller.packageName) { responseJson, error ->
            handler.post { answer(kind, responseJson, error) }
        }
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun answer(kind: String, responseJson: String?, error: String?) {
        val result = Intent()
        if (kind == "get") {
            if (responseJson != null) {
                PendingIntentHandler.setGetCredentialResponse(
                    result,
                    GetCredentialResponse(PublicKeyCredential(responseJson)),
                )
            } else {
                PendingIntentHandler.setGetCredentialException(result, GetCredentialUnknownException(error))
            }
        } else {
            if (responseJson != null) {
                PendingIntentHandler.setCreateCredentialResponse(
                    result,
                    CreatePublicKeyCredentialResponse(responseJson),
                )
            } else {
                PendingIntentHandler.setCreateCredentialException(
                    result,
                    CreateCredentialUnknownException(error),
                )
            }
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /** An app caller's origin: the unpadded base64url SHA-256 of its signing certificate. */
    private fun origin(caller: CallingAppInfo): String {
        val cert = caller.signingInfo.apkContentsSigners.first().toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(cert)
        return "android:apk-key-hash:" +
            Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
