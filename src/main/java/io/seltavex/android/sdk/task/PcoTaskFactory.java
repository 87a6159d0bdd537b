/*
 * Maps a task name to a PcoTask. ACTIVATE_CORE gets the activation subclass, and any other name,
 * unknown ones included, gets a plain PcoTask with the same parameters. The JSON overloads convert
 * their input to a Bundle and defer to the Bundle version. The executeTask overloads build a task
 * the same way and start it at once.
 */
package io.seltavex.android.sdk.task;

import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;

import org.json.JSONObject;

public class PcoTaskFactory {

    public static PcoTask createTask(String taskName, Bundle para, PcoTask.Callback callback) {
        PcoTask task;
        // An unknown name yields INVALID, which falls to the default branch.
        PcoTaskName.TaskId tid = PcoTaskName.getTaskId(taskName);
        switch (tid) {
            case ACTIVATE_CORE: {
                task = new PcoTaskActivateCode(para, callback);
            }
            break;
            default: {
                task = new PcoTask(taskName, para, callback);
            }
        }

        return task;
    }

    public static PcoTask createTask(String taskName, String jsonParas, PcoTask.Callback callback) {
        // The string is parsed into a JSONObject, then converted to a Bundle for the main
        // overload.
        JSONObject jsobj = JSONHelper.newJSONObjectNoException(jsonParas);
        return createTask(taskName, JSONHelper.toBundle(jsobj), callback);
    }

    public static PcoTask createTask(String taskName, JSONObject jpara, PcoTask.Callback callback) {
        return createTask(taskName, JSONHelper.toBundle(jpara), callback);
    }

    /**
     * These executeTask overloads create the task, start it and return it so the caller can keep a
     * reference.
     */
    public static PcoTask executeTask(String taskName, String jsonParas, PcoTask.Callback callback) {
        PcoTask task = createTask(taskName, jsonParas, callback);
        task.execute();
        return task;
    }

    public static PcoTask executeTask(String taskName, JSONObject jpara, PcoTask.Callback callback) {
        PcoTask task = createTask(taskName, jpara, callback);
        task.execute();
        return task;
    }

    public static PcoTask executeTask(String taskName, Bundle para, PcoTask.Callback callback) {
        PcoTask task = createTask(taskName, para, callback);
        task.execute();
        return task;
    }
}
