/*
 * Wraps the device NFC adapter for availability checks, opening the NFC settings screen and
 * foreground dispatch. Foreground dispatch sends NDEF-discovered intents that match one cached
 * filter to a pending intent that starts IntentHandlerActivity. That intent carries a source
 * extra, so receivers can recognise it with isForegroundDispatchIntent. A shared static list of
 * activity class-name prefixes keeps dispatch off for matching activities, and adding or removing
 * a prefix at once disables or re-enables dispatch on the given current activity.
 * handleForegroundIntentManually replays an intent through the same filter and pending intent, and
 * a used-flag extra stops any intent from being forwarded twice.
 */
package io.seltavex.android.sdk.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.PatternMatcher;
import android.provider.Settings;

import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.app.IntentHandlerActivity;

import java.util.ArrayList;

@SuppressWarnings({
        "RedundantIfStatement"
})
public class SeltavexNfc {
    private static final String LOG_TAG = SeltavexNfc.class.getSimpleName();

    // Boolean extra marking an intent as consumed; read and set only through isIntentUsed.
    private static final String INTENT_EXTRA_KEY_USED = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_USED";
    private static final String INTENT_EXTRA_KEY_SOURCE = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_SOURCE";
    // Stored under the source key on the pending intent's base intent, and compared by
    // isForegroundDispatchIntent.
    private static final String INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH";

    // Static and shared by every activity, so each read or write synchronizes on the list itself.
    private static ArrayList<String> foregroundIgnorePrefixes_ = new ArrayList<String>();

    // Built on first use by getForegroundIntentFilters and reused on every later call.
    private static IntentFilter[] intentFilters_;

