/*
 * Runs one ServerAPI request as a task. It converts the task's parameters into JSON and asks the
 * API object for the method, headers, body and URL from that same JSON. It then connects through
 * HttpConnectionTask and wraps the outcome in a ServerAPIResult. getResult returns that result
 * only after executeTask has run.
 */
package io.seltavex.android.sdk.net;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKTask;

import org.json.JSONObject;

/**
 * Generalized execution of ServerAPI requests
 *
 */
public class ServerAPITask extends MEKTask {

    /**
     * Stays null until executeTask finishes.
     */
    private ServerAPIResult result_;
    private ServerAPI api_;

    public ServerAPITask(int id, ServerAPI api) {
        super(id);
        this.api_ = api;
    }

    @Override
    protected void executeTask() {

        // The same JSON object goes to every api_ call, so the headers, body and URL are all
        // derived from identical inputs.
        JSONObject paramObject = JSONHelper.fromBundle(getParameters());

        HttpConnectionTask conn = new HttpConnectionTask(getId());
        conn.setRequestMethod(api_.getRequestMethod());
        MEKProperties headers = api_.getRequestHttpHeaders(paramObject);
        if (headers != null) {
            conn.setRequestProperties(headers);
        }
        String content = api_.getPostContent(paramObject);
        if (content != null) {
            conn.setPostContent(content);
        }
        // The URL is built last, so for GET requests any time-stamped query parameter reflects
        // this moment.
        conn.setURLString(api_.getRequestURLString(paramObject));
        conn.connectUrl(conn.getURLString());

        result_ = createResult(conn);
    }

    private ServerAPIResult createResult(HttpConnectionTask conn) {
        ServerAPIResult result = new ServerAPIResult();
        result.api = api_;
        result.taskID = getId();
        if (conn != null) {
            // Success means the connection reached STATUS_DONE. On failure, the error output is
            // parsed instead of the normal result, so an error body in the same envelope still
            // fills the re_ fields.
            result.isSucceeded = conn.getResultStatus() == HttpConnectionTask.STATUS_DONE;
            result.errorException = conn.getResultException();
            result.errorString = conn.getResultErrorOutput();
            result.setResultString( result.isSucceeded ? conn.getResult() : result.errorString);
        } else {
            result.isSucceeded = false;
            result.errorException = null;
            result.errorString = null;
            result.setResultString(null);
        }
        return result;
    }

    public ServerAPIResult getResult() {
        return result_;
    }
}
