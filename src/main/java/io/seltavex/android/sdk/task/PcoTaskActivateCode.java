/*
 * Activates a scanned code. When the queue starts, it adds, in order, a location lookup, then
 * either a stored access token or a device-ID lookup plus device verification, and last the
 * activation request. All tasks share the queue's Bundle, and as each one finishes its output is
 * written there for the tasks after it. A server call that returns an error cancels the rest of
 * the queue, and the last server reply becomes the reported PcoTaskResult.
 */
package io.seltavex.android.sdk.task;

import android.location.Location;
import android.os.Bundle;

import com.pelvirel.android.location.LocationTask;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.android.sdk.net.ServerAPIResult;
import io.seltavex.android.sdk.net.ServerAPITask;

import org.json.JSONObject;

public class PcoTaskActivateCode extends PcoTask {
    /**
     * These private IDs are what the finish hook switches on to tell the tasks apart.
     */
    private static final int TASKID_GETLOCATION = -1003;
    private static final int TASKID_ACTIVATECORE = -1002;
    private static final int TASKID_VERIFYDEVICE = -1001;
    private static final int TASKID_GETDEVICEID = -1000;

    public PcoTaskActivateCode(Bundle parameters, Callback callback) {
        super(PcoTaskName.ACTIVATE_CORE, parameters, callback);
    }

    @Override
    public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {

        Bundle b = getParameters();

        b.putString(ServerAPI.PARAM_PCO_APP_ID, SeltavexSdk.getPcoAppId());
        b.putString(ServerAPI.PARAM_PACKAGE_NAME, SeltavexSdk.getAppPackageName());

        // With no NFC tag ID given, the code source value is copied into that key; an existing
        // value is kept.
        if (!b.containsKey(PcoTaskParam.SELTAVEX_CODE_NFCTAGID)) {
            b.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, b.getString(PcoTaskParam.SELTAVEX_CODE_SOURCE));
        }

        // A fixed chip type is supplied only when the caller gave none.
        if (!b.containsKey(PcoTaskParam.SELTAVEX_CODE_NFCCHIPTYPE)) {
            b.putString(PcoTaskParam.SELTAVEX_CODE_NFCCHIPTYPE, "NXP");
        }

        addTask(new LocationTask(TASKID_GETLOCATION, SeltavexSdk.getApplication()));

        String at = ServerAPI.getAccessToken();
        // A stored token is sent directly, skipping the device steps, unless the API is V1. On V1,
        // or with no token, the device ID is fetched and verified first, and verification may
        // supply the token.
        if (at != null && ServerAPI.getDefaultAPIVersion() != ServerAPI.APIVersion.V1) {
            b.putString(ServerAPI.PARAM_PCO_USER_TOKEN, at);
        } else {
            addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, SeltavexSdk.getApplication()));
            addTask(new ServerAPITask(TASKID_VERIFYDEVICE, ServerAPI.getAPI(ServerAPI.APIType.VERIFY_DEVICE)));
        }

        // It is added last, so it runs with every value the earlier tasks put into the Bundle.
        addTask(new ServerAPITask(TASKID_ACTIVATECORE, ServerAPI.getAPI(ServerAPI.APIType.ACTIVATE_CORE)));
    }

    @Override
    public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
        int taskid = task.getId();

        Bundle b = taskQueue.getParameters();
        ServerAPIResult result = null;
        boolean cancelled = false;
        if (task instanceof ServerAPITask) {
            result = ((ServerAPITask) task).getResult();
            // The finish hook builds the result from the last server reply, error replies
            // included, so that reply is kept here.
            lastResult_ = result;
            if (result.isError()) {
                // On a server error the remaining tasks are cancelled and the switch below is
                // skipped, so the failed call adds nothing to the Bundle.
                taskQueue.cancel(true);
                cancelled = true;
            }
        }

        if (!cancelled) {
            switch (taskid) {
                case TASKID_GETLOCATION: {
                    LocationTask ntask = (LocationTask) task;
                    Location loc = ntask.getLocation();
                    if (loc != null) {
                        b.putString(ServerAPI.PARAM_POS_LATITUDE, String.valueOf(loc.getLatitude()));
                        b.putString(ServerAPI.PARAM_POS_LONGITUDE, String.valueOf(loc.getLongitude()));
                    }
                }
                break;

                case TASKID_VERIFYDEVICE: {
                    // The reply supplies either a user object, giving app code and user ID, or an
                    // access token for the activation call.
                    if (result.re_result != null) {
                        JSONObject j = result.re_result.optJSONObject("user");
                        if (j != null) {
                            b.putString(ServerAPI.PARAM_SERV_APP_CODE, j.optString("app_code"));
                            b.putString(ServerAPI.PARAM_SERV_USER_ID, j.optString("user_id"));
                        } else {
                            String accessToken = result.re_result.optString("access_token", null);
                            if (accessToken != null) {
                                b.putString(ServerAPI.PARAM_PCO_USER_TOKEN, accessToken);
                            }
                        }
                    }
                }
                break;

                case TASKID_GETDEVICEID: {
                    DeviceID.DeviceIDTask ntask = (DeviceID.DeviceIDTask) task;
                    DeviceID id = ntask.getDeviceID();
                    // V1 sends only the V1 device ID; later versions send the V2 ID together with
                    // its type.
                    if (ServerAPI.getDefaultAPIVersion() == ServerAPI.APIVersion.V1) {
                        b.putString(ServerAPI.PARAM_DEVICE_ID, id.getDeviceID(DeviceID.IDVersion.V1));
                    } else {
                        b.putString(ServerAPI.PARAM_DEVICE_ID, id.getDeviceID(DeviceID.IDVersion.V2));
                        b.putString(ServerAPI.PARAM_DEVICE_IDTYPE, id.getDeviceIDType(DeviceID.IDVersion.V2));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
        // A fresh result starts as failed. parseServerAPIResult returns early on null, so the
        // result stays failed if no server call finished.
        result_ = new PcoTaskResult(this, false);
        result_.parseServerAPIResult(lastResult_);
        // The base hook then delivers result_ to the callback and clears it.
        super.onMEKTaskQueueFinished(taskQueue);
    }

    private ServerAPIResult lastResult_;
}
