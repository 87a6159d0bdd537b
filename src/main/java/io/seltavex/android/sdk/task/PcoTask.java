/*
 * Runs a named queue of tasks that share one parameter Bundle, and hands a PcoTaskResult to a
 * caller through a weakly held callback. execute registers the object as its own queue callback,
 * so the hooks below receive its events. Subclasses add tasks and set result_ before this class's
 * finish hook runs.
 */
package io.seltavex.android.sdk.task;

import android.os.Bundle;

import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import java.lang.ref.WeakReference;

public class PcoTask extends MEKTaskQueue implements MEKTaskQueue.MEKTaskQueueCallback {
    public interface Callback {
        void onPcoTaskFinished(PcoTaskResult result);
    }

    public PcoTask(String taskName, Bundle para, Callback callback) {
        super();

        taskName_ = taskName;
        // Held weakly, so a caller that has since been collected gets no result.
        callbackWeakRef_ = new WeakReference<PcoTask.Callback>(callback);
        setParameters(para);
    }

    public void execute() {
        execute(this);
    }

    @Override
    public void onMEKTaskQueuePreExecuteTask(MEKTaskQueue taskQueue, MEKTask task) {
        // Each task gets the queue's shared Bundle before it runs, so it can read values that
        // earlier tasks wrote.
        task.setParameters(taskQueue.getParameters());
    }

    @Override
    public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {

    }

    @Override
    public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {

    }

    @Override
    public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
        if (callbackWeakRef_ != null) {
            Callback callback = callbackWeakRef_.get();
            if (callback != null) {
                // A plain task that set no result reports failure.
                if (result_ == null)
                    result_ = new PcoTaskResult(this, false);

                callback.onPcoTaskFinished(result_);
            }
        }

        if (result_ != null)
            result_ = null;
    }

    protected String taskName_;
    protected WeakReference<Callback> callbackWeakRef_;
    protected PcoTaskResult result_;
}
