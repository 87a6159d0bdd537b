/*
 * Builds version 2 requests. They always use GET with no extra headers, so every value travels in
 * the URL query string that the base class builds from these parameters. Each request sends "os",
 * "app_name" and "pco_appid", then adds fields that depend on the API type. VERIFY_DEVICE sends
 * its guest credential as a query parameter rather than a header.
 */
package io.seltavex.android.sdk.net;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKProperties;

import org.json.JSONObject;

public class ServerAPIV2 extends ServerAPI {

    public ServerAPIV2(APIType api) {
        super(api, APIVersion.V2);
    }

    @Override
    public String getRequestMethod() {
        return METHOD_GET;
    }

    @Override
    public MEKProperties getRequestHttpHeaders(JSONObject paramObject) {
        // Returning null makes ServerAPITask set no request properties.
        return null;
    }

    @Override
    protected MEKProperties getRequestParameters(JSONObject paramObject) {
        MEKProperties params = new MEKProperties();
        params.put("os", "android");
        params.putNonNull("app_name", JSONHelper.optString(paramObject, PARAM_PACKAGE_NAME, null));
        params.putNonNull("pco_appid", JSONHelper.optString(paramObject, PARAM_PCO_APP_ID, null));
        switch (apiType_) {
            case VERIFY_DEVICE:
                // The device id is not sent on its own here; it appears only inside the
                // credential. Because the query is rebuilt on each getRequestURLString call, the
                // credential's timestamp reflects when the URL was built.
                params.putNonNull("pcoauth", createGuestAuthString(JSONHelper.optString(paramObject, PARAM_DEVICE_ID, null)));
                params.putNonNull("dev_idtype", JSONHelper.optString(paramObject, PARAM_DEVICE_IDTYPE, null));
                break;

            // Sends the device id directly as "dev_id", without any credential.
            case REG_STATUS:
                params.putNonNull("dev_id", JSONHelper.optString(paramObject, PARAM_DEVICE_ID, null));
                params.putNonNull("dev_idtype", JSONHelper.optString(paramObject, PARAM_DEVICE_IDTYPE, null));
                break;

            // Sends the user token, code, code source, NFC tag data and position under V2 names.
            // Inputs missing from the JSON reach putNonNull as null.
            case ACTIVATE_CORE:
                params.putNonNull("pco_token", JSONHelper.optString(paramObject, PARAM_PCO_USER_TOKEN, null));
                params.putNonNull("pco_code", JSONHelper.optString(paramObject, PARAM_PCO_CODE, null));
                params.putNonNull("pco_codesrc", JSONHelper.optString(paramObject, PARAM_PCO_CODE_SOURCE, null));
                params.putNonNull("nfc_tagid", JSONHelper.optString(paramObject, PARAM_NFC_TAG_ID, null));
                params.putNonNull("nfc_chiptype", JSONHelper.optString(paramObject, PARAM_NFC_CHIP_TYPE, null));
                params.putNonNull("pos_lati", JSONHelper.optString(paramObject, PARAM_POS_LATITUDE, null));
                params.putNonNull("pos_long", JSONHelper.optString(paramObject, PARAM_POS_LONGITUDE, null));
                break;

            default:
                break;
        }
        return params;
    }
}
