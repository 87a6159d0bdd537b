/*
 * Converts a task name string into a TaskId; ACTIVATE_CORE matches both a string constant and an
 * enum value.
 */
package io.seltavex.android.sdk.task;

public class PcoTaskName {
    public enum TaskId {
        INVALID,
        ACTIVATE_CORE,
    }

    public static final String ACTIVATE_CORE = "ACTIVATE_CORE";


    public static TaskId getTaskId(String tname) {
        TaskId ret;
        try {
            ret = TaskId.valueOf(tname);
        } catch (Exception ex) {
            ret = TaskId.INVALID;
        }

        return ret;
    }
}
