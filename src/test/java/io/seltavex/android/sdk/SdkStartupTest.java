/*
 * Checks that starting IntentHandlerActivity initializes the SDK with the app id and package name
 * from the manifest, read back through SeltavexSdk's getters.
 */
package io.seltavex.android.sdk;

import static org.junit.Assert.assertEquals;

import io.seltavex.android.sdk.app.IntentHandlerActivity;
import io.seltavex.android.sdk.content.SeltavexSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartupTest extends SdkTestSupport {

	@Test
	public void initializeReadsAppIdAndPackageFromTheManifest() {
		Robolectric.buildActivity(IntentHandlerActivity.class).setup();

		assertEquals("seltavex-game-app", SeltavexSdk.getPcoAppId());
		assertEquals("io.seltavex.game1", SeltavexSdk.getAppPackageName());
	}
}
