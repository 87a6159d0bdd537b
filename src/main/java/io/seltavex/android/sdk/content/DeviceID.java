/*
 * Computes two versions of a device identifier, each with a type code, and keeps them in static
 * arrays shared by every instance and task. DeviceIDTask fills them when run through MEKTask. It
 * generates V1 first, then V2. V2 takes the advertising ID, else the current user account, else
 * the V1 value and type. The instance getters and the static getDeviceID() entry point only read
 * or trigger this shared state.
 */
package io.seltavex.android.sdk.content;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pelvirel.android.accounts.AccountManager;
import com.pelvirel.android.ads.AdvertisingIdClient;
import com.pelvirel.android.util.MEKTask;

public class DeviceID {

    public enum IDVersion {
        /**
         * format: 'android' + serial number + android id
         */
        V1,

        V2
    }


    /**
     * Indexed by IDVersion ordinal and sized from the enum, so a new version gets a slot without
     * other changes.
     */
    private static String[] ids_;
    private static String[] types_;

    private static final String IDTYPE_ANDROID_SERIAL_AND_ANDROIDID = "101";
    private static final String IDTYPE_ANDROID_ADVERTISINGID = "102";
    private static final String IDTYPE_ANDROID_USERACCOUNT = "103";

    static {
        ids_ = new String[IDVersion.values().length];
        types_ = new String[IDVersion.values().length];
    }

    private DeviceID() {
    }

    public String getDeviceID(IDVersion idversion) {
        return DeviceID.getDeviceIDStatic(idversion);
    }

    public String getDeviceIDType(IDVersion idversion) {
        return DeviceID.getDeviceIDTypeStatic(idversion);
    }

    private static String getDeviceIDStatic(IDVersion idversion) {
        // Returns null until a task has generated this version.
        return ids_[idversion.ordinal()];
    }

    private static String getDeviceIDTypeStatic(IDVersion idversion) {
        return types_[idversion.ordinal()];
    }

    private static void generateDeviceIdV1(Context context) {
        StringBuilder devID = new StringBuilder();
        devID.append("android|");
        // Produces "android|" + serial + "|" + Android ID; if Settings returns null, StringBuilder
        // appends the text "null".
        devID.append(Build.SERIAL);
        devID.append("|");
        devID.append(
                Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));

        String v1id = devID.toString();

        setIdAndType(IDVersion.V1, v1id, IDTYPE_ANDROID_SERIAL_AND_ANDROIDID);
    }

    private static void generateDeviceIdV2(Context context) {
        String advertisingID = null;
        // Any exception from the advertising ID lookup leaves advertisingID null and moves on to
        // the account fallback.
        try {
            AdvertisingIdClient.AdvertisingIdInfo ai = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingID = ai.getId();
        } catch (Exception e) {
        }

        if (advertisingID != null) {
            setIdAndType(IDVersion.V2, advertisingID, IDTYPE_ANDROID_ADVERTISINGID);
        } else {
            String account = AccountManager.getCurrentUserAccount(context);
            if (account != null) {
                setIdAndType(IDVersion.V2, account, IDTYPE_ANDROID_USERACCOUNT);
            } else {
                // V1 is generated here if missing, so the V1 fallback still works when V2 is
                // generated on its own.
                if (getDeviceIDStatic(IDVersion.V1) == null) {
                    generateDeviceIdV1(context);
                }

                setIdAndType(
                        IDVersion.V2,
                        getDeviceIDStatic(IDVersion.V1),
                        getDeviceIDTypeStatic(IDVersion.V1));
            }
        }
    }

    private static void setIdAndType(IDVersion idversion, String id, String type) {
        int idx = idversion.ordinal();
        ids_[idx] = id;
        types_[idx] = type;
    }

    public static void getDeviceID(int taskid, Context appcontext, MEKTask.MEKTaskCallback callback) {
        new DeviceIDTask(taskid, appcontext).execute(callback);
    }

    public static class DeviceIDTask extends MEKTask {

        private Context context_;
        private DeviceID deviceID_;

        public DeviceIDTask(int id, Context appcontext) {
            super(id);
            this.context_ = appcontext;
            this.deviceID_ = new DeviceID();
        }

        public DeviceID getDeviceID() {
            return deviceID_;
        }

        @Override
        public boolean isSharedResultReady() {
            // Because the arrays are static, an ID produced by an earlier task already counts as
            // ready.
            return deviceID_.getDeviceID(IDVersion.V2) != null;
        }

        @Override
        protected void executeTask() {
            if (context_ != null) {
                // V1 is generated before V2 so the V2 fallback can reuse it.
                generateDeviceIdV1(context_);
                generateDeviceIdV2(context_);
            }
        }
    }
}
