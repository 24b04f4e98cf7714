/*
 * Filters and unpacks scanner broadcasts. onReceive reads the owner's action table, custom action,
 * extra name and controller again on every delivery, so a configuration change applies to the next
 * broadcast. owner must be a MainActivity, or the cast throws ClassCastException.
 */
package app.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlavex.inventario.MainActivity;

import java.util.ArrayList;
import java.util.List;

import strings.StringUtils;

/**
 * Receives the barcodes that hardware scanners broadcast. kind 1 is the only kind, with owner the
 * MainActivity: the first non-blank text among the configured extra and the extras listed for the
 * action goes to the listening Dart side.
 */
public final class ScanReceiver extends BroadcastReceiver {
  public final int kind;
  public final Object owner;

  public ScanReceiver(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final MainActivity activity = (MainActivity) owner;
    final String action = intent.getAction();
    final List listed = (List) activity.BROADCAST_ACTIONS.get(action);
    if (listed == null && !activity.customScanAction.equals(action)) {
      return;
    }
    // The configured extra goes ahead of the listed ones. So with extra code and a listed data
    // extra, an intent carrying both sends the code value.
    final List<String> keys = new ArrayList<>();
    if (activity.scanExtra.length() > 0) {
      keys.add(activity.scanExtra);
    }
    if (listed != null) {
      keys.addAll(listed);
    }
    for (String key : keys) {
      final String barcode = intent.getStringExtra(key);
      if (barcode != null && !StringUtils.isBlank(barcode)) {
        if (activity.scannerController != null) {
          activity.scannerController.success(barcode);
        }
        // Returns after the first non-blank value even when no controller listens, so that barcode
        // is dropped.
        return;
      }
    }
  }
}
