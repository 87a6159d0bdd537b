/*
 * These tests check how DeviceID forms its version 1 and version 2 ids and their type strings,
 * with and without a user account on the device. The ids are cached in static arrays, so each test
 * first blanks them by reflection to force a new lookup. The lookup reports through a task
 * callback, which adds each DeviceID to a list that the helper waits on.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.pelvirel.android.util.MEKTask;

import io.seltavex.android.sdk.SdkTestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIDTest {

	/**
	 * Filled by the callback; the helper expects exactly one entry per test.
	 */
	private final List<DeviceID> ids = new ArrayList<DeviceID>();
	private final MEKTask.MEKTaskCallback callback = new MEKTask.MEKTaskCallback() {
		public void onMEKTaskFinished(MEKTask task) {
			ids.add(((DeviceID.DeviceIDTask) task).getDeviceID());
		}
	};

	@Before
	public void forgetSharedIds() throws Exception {
		// Both fields are static arrays, read with a null target, and every slot is set to null.
		for (String name : new String[] { "ids_", "types_" }) {
			Field f = DeviceID.class.getDeclaredField(name);
			f.setAccessible(true);
			Arrays.fill((String[]) f.get(null), null);
		}
	}

	private DeviceID getDeviceID() throws Exception {
		DeviceID.getDeviceID(1, RuntimeEnvironment.getApplication(), callback);
		SdkTestSupport.waitFor(() -> ids.size() == 1);
		return ids.get(0);
	}

	@Test
	public void withoutAdvertisingIdOrAccountV2IsTheV1Id() throws Exception {
		DeviceID id = getDeviceID();

		assertTrue(id.getDeviceID(DeviceID.IDVersion.V1).startsWith("android|"));
		assertEquals("101", id.getDeviceIDType(DeviceID.IDVersion.V1));
		// Without an account, version 2 falls back to the version 1 id and its type "101".
		assertEquals(id.getDeviceID(DeviceID.IDVersion.V1), id.getDeviceID(DeviceID.IDVersion.V2));
		assertEquals("101", id.getDeviceIDType(DeviceID.IDVersion.V2));
	}

	@Test
	public void v2IsTheUserAccountWhenThereIsOne() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.example"));
		DeviceID id = getDeviceID();

		// Once an account is added, its name becomes the version 2 id, with type "103".
		assertEquals("player@example.com", id.getDeviceID(DeviceID.IDVersion.V2));
		assertEquals("103", id.getDeviceIDType(DeviceID.IDVersion.V2));
	}
}