    public static boolean isNfcAvailable(Context context) {
        boolean available = false;

        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // A non-null adapter means the hardware exists, so this returns true even when NFC is
            // switched off.
            if (adapter != null) {
                available = true;
            }
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "isNfcAvailable error", ex);
        }

        return available;
    }

    public static boolean isNfcEnabled(Context context) {
        boolean enabled = false;

        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // True only when an adapter exists and is switched on; any exception is logged and
            // gives false.
            if (adapter != null && adapter.isEnabled()) {
                enabled = true;
            }
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "isNfcEnabled error", ex);
        }

        return enabled;
    }

    public static void openNfcSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /* =====================================================================================================================
     * Foreground Dispatch
     */
    public static boolean enableForegroundDispatch(final Activity activity) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            // Dispatch is registered only when NFC is present and on and no ignore prefix covers
            // the activity; otherwise the adapter is not touched and false is returned.
            if (adapter != null && adapter.isEnabled() && !shouldForegroundIgnoreActivity(activity)) {
                adapter.enableForegroundDispatch(
                        activity,
                        getForegroundPendingIntent(activity),
                        getForegroundIntentFilters(),
                        (String[][]) null);
                return true;
            }
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "enableForegroundDispatch error", ex);
        }

        return false;
    }

    public static void disableForegroundDispatch(Activity activity) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) {
                // Runs whatever the ignore list holds, so it is safe to call for an activity that
                // never enabled dispatch.
                adapter.disableForegroundDispatch(activity);
            }
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "disableForegroundDispatch error", ex);
        }
    }

    public static boolean isForegroundDispatchIntent(Intent intent) {
        // A null intent gives a null source, and equals then returns false instead of throwing.
        String source = (intent != null) ? intent.getStringExtra(INTENT_EXTRA_KEY_SOURCE) : null;
        return INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH.equals(source);
    }

    // Test-and-set: with setUsed true, the first call returns false and marks the intent, and a
    // second call on the same intent returns true.
    public static boolean isIntentUsed(Intent intent, boolean setUsed) {
        boolean used = false;

        if (intent != null) {
            used = intent.getBooleanExtra(INTENT_EXTRA_KEY_USED, false);

            if (!used && setUsed) {
                intent.putExtra(INTENT_EXTRA_KEY_USED, true);
            }
        }

        return used;
    }

    public static void addForegroundIgnorePrefix(String classNamePrefix, final Activity currentActivity) {
        if (classNamePrefix != null) {
            synchronized (foregroundIgnorePrefixes_) {
                // Duplicates are skipped so each prefix is held once, which is why one remove call
                // is enough later.
                if (!foregroundIgnorePrefixes_.contains(classNamePrefix)) {
                    foregroundIgnorePrefixes_.add(classNamePrefix);
                }
            }

            // Checked after adding, so an activity newly covered by the prefix stops receiving
            // dispatch at once.
            if (currentActivity != null && shouldForegroundIgnoreActivity(currentActivity)) {
                disableForegroundDispatch(currentActivity);
            }
        } else {
            MEKLog.e(LOG_TAG, "addForegroundIgnorePrefix: activityClassNamePrefix is null");
        }
    }

    public static void removeForegroundIgnorePrefix(String classNamePrefix, final Activity currentActivity) {
        if (classNamePrefix != null) {
            synchronized (foregroundIgnorePrefixes_) {
                foregroundIgnorePrefixes_.remove(classNamePrefix);
            }

            // Re-enabled only when no other remaining prefix still covers the activity.
            if (currentActivity != null && !shouldForegroundIgnoreActivity(currentActivity)) {
                enableForegroundDispatch(currentActivity);
            }
        } else {
            MEKLog.e(LOG_TAG, "removeForegroundIgnorePrefix: activityClassNamePrefix is null");
        }
    }

    public static boolean shouldForegroundIgnoreActivity(Activity activity) {
        if (activity != null) {
            String activityClassName = activity.getClass().getName();
            synchronized (foregroundIgnorePrefixes_) {
                for (String classNamePrefix : foregroundIgnorePrefixes_) {
                    // Plain string prefix test: prefix "a.b." matches "a.b.ScanActivity" but not
                    // "a.c.MainActivity".
                    if (activityClassName.startsWith(classNamePrefix)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean handleForegroundIntentManually(Intent intent, Activity activity) {
        boolean handled = false;

        try {
            // Marks the original intent used before matching, so even an intent that matches no
            // filter is not tried again.
            if (!isIntentUsed(intent, true)) {
                IntentFilter[] intentFilters = getForegroundIntentFilters();

                for (IntentFilter filter : intentFilters) {
                    // A negative result means no match; with resolve false, the data type is taken
                    // from the intent itself rather than from a content resolver.
                    int match = filter.match(null, intent, false, LOG_TAG);
                    if (match >= 0) {
                        // The copy drops the used flag so the handler sees a fresh intent, while
                        // the original keeps its flag.
                        Intent handlerIntent = new Intent(intent);
                        handlerIntent.removeExtra(INTENT_EXTRA_KEY_USED);
                        // Fires the same pending intent that foreground dispatch uses, with the
                        // copy as its fill-in intent.
                        getForegroundPendingIntent(activity).send(
                                activity,
                                0,
                                handlerIntent);
                        handled = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "handleIntentManually", ex);
        }

        return handled;
    }

    private static PendingIntent getForegroundPendingIntent(Activity activity) {
        Intent intent = new Intent(activity, IntentHandlerActivity.class);
        // This marker lets the receiving activity tell dispatched tags from other launches.
        intent.putExtra(INTENT_EXTRA_KEY_SOURCE, INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH);

        return PendingIntent.getActivity(
                activity,
                0,
                intent,
                0);
    }

    private static IntentFilter[] getForegroundIntentFilters() {
        // Lazy creation; every later call returns the same array.
        if (intentFilters_ == null) {
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            try {
                ndef.addCategory(Intent.CATEGORY_DEFAULT);
                ndef.addDataScheme("http");
                ndef.addDataScheme("https");
                ndef.addDataAuthority("tags.example", null);
                // A "/" prefix pattern matches any path on that host.
                ndef.addDataPath("/", PatternMatcher.PATTERN_PREFIX);
            } catch (Exception ex) {
                // On failure the partly configured filter is still cached and used.
                MEKLog.e(LOG_TAG, "getForegroundIntentFilters error", ex);
            }

            intentFilters_ = new IntentFilter[] {
                    ndef
            };
        }

        return intentFilters_;
    }
}
