/*
 * Drives ScannerActivity end to end against the server stub. The tests cover a QR scan plus a
 * simulated location validated into a reward, a direct code the server refuses, an NFC intent
 * passed on by UnityPlayerActivityNfc, and the validating animation starting once its frames load.
 * Each test starts a plain activity as the game and then launches whatever screen it asked to
 * start.
 */
package com.pelvirel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelvirel.android.nfcscanner.UnityPlayerActivityNfc;

import io.seltavex.android.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older scanner: scan, location, validation on the V1 server through ScannerNetwork. */
@RunWith(RobolectricTestRunner.class)
public class OlderScannerTest extends SdkTestSupport {

	/** An Android app's receiver of the scanner's results. */
	public static class Receiver {
		/**
		 * Static, so it keeps results across instances; startGame clears it before each test.
		 */
		public static List<String> results = new ArrayList<String>();

		public void onScannerResult(String result) {
			results.add(result);
		}
	}

	private Activity game;

	@Before
	public void startGame() {
		// Permissions are granted before any screen starts, so the scanner can use the camera and
		// location without asking for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Receiver.results.clear();
	}

	private static Location here() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		// The fix is stamped with the current time so it is fresh; its latitude of 35.5 is checked
		// in the result.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void unityGetsTheValidatedQrCodeWithItsLocationAndReward() throws Exception {
		ScannerActivity.setUnityCallback("Game", "OnScan");
		ScannerActivity.startActivityFromActivity(game, 5);
		// startNext launches, with its intent, the screen the game asked Android for.
		final ScannerActivity scanner = startNext(game);

		// Feeds in a decoded QR result as if the camera had read it. The location then arrives
		// through the shadow LocationManager, and waitFor runs the main looper until the screen
		// finishes.
		scanner.handleDecode(new Result("https://tags.example/ABCDE-12345", null, null, BarcodeFormat.QR_CODE), null, 1f);
		LocationManager lm = (LocationManager) scanner.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here());
		waitFor(() -> scanner.isFinishing());

		List<String> messages = unityPayloads();
		// Payload 0 is the event sent before the scanner shows; payload 1 is the result.
		assertEquals("{\"event\":\"willShowScanner\"}", messages.get(0));
		JSONObject result = new JSONObject(messages.get(1));
		assertEquals("succeeded", result.getString("result"));
		assertEquals("qrcode", result.getString("type"));
		assertEquals(35.5, result.getDouble("location_latitude"), 0.0);
		assertEquals("1001", result.getString("validation_rewardid"));
		assertEquals("Golden core", result.getString("validation_reward"));
		assertEquals("core.gold", result.getString("validation_sku"));
		// The same JSON also goes back to the caller as the result intent's extra.
		assertEquals(result.toString(), new JSONObject(shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.INTENT_EXTRA_KEY_RESULT)).toString());
		// Request index 1, the second request the stub saw, is the V1 activation call.
		assertTrue(server.getRequests().get(1).startsWith("POST /v1/activate_core"));
	}

	@Test
	public void aDirectCodeSkipsScanningAndARefusedCodeIsAServerErrorWithoutLocation() throws Exception {
		ScannerActivity.setAndroidCallback(Receiver.class.getName(), "onScannerResult", new Receiver());
		Intent intent = new Intent(game, ScannerActivity.class);
		// A direct code skips scanning. Its dash is dropped, so getScanCode gives ZZZZZ99999.
		intent.putExtra(ScannerActivity.INTENT_EXTRA_KEY_DIRECTCODE, "ZZZZZ-99999");
		intent.putExtra(ScannerActivity.INTENT_EXTRA_KEY_SERVER, ScannerActivity.SERVER_TYPE_STAGE);
		ScannerActivity.startActivityFromActivityIntent(game, 0, intent);
		final ScannerActivity scanner = startNext(game);

		waitFor(() -> scanner.isFinishing());

		JSONObject result = new JSONObject(Receiver.results.get(1));
		assertEquals("failed", result.getString("result"));
		assertEquals("server error.", result.getString("error_message"));
		// A refused code finishes without any location fields.
		assertFalse(result.has("location_latitude"));
		assertEquals("ZZZZZ99999", scanner.getScanCode());
		assertEquals(ScannerActivity.SCAN_TYPE_DIRECT, scanner.getScanType());
		// With the server-URL property cleared, the URL follows the stage server type set in the
		// intent, so the property takes precedence over the type while it is set.
		System.clearProperty("seltavex.server.url");
		assertEquals("https://stage-api.service.example", scanner.network_.getServerURL());
	}

	@Test
	public void unityPlayerActivityNfcHandsItsNfcIntentToTheScanner() throws Exception {
		ScannerActivity.setUnityCallback("Game", "OnScan");
		// The player activity, created with an NFC intent, starts the scanner itself. The code's
		// dash is dropped in raw_code, and the stub answers with the bronze SKU.
		Activity player = Robolectric.buildActivity(UnityPlayerActivityNfc.class,
				nfcIntent("https://tags.example/KLMNO-24680", new byte[] { 0x21 })).setup().get();
		final ScannerActivity scanner = startNext(player);
		waitFor(() -> scanner.isFinishing());

		JSONObject result = new JSONObject(unityPayloads().get(1));
		assertEquals("nfc", result.getString("type"));
		assertEquals("KLMNO24680", result.getString("raw_code"));
		assertEquals("core.bronze", result.getString("validation_sku"));
	}

	@Test
	public void framesLoadedAfterValidationStartedStillStartTheAnimation() throws Exception {
		final ScannerUIView view = new ScannerUIView(game, null, true);
		game.setContentView(view.getContentView());
		// The animation is started before its frames have loaded. The animation view stays GONE
		// until they arrive. It then turns VISIBLE, the core view's background becomes the
		// 23-frame AnimationDrawable, and the static view is hidden.
		view.startProgressingAnimation();
		assertEquals(View.GONE, view.animationView_.getVisibility());

		waitFor(() -> view.animationView_.getVisibility() == View.VISIBLE);

		assertTrue(view.coreBeehiveView_.getBackground() instanceof android.graphics.drawable.AnimationDrawable);
		assertEquals(23, ((android.graphics.drawable.AnimationDrawable) view.coreBeehiveView_.getBackground()).getNumberOfFrames());
		assertEquals(View.GONE, view.coreStaticView_.getVisibility());
	}
}
