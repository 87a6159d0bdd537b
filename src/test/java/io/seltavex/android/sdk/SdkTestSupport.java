package io.seltavex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.net.ServerAPI;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;

/**
 * The SDK keeps its state in statics, as in one app process; Robolectric gives every test a new
 * application, so each test starts from a fresh SDK.
 */
public abstract class SdkTestSupport {

	@Before
	public void resetSdk() throws Exception {
		setStatic(SeltavexSdk.class, "initialized_", false);
		setStatic(SeltavexSdk.class, "instance_", null);
		setStatic(SeltavexSdk.class, "pcoAppId_", null);
		ServerAPI.setServerType(ServerAPI.ServerType.getDefault());
		ServerAPI.setDefaultAPIVersion(ServerAPI.APIVersion.getLatest());
		ServerAPI.setAccessToken(null);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, where the SDK's tasks report, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
