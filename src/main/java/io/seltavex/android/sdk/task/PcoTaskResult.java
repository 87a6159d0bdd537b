/*
 * Carries a task's outcome to its callback: the task, a success flag, and the raw text and JSON
 * array of a server reply. The constructor sets the flag. parseServerAPIResult then overrides it
 * from a reply, counting success only when the reply succeeded and is not an error.
 */
package io.seltavex.android.sdk.task;

import io.seltavex.android.sdk.net.ServerAPIResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class PcoTaskResult {

    public PcoTaskResult(PcoTask task, boolean isSucceeded) {
        this.task_ = task;
        isSucceeded_ = isSucceeded;
    }

    public void parseServerAPIResult(ServerAPIResult sresult) {
        if (sresult == null)
            return;

        isSucceeded_ = sresult.isSucceeded && !sresult.isError();

        rawString_ = sresult.resultString;

        jsonArray_ = sresult.re_results;
    }

    public PcoTask getTask() {
        return task_;
    }

    public boolean isSucceeded() {
        return isSucceeded_;
    }

    public String getRawString() {
        return rawString_;
    }

    public JSONObject getJSONObject() {
        JSONObject ret = null;
        try {
            // Returns the array's first object, or null when the array is missing or empty or that
            // entry is not an object.
            ret = jsonArray_.getJSONObject(0);
        } catch (Exception ex) {
        }
        return ret;
    }

    public JSONArray getJSONArray() {
        return jsonArray_;
    }


    protected PcoTask task_;
    protected boolean isSucceeded_;
    protected String rawString_;
    protected JSONArray jsonArray_;
}
