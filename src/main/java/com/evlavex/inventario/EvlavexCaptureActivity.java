/*
 * Marks the camera scan screen that MainActivity launches for scans with the app's own activity
 * class.
 */
package com.evlavex.inventario;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class EvlavexCaptureActivity extends CaptureActivity {
}
