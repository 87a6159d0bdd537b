/*
 * Holds the outcome of one request: the transport status copied from the task, plus fields parsed
 * from the response body. setResultString stores the raw text and parses a JSON envelope whose
 * first "events" entry supplies the command, type, status code, success flag and results. isError
 * then judges the outcome only from the parsed result object.
 */
package io.seltavex.android.sdk.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a ServerAPI request.
 */
public class ServerAPIResult {
    public ServerAPI api;

    public int taskID;

    public boolean isSucceeded;
    public Exception errorException;
    public String errorString;
    public String resultString;

    public String re_version;
    public String re_cmd;
    public String re_type;
    public int re_status_code;
    public boolean re_success;
    public JSONArray re_results;
    public JSONObject re_result;

    public boolean isNetworkAvailable = true;

    public void setResultString(String string) {
        resultString = string;
        parseResultString(resultString);
    }

    /**
     * Any failure, such as null text, a missing "events" array or an empty one, returns false.
     * Fields assigned before the failure keep their values: for example, re_version may be set
     * while re_result stays null. setResultString ignores the return value.
     */
    private boolean parseResultString(String string) {
        try {
            JSONObject json = new JSONObject(string);

            re_version = json.optString("version", null);

            JSONArray events = json.getJSONArray("events");
            JSONObject event0json = events.getJSONObject(0);
            re_cmd = event0json.optString("cmd", null);
            re_type = event0json.optString("type", null);
            // Missing keys default to status 200 and success true, so these two fields alone do
            // not signal a failure.
            re_status_code = event0json.optInt("status_code", 200);
            re_success = event0json.optBoolean("success", true);

            // "results" may be an array or a single object. A single object is wrapped into a
            // one-element array, so re_results and re_result are filled the same way in both
            // cases.
            re_results = event0json.optJSONArray("results");
            if (re_results != null) {
                re_result = re_results.optJSONObject(0);
            } else {
                JSONObject results0json = event0json.optJSONObject("results");
                if (results0json != null) {
                    re_results = new JSONArray();
                    re_results.put(results0json);
                    re_result = results0json;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * True when no result object was parsed, or when that object has an "err_type" key. For
     * example, {"err_type":"x"} counts as an error even if "success" is true.
     */
    public boolean isError() {
        return (re_result == null) || (re_result.optString("err_type", null) != null);
    }
}
