/*
 * Exposes three clipboard calls to the JavaScript side through Capacitor: write, read and clear.
 * Each call fetches the ClipboardManager fresh through clipboard() and ends the PluginCall itself.
 * Only write rejects when the manager is missing; read and clear still resolve.
 */
package com.cydeno.mykey;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Clipboard plugin that marks writes as sensitive so Android 13+
 * hides them from the clipboard preview overlay.
 *
 * Reads/clears are not sensitive flagged.
 */
@CapacitorPlugin(name = "SensitiveClipboard")
public class SensitiveClipboardPlugin extends Plugin {

    /**
     * The service is looked up on every call instead of being cached, and the result may be null,
     * so each caller checks it.
     */
    private ClipboardManager clipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @PluginMethod
    public void write(PluginCall call) {
        // A missing "value" argument becomes an empty string, so the call writes an empty clip
        // instead of failing.
        String value = call.getString("value", "");
        ClipboardManager cm = clipboard();
        if (cm == null) {
            call.reject("Clipboard unavailable");
            return;
        }

        ClipDescription description =
                new ClipDescription("MyKey secret", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN });

        // TIRAMISU is API 33, so on older devices the clip is written without the sensitive extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            description.setExtras(extras);
        }

        ClipData clip = new ClipData(description, new ClipData.Item(value));
        cm.setPrimaryClip(clip);
        call.resolve();
    }

    @PluginMethod
    public void read(PluginCall call) {
        JSObject result = new JSObject();
        String text = "";
        ClipboardManager cm = clipboard();
        // Any failed check leaves text as "", so JavaScript gets an empty value for an unavailable
        // manager, an empty clipboard or a non-text first item.
        if (cm != null && cm.hasPrimaryClip()) {
            ClipData clip = cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Only the first item is read; any further items are ignored.
                CharSequence item = clip.getItemAt(0).getText();
                if (item != null) {
                    text = item.toString();
                }
            }
        }
        result.put("value", text);
        call.resolve(result);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        ClipboardManager cm = clipboard();
        if (cm != null) {
            // API 28 (Build.VERSION_CODES.P) added clearPrimaryClip(); on older
            // versions we fall back to setPrimaryClip with an empty ClipData so
            // the clipboard contents are replaced rather than cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip();
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }
        // This resolves even when cm is null, so the caller cannot tell whether anything was
        // cleared.
        call.resolve();
    }
}
