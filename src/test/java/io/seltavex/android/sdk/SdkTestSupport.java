package io.seltavex.android.sdk;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.stub.SeltavexServerStub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The SDK keeps its state in statics, as in one app process; Robolectric gives every test a new
 * application, so each test starts from a fresh SDK, and a fresh server stand-in that the
 * seltavex.server.url setting points at.
 */
public abstract class SdkTestSupport {

	/**
	 * A new stub for every test.
	 */
	protected SeltavexServerStub server;

	@Before
	public void resetSdk() throws Exception {
		// frames come only as the clock moves, so the screens' endless animations let idle() end
		ShadowChoreographer.setPaused(true);
		// Reset by reflection because these statics outlive each test's application in the one
		// JVM.
		setStatic(SeltavexSdk.class, "initialized_", false);
		setStatic(SeltavexSdk.class, "instance_", null);
		setStatic(SeltavexSdk.class, "pcoAppId_", null);
		// Server type, API version and token are statics too, set back to their defaults.
		ServerAPI.setServerType(ServerAPI.ServerType.getDefault());
		ServerAPI.setDefaultAPIVersion(ServerAPI.APIVersion.getLatest());
		ServerAPI.setAccessToken(null);
		// 0 lets the stub take a free port.
		server = new SeltavexServerStub(0);
		// Points the SDK at the stub; it must be cleared after, or later tests would reach a
		// stopped server.
		System.setProperty(ServerAPI.SERVER_URL_PROPERTY, server.getUrl());
	}

	@After
	public void stopServer() {
		// Cleared before the stub stops, so nothing is left pointing at it.
		System.clearProperty(ServerAPI.SERVER_URL_PROPERTY);
		server.stop();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		// The fields are private, so set needs this first.
		f.setAccessible(true);
		// null target because the field is static.
		f.set(null, value);
	}

	/**
	 * Runs the main looper, where the SDK's tasks report, until the condition holds; the looper's
	 * clock moves on too, so timeouts such as the location's pass.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s of wall time, whatever the looper's clock shows.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Each pass moves the looper's clock 200 ms, so a 10 s timeout fires after 50 passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The short sleep lets background threads get on between passes.
			Thread.sleep(5);
		}
	}

	/** Lets the JVM collect what only weak references hold, as it may at any time in an app. */
	public static void collectGarbage() {
		// Several calls, since one System.gc() is only a request.
		for (int i = 0; i < 3; i++) {
			System.gc();
		}
	}

	/** Starts the activity that the given one asked Android for, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		// The activity must have started one; otherwise next is null and this throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, so the intent must be explicit.
		return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** Creates and resumes the activity, then lets its first frame and what it posted run. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// 100 ms of looper time runs the first frame and what the activity posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/** What Unity would have received, each as "Object.Method: message". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// Unity messages are read back from the log under UnityPlayer's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The messages alone, without the object and method they went to. */
	public static List<String> unityPayloads() {
		List<String> payloads = new ArrayList<String>();
		for (String message : unityMessages()) {
			// Everything after the first ": ", e.g. "A.B: {}" gives "{}"; without ": " this
			// returns the text from index 1.
			payloads.add(message.substring(message.indexOf(": ") + 2));
		}
		return payloads;
	}

	/** Android's call of the activity's onActivityResult with the result that finished set. */
	public static void deliverResult(Activity activity, int requestCode, Activity finished) throws Exception {
		// onActivityResult is protected on Activity, so it is called by reflection.
		Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		method.setAccessible(true);
		// The finished activity's result code and intent, as it set them.
		method.invoke(activity, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Gives the device an NFC adapter, switched off until a test turns it on. */
	public static void nfcHardware() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Both the package feature and the shadow's hardware flag are needed before an adapter is
		// given.
		ShadowNfcAdapter.setNfcHardwareExists(true);
	}

	/** An NDEF_DISCOVERED intent for a tag with the given id, holding uri as a URI record. */
	public static Intent nfcIntent(String uri, byte[] tagId) {
		// A null uri leaves the intent without data or NDEF messages, like a tag without NDEF.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, uri != null ? Uri.parse(uri) : null);
		// A mock tag carrying the given id bytes, which the scanner reports back as hex.
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(tagId, new int[] { 1 }, new Bundle[] { new Bundle() }, 0L));
		if (uri != null) {
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(NdefRecord.createUri(uri)) });
		}
		return intent;
	}

	/**
	 * The user refuses the camera that the started screen asked for, and is not asked again at
	 * once; leaving the screen and coming back asks again.
	 */
	public static void cameraIsAskedForAgainOnReturn(ActivityController<? extends Activity> screen) {
		ShadowActivity.PermissionsRequest refused = shadowOf(screen.get()).getLastRequestedPermission();
		// Rationale set to true marks the refusal, so a plain resume doesn't ask again.
		shadowOf(screen.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		screen.pause().resume();
		// Pause and resume alone must not make a new request.
		assertSame(refused, shadowOf(screen.get()).getLastRequestedPermission());
		screen.pause().stop().restart().resume();
		// A full stop and restart must ask again.
		assertNotSame(refused, shadowOf(screen.get()).getLastRequestedPermission());
	}
}
