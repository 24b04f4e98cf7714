/*
 * Static helpers that each wrap one Android framework call; noop does nothing.
 */
package app.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

import com.evlavex.inventario.MainActivity;

import views.HostView;

import java.util.Locale;

/**
 * Platform-version abstraction.
 */
public abstract class PlatformUtils {
    public static void noop() { }

    public static void registerReceiverExported(MainActivity activity, BroadcastReceiver rx, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver.
        activity.registerReceiver(rx, filter, Context.RECEIVER_EXPORTED);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static Locale.LanguageRange newLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void enableAutofill(final HostView view) {
        // Marks the view as important for autofill so the autofill service considers it.
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
