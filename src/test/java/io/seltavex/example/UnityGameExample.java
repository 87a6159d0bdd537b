package io.seltavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sylevan.chrono.ChronoUtil;

import io.seltavex.android.sdk.SdkTestSupport;
import io.seltavex.android.sdk.app.ScannerActivity;
import io.seltavex.android.sdk.unity.SeltavexSdkUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android (Robolectric) launches the app's launcher activity, and this plays the Unity
 * game's part: it opens the scanner, hands it the code given as -Dcode as the camera would, and
 * uses the game's clipboard and launch context, against the server stand-in that SdkTestSupport
 * starts. It prints what Unity would have received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample extends SdkTestSupport {

	@Test
	public void run() throws Exception {
		// The code comes from -Dcode and defaults to "ABCDE-12345" when it is absent.
		String code = System.getProperty("code", "ABCDE-12345");

		// Android: launch the app as the launcher does
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is read from the manifest and loaded by name, so the example
		// follows whatever activity the app declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity player = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);

		// Unity: ask for the scanner
		SeltavexSdkUnity.setUnityCallback("SeltavexReceiver", "OnScannerEvent");
		SeltavexSdkUnity.startScannerFromPlayerActivity();

		// Android: start the scanner; the camera reads the code; the result goes back to the player
		final ScannerActivity scanner = launch(ScannerActivity.class, shadowOf(player).getNextStartedActivityForResult().intent);
		scanner.handleDecode(new Result("https://tags.example/" + code, null, null, BarcodeFormat.QR_CODE), null, 1f);
		// The result is only delivered once the scanner has finished and set it.
		waitFor(() -> scanner.isFinishing());
		deliverResult(player, SeltavexSdkUnity.SCANNER_ACTIVITY_REQUEST_CODE, scanner);

		// Unity: the game's own calls
		ChronoUtil.Instance().SetCopyBufferString(code);
		ChronoUtil.Instance().GetCopyBufferString();
		System.out.println("getCdnJson: " + ChronoUtil.Instance().getCdnJson().trim());

		// Everything sent to Unity during the run is printed, the scanner's events and result
		// included.
		for (String message : unityMessages()) {
			System.out.println("Unity received " + message);
		}
	}
}
