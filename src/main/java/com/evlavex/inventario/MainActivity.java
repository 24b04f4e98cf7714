/*
 * Hosts the app's platform channels and feeds them barcode input from two sources: hardware
 * scanner broadcasts and a camera scan activity. onCreate binds the method and stream handlers.
 * onResume registers one broadcast receiver for every known action and, when autoScan is set,
 * sends an intent-output configuration to the device's scanner service; onPause releases that
 * claim and unregisters. Camera scans start in startBarcodeScan, sometimes after a permission
 * round trip, and their outcome goes once to pendingResult. The boolean fields keep registration,
 * configuration and claiming from being repeated or undone twice.
 */
package com.evlavex.inventario;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

import app.channel.DeviceInfoHandler;
import app.channel.NativeCallHandler;
import app.channel.PlatformUtils;
import app.channel.ScanReceiver;

import bridge.CallContext;

import collections.FixedArrayList;
import collections.ListUtils;
import collections.MapUtils;
import collections.SingletonListUtils;

import handlers.StreamHandler;

import embedding.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import results.CallResult;

import events.ScannerController;

import tuples.Pair;

import scan.ScanBuilder;
import scan.ScanResult;

import strings.StringUtils;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    /**
     * Each channel is registered under one of these names in onCreate, so renaming one disconnects
     * every caller that uses the old name.
     */
    public final String BARCODE_CHANNEL = "odoo_pda_app/barcode_scanner";
    public final String DEVICE_CHANNEL = "odoo_pda_app/device";
    public final String EVENTS_CHANNEL = "odoo_pda_app/scanner_events";
    public final String APP_CHANNEL = "odoo_pda_app/app";
    /**
     * onRequestPermissionsResult acts only on this request code, and only while awaitingPermission
     * is set.
     */
    public final int CAMERA_PERMISSION_REQUEST = 1101;
    /**
     * Both vendor configurations tell the scanner service to broadcast this action, and it is also
     * the first key of BROADCAST_ACTIONS, so the receiver hears what those services send.
     */
    public final String DEFAULT_SCAN_ACTION = "com.evlavex.inventario.SCAN";

    // Broadcast actions of known scanner vendors, mapped to the extras that may carry the barcode.
    public final Map BROADCAST_ACTIONS = MapUtils.mapOf(new Pair[]{
        new Pair(DEFAULT_SCAN_ACTION, ListUtils.listOf(new String[]{"com.symbol.datawedge.data_string", "data", "barcode_string"})),
        new Pair("android.intent.ACTION_DECODE_DATA", ListUtils.listOf(new String[]{"barcode_string", "barcode"})),
        new Pair("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", SingletonListUtils.listOf("data")),
        new Pair("nlscan.action.SCANNER_RESULT", SingletonListUtils.listOf("SCAN_BARCODE1")),
        new Pair("android.intent.action.SCANRESULT", SingletonListUtils.listOf("value")),
        new Pair("com.android.server.scannerservice.broadcast", SingletonListUtils.listOf("scannerdata")),
        new Pair("scan.rcv.message", ListUtils.listOf(new String[]{"barocode", "barcode"})),
        new Pair("com.scanner.broadcast", SingletonListUtils.listOf("data")),
        new Pair("com.honeywell.decode.intent.action.EDIT_DATA", SingletonListUtils.listOf("data")),
        new Pair("com.honeywell.sample.action.BARCODE_DATA", SingletonListUtils.listOf("data")),
        new Pair("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST", SingletonListUtils.listOf("EXTRA_BARCODE_DECODING_DATA")),
        new Pair("com.barcode.sendBroadcast", SingletonListUtils.listOf("BARCODE"))
    });

    public ToneGenerator toneGenerator;
    /**
     * Holds the one outstanding reply for a camera scan; every path that answers it also nulls it,
     * so a reply is sent at most once.
     */
    public CallResult pendingResult;
    /**
     * Set by the stream's onListen and cleared by onCancel, so it is null whenever no listener is
     * attached.
     */
    public ScannerController scannerController;
    /**
     * Cleared when a scan starts or a permission result is handled; a permission result is ignored
     * unless this is true.
     */
    public boolean awaitingPermission;
    /**
     * Once true, the profile is not sent again for the life of this activity instance.
     */
    public boolean dataWedgeConfigured;
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered.
     */
    public boolean receiverRegistered;
    /**
     * Set after a claim is sent so that onPause knows it must send a release.
     */
    public boolean honeywellClaimed;
    /**
     * Empty means none; it is read only when the filter is built, so a change takes effect at the
     * next registration after a pause.
     */
    public String customScanAction = "";
    public String scanExtra = "";
    /**
     * When false, onResume skips vendor configuration, but the receiver is still registered.
     */
    public boolean autoScan = true;

    /**
     * One instance is kept so the same object is passed to both registerReceiver and
     * unregisterReceiver.
     */
    public final ScanReceiver scanReceiver = new ScanReceiver(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMethodCallHandler(BARCODE_CHANNEL, new NativeCallHandler(1, this));
        setMethodCallHandler(DEVICE_CHANNEL, new DeviceInfoHandler());
        setMethodCallHandler(APP_CHANNEL, new NativeCallHandler(0, new CallContext(this, null)));
        // The stream handler only stores or drops the event sink; it emits nothing itself.
        setStreamHandler(EVENTS_CHANNEL, new StreamHandler() {
            @Override
            public void onListen(Object arguments, ScannerController events) {
                scannerController = events;
            }

            @Override
            public void onCancel(Object arguments) {
                scannerController = null;
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Repeated resumes register only once because registerScanReceiver returns early while the
        // flag is set.
        registerScanReceiver();
        if (autoScan) {
            configureVendorScanner();
        }
    }

    @Override
    public final void onPause() {
        // The claim is released on every pause, so each resume must claim again, which is why the
        // second vendor branch has no once-only flag.
        releaseHoneywellScanner();
        if (receiverRegistered) {
            // Failures while unregistering are swallowed and the flag is reset anyway, so the next
            // onResume registers again.
            try {
                unregisterReceiver(scanReceiver);
            } catch (Exception e) {
            }
            receiverRegistered = false;
        }
        super.onPause();
    }

    // Zebra devices get a DataWedge profile; Honeywell devices are claimed with intent output.
    public final void configureVendorScanner() {
        // A null manufacturer becomes empty, and Locale.ROOT keeps lower-casing independent of the
        // device locale, so the substring checks behave the same everywhere.
        String manufacturer = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        boolean isZebra = StringUtils.contains(manufacturer, "zebra") || StringUtils.contains(manufacturer, "symbol");
        boolean isHoneywell = StringUtils.contains(manufacturer, "honeywell") || StringUtils.contains(manufacturer, "intermec");
        
        // The two checks are exclusive; a device matching neither gets no configuration and
        // depends on the receiver alone.
        if (isZebra) {
            if (!dataWedgeConfigured) {
                try {
                    // The profile is created only if absent and tied to this package for all of
                    // its activities.
                    Bundle profileConfig = new Bundle();
                    profileConfig.putString("PROFILE_NAME", "EvlavexInventario");
                    profileConfig.putString("PROFILE_ENABLED", "true");
                    profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
                    Bundle appConfig = new Bundle();
                    appConfig.putString("PACKAGE_NAME", getPackageName());
                    appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
                    profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
                    Bundle barcodePlugin = new Bundle();
                    barcodePlugin.putString("PLUGIN_NAME", "BARCODE");
                    barcodePlugin.putString("RESET_CONFIG", "false");
                    Bundle barcodeParams = new Bundle();
                    barcodeParams.putString("scanner_input_enabled", "true");
                    barcodePlugin.putBundle("PARAM_LIST", barcodeParams);
                    // The intent plugin turns on broadcast output of DEFAULT_SCAN_ACTION, and the
                    // keystroke plugin turns keystroke output off, so a scan arrives only as the
                    // broadcast.
                    Bundle intentPlugin = new Bundle();
                    intentPlugin.putString("PLUGIN_NAME", "INTENT");
                    intentPlugin.putString("RESET_CONFIG", "true");
                    Bundle intentParams = new Bundle();
                    intentParams.putString("intent_output_enabled", "true");
                    intentParams.putString("intent_action", DEFAULT_SCAN_ACTION);
                    intentParams.putString("intent_delivery", "2");
                    intentPlugin.putBundle("PARAM_LIST", intentParams);
                    Bundle keystrokePlugin = new Bundle();
                    keystrokePlugin.putString("PLUGIN_NAME", "KEYSTROKE");
                    keystrokePlugin.putString("RESET_CONFIG", "true");
                    Bundle keystrokeParams = new Bundle();
                    keystrokeParams.putString("keystroke_output_enabled", "false");
                    keystrokePlugin.putBundle("PARAM_LIST", keystrokeParams);
                    // The fixed list is copied into an ArrayList because putParcelableArrayList
                    // takes an ArrayList.
                    profileConfig.putParcelableArrayList("PLUGIN_CONFIG", new ArrayList<>(new FixedArrayList(new Bundle[]{barcodePlugin, intentPlugin, keystrokePlugin}, true)));
                    Intent intent = new Intent("com.symbol.datawedge.api.ACTION");
                    intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
                    sendBroadcast(intent);
                    // Reached only if building and sending did not throw, so a failure leaves the
                    // flag false and the next resume retries.
                    dataWedgeConfigured = true;
                } catch (Exception e) {
                }
            }
        } else if (isHoneywell) {
            try {
                // These properties ask the service for intent delivery under DEFAULT_SCAN_ACTION,
                // with the wedge turned off.
                Bundle props = new Bundle();
                props.putBoolean("DPR_DATA_INTENT", true);
                props.putString("DPR_DATA_INTENT_ACTION", DEFAULT_SCAN_ACTION);
                props.putBoolean("DPR_WEDGE", false);
                Intent claim = new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER");
                // An explicit package restricts the broadcast to that one service package.
                claim.setPackage("com.intermec.datacollectionservice");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", props);
                sendBroadcast(claim);
                honeywellClaimed = true;
            } catch (Exception e) {
            }
        }
    }

    public final void releaseHoneywellScanner() {
        if (honeywellClaimed) {
            try {
                Intent release = new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER");
                release.setPackage("com.intermec.datacollectionservice");
                sendBroadcast(release);
            } catch (Exception e) {
            }
            // The flag is cleared even if sending the release threw, so a release is never
            // attempted twice.
            honeywellClaimed = false;
        }
    }

    public final void registerScanReceiver() {
        if (receiverRegistered) {
            return;
        }
        // Every key of BROADCAST_ACTIONS becomes an action of one filter, so a single receiver
        // covers all vendors.
        IntentFilter filter = new IntentFilter();
        for (Object action : BROADCAST_ACTIONS.keySet()) {
            filter.addAction((String) action);
        }
        if (customScanAction.length() > 0) {
            filter.addAction(customScanAction);
        }
        try {
            // From API 33 on, the platform requires receivers registered at runtime to state
            // whether they are exported, so the helper is used there instead of the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PlatformUtils.registerReceiverExported(this, scanReceiver, filter);
            } else {
                registerReceiver(scanReceiver, filter);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            // On failure the flag stays false, so onPause skips unregistering and the next
            // onResume tries again.
            receiverRegistered = false;
        }
    }

    public final void startBarcodeScan() {
        // Cleared here so that a late permission result cannot start a second scan.
        awaitingPermission = false;
        ScanBuilder builder = new ScanBuilder(this);
        builder.captureActivity = EvlavexCaptureActivity.class;
        HashMap extras = builder.extras;
        // These options are read by the capture activity: prompt text, beep on, orientation not
        // locked, no barcode image, GS1 assumed.
        extras.put("PROMPT_MESSAGE", "Escanear");
        extras.put("BEEP_ENABLED", Boolean.TRUE);
        extras.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
        extras.put("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
        extras.put("ASSUME_GS1", Boolean.TRUE);
        if (builder.captureActivity == null) {
            builder.captureActivity = CaptureActivity.class;
        }
        Activity activity = builder.activity;
        Intent intent = new Intent(activity, builder.captureActivity);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // Clear-top reuses an existing capture activity instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Copy every option into the intent with the extra type matching its value.
        for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
            } else if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle) value);
            } else if (value instanceof int[]) {
                intent.putExtra(key, (int[]) value);
            } else if (value instanceof long[]) {
                intent.putExtra(key, (long[]) value);
            } else if (value instanceof boolean[]) {
                intent.putExtra(key, (boolean[]) value);
            } else if (value instanceof double[]) {
                intent.putExtra(key, (double[]) value);
            } else if (value instanceof float[]) {
                intent.putExtra(key, (float[]) value);
            } else if (value instanceof String[]) {
                intent.putExtra(key, (String[]) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        // The outcome returns through onActivityResult, which recognises only request code 49374.
        activity.startActivityForResult(intent, builder.requestCode);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ScanResult result = null;
        // Results with any other code yield no ScanResult and are passed to the superclass.
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                // Integer.MIN_VALUE marks a missing extra: an absent orientation becomes null,
                // while a present value such as 90 stays 90.
                int orientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                Integer orientationValue = orientation == Integer.MIN_VALUE ? null : Integer.valueOf(orientation);
                result = new ScanResult(
                    contents,
                    format,
                    rawBytes,
                    orientationValue,
                    data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"),
                    data.getStringExtra("SCAN_RESULT_IMAGE_PATH"),
                    data
                );
            } else {
                // A cancelled or failed scan leaves contents null, so the pending call receives
                // success with null rather than an error.
                result = new ScanResult(null, null, null, null, null, null, data);
            }
        }
        if (result != null) {
            // The field is cleared before calling success, so a second result cannot answer the
            // same call.
            CallResult cb = pendingResult;
            pendingResult = null;
            if (cb != null) {
                cb.success(result.contents);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or arriving when no request is pending, are left alone.
        if (requestCode == CAMERA_PERMISSION_REQUEST && awaitingPermission) {
            awaitingPermission = false;
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                startBarcodeScan();
            } else {
                CallResult cb = pendingResult;
                if (cb != null) {
                    // The caller receives the error code CAMERA_DENIED and a Spanish message.
                    cb.error("CAMERA_DENIED", "Permiso de cámara denegado.", null);
                }
                pendingResult = null;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The field is nulled after release so nothing can use a released generator.
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = null;
        super.onDestroy();
    }
}
