package com.cydeno.mykey.passkey

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.annotation.RequiresApi
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import com.cydeno.mykey.R
import org.json.JSONObject

/**
 * Credential Manager provider. Passkeys are offered from the warm index the UI pushed through
 * [PasskeyProviderPlugin]; a chosen entry opens [PasskeyAuthActivity], which parks the request in
 * [PasskeyBridge] for the UI to answer. Only public-key credentials get entries.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class MyKeyCredentialProviderService : CredentialProviderService() {

    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>,
    ) {
        val response = BeginGetCredentialResponse.Builder()
        val options = request.beginGetCredentialOptions.filterIsInstance<BeginGetPublicKeyCredentialOption>()
        for (option in options) {
            // requestJson is WebAuthn's PublicKeyCredentialRequestOptions; its rpId names the site.
            val rpId = JSONObject(option.requestJson).optString("rpId")
            for (item in PasskeyBridge.warmIndex.filter { it.rpId == rpId }) {
                response.addCredentialEntry(
                    PublicKeyCredentialEntry.Builder(this, item.username, entryIntent(), option)
                        .setDisplayName(item.displayName)
                        .build(),
                )
            }
        }
        callback.onResult(response.build())
    }

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>,
    ) {
        val response = BeginCreateCredentialResponse.Builder()
        if (request is BeginCreatePublicKeyCredentialRequest) {
            response.addCreateEntry(CreateEntry.Builder(getString(R.string.app_name), entryIntent()).build())
        }
        callback.onResult(response.build())
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>,
    ) {
        // No per-caller state is kept, so there is nothing to clear.
        callback.onResult(null)
    }

    // Credential Manager fills the chosen request into the intent, so the PendingIntent is mutable.
    private fun entryIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, PasskeyAuthActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
}
