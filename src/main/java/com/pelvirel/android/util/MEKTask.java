/*
 * Runs one unit of work, executeTask, and reports completion to a weakly held callback. execute
 * moves status from PENDING to RUNNING and picks a path by mode: ASYNCTASK runs the work on an
 * AsyncTask and finishes in onPostExecute, POSTCALLBACK runs it inline and then posts the finish
 * through HandlerHelper, and LISTENER runs it inline and leaves the subclass to call
 * postFinishTask. finishTask sets FINISHED and fires the callback, clearing the reference.
 */
package com.pelvirel.android.util;

import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvirel.android.os.HandlerHelper;

import java.lang.ref.WeakReference;

public abstract class MEKTask {

	public enum STATUS {
		PENDING,
		RUNNING,
		FINISHED
	}

	public enum MODE {
		POSTCALLBACK,
		ASYNCTASK,
		LISTENER
	}

	public interface MEKTaskCallback {
		public void onMEKTaskFinished(MEKTask task);
	}

	private int id_;
	protected Bundle parameters_;

	private MODE mode_;
	private STATUS status_;
	private boolean isCancelled_;

	private WeakReference<MEKTaskCallback> callbackWeakRef_;
	private MEKAsyncTask asyncTask_;

	public MEKTask() {
		this(0);
	}

	public MEKTask(int id) {
		this(id, MODE.ASYNCTASK);
	}

	public MEKTask(int id, MODE mode) {
		super();
		id_ = id;
		mode_ = mode;
		status_ = STATUS.PENDING;
	}

	public final void execute(MEKTaskCallback callback) {
		callbackWeakRef_ = new WeakReference<MEKTaskCallback>(callback);

		// A task cancelled before running, or whose shared result is already ready, skips
		// executeTask but still reports completion; calling execute on a FINISHED task just
		// reports completion again to the new callback, while a RUNNING task does nothing.
		if (status_ == STATUS.PENDING) {
			if ( ! shouldStopTask()) {
				status_ = STATUS.RUNNING;
				onTaskPreExecute();

				switch (mode_) {
					case ASYNCTASK:
						asyncTask_ = new MEKAsyncTask();
						asyncTask_.execute(this);
						break;
					case POSTCALLBACK:
						executeTask();
						postFinishTask();
						break;
					case LISTENER:
						executeTask();
						break;
				}
			} else {
				postFinishTask();
			}
		} else if (status_ == STATUS.FINISHED) {
			postFinishTask();
		}
	}

	/**
	 * Returns false if already cancelled, if the shared result is ready or once FINISHED; for a
	 * running ASYNCTASK the result comes from AsyncTask.cancel, and otherwise only the flag is
	 * raised, which the work can read through shouldStopTask.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		boolean cancelDone = true;

		if (isCancelled_ || isSharedResultReady()) {
			cancelDone = false;
		} else {
			switch (status_) {
				case PENDING:
					cancelDone = true;
					break;
				case RUNNING:
					if (mode_ == MODE.ASYNCTASK) {
						if (asyncTask_ != null) {
							cancelDone = asyncTask_.cancel(mayInterruptIfRunning);
						}
					} else {
						// POSTCALLBACK Haven't been any chance to stop MEKTask
						// LISTENER MEKTask Listener are in charge of cancellation
						cancelDone = true;
					}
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

	protected final boolean shouldStopTask() {
		return (isCancelled() || isSharedResultReady());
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

	protected boolean isSharedResultReady() {
		return false;
	}

	protected void onTaskPreExecute() { }

	protected abstract void executeTask();

	protected final void postFinishTask() {
		HandlerHelper.post(new Runnable() {
			@Override
			public void run() {
				finishTask();
			}
		});
	}

	private final void finishTask() {
		status_ = STATUS.FINISHED;
		invokeCallback();
	}

	private final void invokeCallback() {
		if (callbackWeakRef_ != null) {
			MEKTaskCallback callback = callbackWeakRef_.get();
			// Cleared before the call so a second finish cannot notify the same callback twice.
			callbackWeakRef_ = null;
			if (callback != null) {
				callback.onMEKTaskFinished(this);
			}
		}
	}

	private static class MEKAsyncTask  extends AsyncTask<MEKTask, Void, MEKTask> {

		@Override
		protected final MEKTask doInBackground(MEKTask... params) {
			MEKTask task = params[0];
			if (task != null) {
				task.executeTask();
			}
			return task;
		}

		@Override
		protected final void onPostExecute(MEKTask task) {
			if (task != null) {
				task.finishTask();
			}
		}

		@Override
		protected final void onCancelled(MEKTask task) {
			// A cancelled AsyncTask skips onPostExecute; a task that has run finishes here instead.
			onPostExecute(task);
		}

	}

}
