/*
 * Runs a list of MEKTask objects one after another, acting as each task's callback and forwarding
 * progress to a weakly held MEKTaskQueueCallback. execute fires the queue pre-execute callback,
 * during which tasks may still be added, then starts the first task; each finish in
 * onMEKTaskFinished removes that task from the front of the list and starts the next, until the
 * list is empty or the queue is cancelled. finishQueue sets FINISHED, clears the list and sends
 * the final callback.
 */
package com.pelvirel.android.util;

import android.os.Bundle;

import com.pelvirel.android.os.HandlerHelper;
import com.pelvirel.android.util.MEKTask.MEKTaskCallback;
import com.pelvirel.android.util.MEKTask.STATUS;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MEKTaskQueue implements MEKTaskCallback {

	private static final String LOG_TAG = MEKTaskQueue.class.getSimpleName();

	private static final boolean REMOVE_FINISHED_TASK = true;

	public interface MEKTaskQueueCallback {
		public void onMEKTaskQueuePreExecuteTask(MEKTaskQueue queue, MEKTask task);
		public void onMEKTaskQueueFinishedTask(MEKTaskQueue queue, MEKTask task);
		public void onMEKTaskQueuePreExecute(MEKTaskQueue queue);
		public void onMEKTaskQueueFinished(MEKTaskQueue queue);
	}

	private static final int INVOKETYPE_TASK_PREEXECUTE = 1;
	private static final int INVOKETYPE_TASK_FINISHED = 2;
	private static final int INVOKETYPE_QUEUE_PREEXECUTE = 3;
	private static final int INVOKETYPE_QUEUE_FINISHED = 4;

	private int id_;
	protected Bundle parameters_;
	private ArrayList<MEKTask> taskList_;
	/**
	 * Index of the running task: -1 before a task starts and between tasks, 0 while one runs,
	 * because each finished task is removed from the front.
	 */
	private int currentTaskIndex_;
	private STATUS status_;
	private boolean isCancelled_;
	private WeakReference<MEKTaskQueueCallback> callbackWeakRef_;

	/**
	 * True only while onQueuePreExecute runs, so addTask still accepts tasks after status has
	 * become RUNNING.
	 */
	private boolean callingPreExecute_;

	public MEKTaskQueue() {
		this(0);
	}

	public MEKTaskQueue(int id) {
		super();
		id_ = id;
		taskList_ = new ArrayList<MEKTask>();
		currentTaskIndex_ = -1;
		status_ = STATUS.PENDING;
	}

	public final boolean addTask(MEKTask task) {
		if ((status_ == STATUS.PENDING || callingPreExecute_) && task != null) {
			taskList_.add(task);
			return true;
		}
		return false;
	}

	public final void execute(MEKTaskQueueCallback callback) {
		callbackWeakRef_ = new WeakReference<MEKTaskQueueCallback>(callback);

		if (status_ == STATUS.PENDING) {
			if ( ! shouldStopQueue()) {
				status_ = STATUS.RUNNING;
				currentTaskIndex_ = -1;
				callingPreExecute_ = true;

				onQueuePreExecute();

				callingPreExecute_ = false;

				// With an empty list the index -1 equals size-1, so the queue counts as already at
				// its last task and finishes through a posted call.
				if ( ! shouldStopQueue() && ! isCurrentTaskTheLast()) {
					startNextTask();
				} else {
					postFinishQueue();
				}
			} else {
				postFinishQueue();
			}
		} else if (status_ == STATUS.FINISHED) {
			postFinishQueue();
		}
	}

	/**
	 * A running queue cancels its current task and marks itself cancelled, so when that task
	 * reports back the queue finishes without starting the next one; a finished or already
	 * cancelled queue returns false.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		boolean cancelDone = false;

		if (isCancelled_) {
			cancelDone = false;
		} else {
			switch (status_) {
				case PENDING:
					cancelDone = true;
					break;
				case RUNNING:
					MEKTask task = getCurrentTask();
					if (task != null) {
						task.cancel(mayInterruptIfRunning);
					}
					cancelDone = true;
					break;
				case FINISHED:
					cancelDone = false;
					break;
			}
		}

		if (cancelDone) {
			isCancelled_ = true;
		}

		return cancelDone;
	}

	public final int getId() {
		return id_;
	}

	public final boolean isCancelled() {
		return isCancelled_;
	}

	private final boolean shouldStopQueue() {
		return isCancelled();
	}

	public Bundle getParameters() {
		if (parameters_ == null) {
			parameters_ = new Bundle();
		}
		return parameters_;
	}

	public void setParameters(Bundle value) {
		parameters_ = value;
	}

	private final void startNextTask() {
		if (currentTaskIndex_ < taskList_.size()-1) {
			currentTaskIndex_++;
			MEKTask task = taskList_.get(currentTaskIndex_);
			onTaskPreExecute(task);
			task.execute(this);
		} else {
			MEKLog.wtf(LOG_TAG, "ERROR: Reach the last task but still want to execute!");
			finishQueue();
		}
	}

	@Override
	public final void onMEKTaskFinished(MEKTask task) {
		// Callbacks from any task other than the current one are ignored.
		if (task == getCurrentTask()) {
			onTaskFinished(task);

			// Remove executed task
			if (REMOVE_FINISHED_TASK && taskList_.size() > 0) {
				taskList_.remove(0);
				currentTaskIndex_--;
			}

			if ( ! shouldStopQueue() && ! isCurrentTaskTheLast()) {
				startNextTask();
			} else {
				finishQueue();
			}
		}
	}

	private final boolean isCurrentTaskTheLast() {
		return (currentTaskIndex_ == taskList_.size()-1);
	}

	private final MEKTask getCurrentTask() {
		return ((currentTaskIndex_ >= 0 && currentTaskIndex_ < taskList_.size()) ? taskList_.get(currentTaskIndex_) : null);
	}

	private final void onTaskPreExecute(MEKTask task) {
		invokeCallback(INVOKETYPE_TASK_PREEXECUTE, task);
	}

	private final void onTaskFinished(MEKTask task) {
		invokeCallback(INVOKETYPE_TASK_FINISHED, task);
	}

	private final void onQueuePreExecute() {
		invokeCallback(INVOKETYPE_QUEUE_PREEXECUTE, null);
	}

	private final void finishQueue() {
		status_ = STATUS.FINISHED;
		if (REMOVE_FINISHED_TASK && taskList_.size() > 0) {
			taskList_.clear();
			currentTaskIndex_ = -1;
		}
		invokeCallback(INVOKETYPE_QUEUE_FINISHED, null);
	}

	private final void invokeCallback(int invokeType, MEKTask task) {
		if (callbackWeakRef_ != null) {
			MEKTaskQueueCallback callback = callbackWeakRef_.get();
			// Only the final queue callback drops the reference, so per-task callbacks keep
			// reaching the same listener until then.
			if (invokeType == INVOKETYPE_QUEUE_FINISHED) {
				callbackWeakRef_ = null;
			}
			if (callback != null) {
				switch (invokeType) {
					case INVOKETYPE_TASK_PREEXECUTE:
						callback.onMEKTaskQueuePreExecuteTask(this, task);
						break;
					case INVOKETYPE_TASK_FINISHED:
						callback.onMEKTaskQueueFinishedTask(this, task);
						break;
					case INVOKETYPE_QUEUE_PREEXECUTE:
						callback.onMEKTaskQueuePreExecute(this);
						break;
					case INVOKETYPE_QUEUE_FINISHED:
						callback.onMEKTaskQueueFinished(this);
						break;
				}
			}
		}
	}

	private final void postFinishQueue() {
		HandlerHelper.post(new Runnable() {
			@Override
			public void run() {
				finishQueue();
			}
		});
	}

}
