package com.cydeno.mykey

import android.os.Bundle
import android.view.WindowManager
import com.getcapacitor.BridgeActivity
import com.cydeno.mykey.passkey.PasskeyProviderPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(SensitiveClipboardPlugin::class.java)
        // Custom Credential Provider (passkeys). Registered before super.onCreate so the bridge
        // picks it up.
        registerPlugin(PasskeyProviderPlugin::class.java)
        // Android Autofill. See com.cydeno.mykey.autofill.*.
        registerPlugin(MyKeyAutofillPlugin::class.java)
        // Every registerPlugin call must stay above this line; plugins registered after
        // super.onCreate are not picked up by the bridge.
        super.onCreate(savedInstanceState)

        // Block screenshots and screen-recording for the whole app by applying FLAG_SECURE to
        // its window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
