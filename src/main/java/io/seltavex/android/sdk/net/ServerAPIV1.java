/*
 * Builds version 1 requests. They always use POST with a JSON body and a JSON Content-Type header.
 * VERIFY_DEVICE adds an auth header holding the guest credential built from the device id, and
 * ACTIVATE_CORE adds one built from the app code and user id. REG_STATUS gets neither. Parameters
 * are renamed from the input keys to V1 wire names, and VERIFY_DEVICE URLs carry no version
 * segment.
 */
package io.seltavex.android.sdk.net;

import android.util.Base64;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.utils.SecurityHelper;

import org.json.JSONObject;

public class ServerAPIV1 extends ServerAPI {
    public ServerAPIV1(ServerAPI.APIType api) {
        super(api, APIVersion.V1);
    }

    @Override
    public String getRequestMethod() {
        return METHOD_POST;
    }

    @Override
    public MEKProperties getRequestHttpHeaders(JSONObject paramObject) {
        MEKProperties headerMap = new MEKProperties();
        headerMap.put("Content-Type", "application/json");
        switch (apiType_) {
            case VERIFY_DEVICE:
                // When the device id is missing, createGuestAuthString returns null, and that null
                // is handed to putNonNull.
                headerMap.putNonNull("x-kinausu", createGuestAuthString(JSONHelper.optString(paramObject, PARAM_DEVICE_ID, null)));
                break;
            case ACTIVATE_CORE:
                headerMap.putNonNull("x-kinausu", createAuthString(JSONHelper.optString(paramObject, PARAM_SERV_APP_CODE, null),
                                                                   JSONHelper.optString(paramObject, PARAM_SERV_USER_ID, null)));
            default:
                break;
        }
        return headerMap;
    }

    @Override
    protected MEKProperties getRequestParameters(JSONObject paramObject) {
        MEKProperties paramMap = new MEKProperties();
        paramMap.put("platform", "android");
        paramMap.putNonNull("appid", JSONHelper.optString(paramObject, PARAM_PACKAGE_NAME, null));
        if (apiType_ == APIType.ACTIVATE_CORE) {
            paramMap.putNonNull("code", JSONHelper.optString(paramObject, PARAM_PCO_CODE, null));
            paramMap.putNonNull("scan_type", JSONHelper.optString(paramObject, PARAM_PCO_CODE_SOURCE, null));
            paramMap.putNonNull("serial_id", JSONHelper.optString(paramObject, PARAM_NFC_TAG_ID, null));
            paramMap.putNonNull("chip_type", JSONHelper.optString(paramObject, PARAM_NFC_CHIP_TYPE, null));
            paramMap.putNonNull("latitude", JSONHelper.optString(paramObject, PARAM_POS_LATITUDE, null));
            paramMap.putNonNull("longitude", JSONHelper.optString(paramObject, PARAM_POS_LONGITUDE, null));

        }
        return paramMap;
    }

    /**
     * Example: a VERIFY_DEVICE URL ends in "/verify_device", while an ACTIVATE_CORE URL ends in
     * "/v1/activate_core".
     */
    @Override
    protected String getVersionPath() {
        // Special case for V1: No version path for verifyDevice API requests
        return apiType_ == APIType.VERIFY_DEVICE ? "" : super.getVersionPath();
    }

    /**
     * Requires both the app code and the user id, otherwise returns null. The hash input is the
     * key, app code, time, salt and user id. The plain text puts the user id before the hash:
     * "V1:<time>:<salt>:<userid>:<hash>". This is the reverse of the guest credential's order. The
     * bytes come from the platform default charset before Base64 encoding without wrapping.
     */
    protected String createAuthString(String userappcode, String userid) {
        if ( (userappcode == null) || (userid == null) ) {
            return null;
        }
        String curTime = String.valueOf( (int) (System.currentTimeMillis() / 1000));
        String GUEST_SALT = "unhashed";
        String GUEST_PRIVATE_KEY = "secret";
        String authStr = GUEST_PRIVATE_KEY + userappcode + curTime + GUEST_SALT + userid;
        authStr = SecurityHelper.md5(authStr);
        if (authStr.length() == 0) {
            return "";
        }
        String credential = apiVersion_.name() + ":" + curTime + ":" + GUEST_SALT + ":" + userid + ":" + authStr;
        credential = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
        return credential;
    }
}
