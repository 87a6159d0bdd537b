/*
 * Robolectric tests of three helpers. The QR capture screen shows its preview. Cancelling a queue
 * while its one task blocks still finishes both the queue and the task. Parameters go to JSON
 * without null values and come back from it.
 */
package com.pelvirel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pelvirel.android.qrcode.QRCodeCaptureActivity;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.utils.Parameters;

import io.seltavex.android.sdk.SdkTestSupport;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperLibraryTest {

	@Test
	public void qrCaptureScreenOpensWithItsPreview() {
		QRCodeCaptureActivity capture = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();

		View preview = ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.VISIBLE, preview.getVisibility());
	}

	private PcoTaskResult queueResult;
	/**
	 * The queue's callback stores its result here; JUnit makes a new test object for each test, so
	 * this field starts as null every time.
	 */
	private final PcoTask.Callback queueCallback = result -> queueResult = result;

	@Test
	public void cancellingARunningTaskStillFinishesItAndItsQueue() throws Exception {
		final CountDownLatch running = new CountDownLatch(1);
		MEKTask blocked = new MEKTask() {
			protected void executeTask() {
				running.countDown();
				try {
					// The long sleep keeps the task running while the cancel arrives; the empty
					// catch lets it return early if the thread is interrupted.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
		};
		PcoTask queue = new PcoTask("QUEUE", null, queueCallback);
		queue.addTask(blocked);
		queue.execute();
		assertTrue(running.await(5, TimeUnit.SECONDS));

		// cancel(true) must return true; after that the queue must still report a result, and the
		// task must show as cancelled.
		assertTrue(queue.cancel(true));
		SdkTestSupport.waitFor(() -> queueResult != null);
		assertTrue(blocked.isCancelled());
	}

	@Test
	public void parametersGoToJsonWithoutNullsAndComeBackFromIt() throws Exception {
		JSONObject json = new Parameters().put("code", "ABCDE12345").put("count", 2).put("none", (Object) null).toJSONObject();
		assertFalse(json.has("none"));

		Parameters back = Parameters.fromJSONString(json.toString());
		assertEquals("ABCDE12345", back.getString("code"));
		assertEquals(2, back.getInt("count"));
		// Malformed text gives empty Parameters rather than an exception.
		assertTrue(Parameters.fromJSONString("not json").toJSONObject().length() == 0);
	}
}
