/*
 * These tests cover the scanner as a Unity game uses it. The player activity starts the scanner
 * for a result, and each finished scanner's result is delivered back to the player, where the last
 * Unity payload is read as JSON. Before each test the camera permission is granted, the player is
 * launched, and the Unity callback target is set. Intent extras change what the scanner does:
 * direct content, no activation, and flags that hide sections. The static executeTask and the
 * task-parameter builders are tested without any scanner UI.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.seltavex.android.sdk.SdkTestSupport;
import io.seltavex.android.sdk.unity.SdkPlayerActivity;
import io.seltavex.android.sdk.unity.SeltavexSdkUnity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Unity scanner: the game starts it from the player activity and hears its result. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends SdkTestSupport {

	/**
	 * Replaced by the NFC test with the player it builds, so resultToGame then delivers to that
	 * activity.
	 */
	private SdkPlayerActivity player;

	@Before
	public void startGame() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		player = launch(SdkPlayerActivity.class, null);
		SeltavexSdkUnity.setUnityCallback("Game", "OnScanner");
	}

	/** Hands the finished scanner's result back to the player, as Android would. */
	private JSONObject resultToGame(final ScannerActivity scanner) throws Exception {
		waitFor(() -> scanner.isFinishing());
		// Taking the started-for-result record removes it, so the peek in a later startScanner
		// sees the new scanner's intent and not this one.
		shadowOf(player).getNextStartedActivityForResult();
		deliverResult(player, SeltavexSdkUnity.SCANNER_ACTIVITY_REQUEST_CODE, scanner);
		List<String> messages = unityPayloads();
		// The newest payload is read, since earlier events such as willShowScanner stay in the
		// list.
		return new JSONObject(messages.get(messages.size() - 1));
	}

	private ScannerActivity startScanner(Intent extras) throws Exception {
		SeltavexSdkUnity.startScannerFromPlayerActivity();
		Intent started = shadowOf(player).peekNextStartedActivityForResult().intent;
		// Extras are added to the intent the SDK built, before the scanner is created from it.
		if (extras != null) started.putExtras(extras);
		return launch(ScannerActivity.class, started);
	}

	private static Result qr(String text) {
		return new Result(text, null, null, BarcodeFormat.QR_CODE);
	}

	@Test
	public void aScannedCodeIsActivatedAndItsResultReachesTheGame() throws Exception {
		ScannerActivity scanner = startScanner(null);
		// Before any decode, the game has only been told that the scanner will show.
		assertEquals("[{\"event\":\"willShowScanner\"}]", unityPayloads().toString());

		scanner.handleDecode(qr("https://tags.example/ABCDE-12345"), null, 1f);
		JSONObject result = resultToGame(scanner);

		assertEquals("succeeded", result.getString("result"));
		// The hyphen in "ABCDE-12345" is dropped in raw_code, giving "ABCDE12345".
		assertEquals("ABCDE12345", result.getString("raw_code"));
		assertEquals("core.gold", result.getJSONArray("result_array").getJSONObject(0).getString("sku"));
	}

	@Test
	public void aRefusedCodeFailsWith4AndBackWith1() throws Exception {
		ScannerActivity scanner = startScanner(null);
		scanner.handleDecode(qr("ZZZZZ99999"), null, 1f);
		JSONObject refused = resultToGame(scanner);

		ScannerActivity second = startScanner(null);
		second.onBackPressed();
		JSONObject back = resultToGame(second);

		assertEquals("failed", refused.getString("result"));
		assertEquals(4, refused.getInt("error_code"));
		assertEquals(1, back.getInt("error_code"));
		assertEquals("user cancelled.", back.getString("error_message"));
	}

	@Test
	public void anActivationGoesOnWhileTheScannerIsAwayAndItsResultReachesTheGame() throws Exception {
		SeltavexSdkUnity.startScannerFromPlayerActivity();
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(player).peekNextStartedActivityForResult().intent).setup();
		scanner.get().handleDecode(qr("https://tags.example/ABCDE-12345"), null, 1f);
		// The scanner is paused and stopped right after a decode, and the looper is idled while it
		// is away; after it comes back it is still activating, and the activation result still
		// reaches the game.
		scanner.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		scanner.restart().resume();

		// uiView_ is read directly to see the status shown after the scanner resumes.
		assertEquals(ScannerUIView.STATUS_ACTIVATING, scanner.get().uiView_.getViewStatus());
		assertEquals("succeeded", resultToGame(scanner.get()).getString("result"));
	}

	@Test
	public void aRefusedCameraIsHiddenAndAskedForAgainWhenTheScannerComesBack() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		SeltavexSdkUnity.startScannerFromPlayerActivity();
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(player).peekNextStartedActivityForResult().intent).setup();

		cameraIsAskedForAgainOnReturn(scanner);
		assertTrue(scanner.get().isHideCamera());
	}

	@Test
	public void directContentWithoutActivationGivesTheParamsAndALaterDecodeIsIgnored() throws Exception {
		Intent extras = new Intent();
		extras.putExtra(ScannerActivity.INTENT_EXTRA_KEY_DIRECTCONTENT, "https://tags.example/FGHIJ-67890");
		extras.putExtra(ScannerActivity.INTENT_EXTRA_KEY_NOACTIVATION, true);
		ScannerActivity scanner = startScanner(extras);
		scanner.handleDecode(qr("https://tags.example/ABCDE-12345"), null, 1f);
		JSONObject result = resultToGame(scanner);

		// With direct content the scanned QR text is ignored, and the direct code is reported; no
		// request reaches the server because activation is switched off.
		assertEquals(ScannerActivity.CONTENT_TYPE_DIRECT, scanner.getContentType());
		assertEquals("FGHIJ67890", result.getString("raw_code"));
		JSONObject params = new JSONObject(result.getString("activation_params"));
		assertEquals("FGHIJ67890", params.getString("PCO_CODE"));
		// Direct content is tagged source "3", where QR content gives "1" and NFC gives "2".
		assertEquals("3", params.getString("PCO_CODE_SOURCE"));
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void anNfcIntentAtThePlayerOpensTheScannerOnce() throws Exception {
		ActivityController<SdkPlayerActivity> game = Robolectric.buildActivity(SdkPlayerActivity.class,
				nfcIntent("https://tags.example/KLMNO-24680", new byte[] { 0x11 })).setup();
		player = game.get();
		// Building the player with an NFC intent makes it start the scanner for a result, and that
		// scanner needs no decode because its content came from outside.
		ScannerActivity scanner = launch(ScannerActivity.class, shadowOf(player).peekNextStartedActivityForResult().intent);
		JSONObject result = resultToGame(scanner);

		assertEquals(ScannerActivity.CONTENT_TYPE_NFC, scanner.getContentType());
		assertTrue(scanner.isContentFromOutside());
		assertEquals("KLMNO24680", result.getString("raw_code"));
		assertTrue(server.getRequests().get(1).startsWith("POST /v1/activate_core"));
		// Pausing and resuming the player does not start a second scanner for the same NFC intent.
		game.pause().resume();
		assertNull(shadowOf(player).getNextStartedActivityForResult());
	}

	@Test
	public void displayFlagsHideExactlyTheirSections() throws Exception {
		String[] hide = { ScannerActivity.INTENT_EXTRA_KEY_HIDETITLE, ScannerActivity.INTENT_EXTRA_KEY_HIDECORE, ScannerActivity.INTENT_EXTRA_KEY_HIDETIP };
		// Children each flag removes, in the same order as hide: with all five children shown, the
		// title flag leaves 3, the core flag 3 and the tip flag 4.
		int[] childrenOfEach = { 2, 2, 1 };
		ScannerActivity all = startScanner(null);
		assertEquals(5, all.uiView_.getContentView().getChildCount());
		assertFalse(all.isHideCamera());
		for (int i = 0; i < hide.length; i++) {
			Intent extras = new Intent();
			extras.putExtra(hide[i], true);
			// The camera flag is set alongside each section flag, and hiding the camera does not
			// change the child count checked.
			extras.putExtra(ScannerActivity.INTENT_EXTRA_KEY_HIDECEMERA, true);
			ScannerActivity scanner = startScanner(extras);
			assertEquals(hide[i], 5 - childrenOfEach[i], scanner.uiView_.getContentView().getChildCount());
			assertTrue(scanner.isHideCamera());
		}
	}

	/** A background task's caller. */
	static class TaskCaller implements ScannerActivity.TaskCallback {
		String result;

		public void onScannerActivityTaskCallback(String taskName, Bundle taskParams, String result) {
			this.result = result;
		}
	}

	@Test
	public void executeTaskActivatesAfterItsDelayThoughGarbageIsCollected() throws Exception {
		final TaskCaller caller = new TaskCaller();
		String params = ScannerActivity.getTaskParamsStringFromQRContent("https://tags.example/ABCDE-12345");

		ScannerActivity.executeTask(ScannerActivity.TASK_ACTIVATECORE, params, caller, 1000);
		// The looper is idled past the 1000 ms delay, but no result is there yet; it arrives
		// later, and the garbage collection in between checks that the task still finishes with no
		// activity alive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(caller.result);
		collectGarbage();
		waitFor(() -> caller.result != null);

		JSONObject result = new JSONObject(caller.result);
		assertEquals("succeeded", result.getString("result"));
		assertEquals("core.gold", result.getJSONArray("result_array").getJSONObject(0).getString("sku"));
	}

	@Test
	public void executeTaskWithoutNetworkAnswersErrorCode3() throws Exception {
		final TaskCaller caller = new TaskCaller();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the task answers error code 3 and sends no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		Bundle params = new Bundle();
		params.putString("PCO_CODE", "ABCDE12345");

		ScannerActivity.executeTask(ScannerActivity.TASK_ACTIVATECORE, params, caller, 0);
		waitFor(() -> caller.result != null);

		assertEquals(3, new JSONObject(caller.result).getInt("error_code"));
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void taskParamsFromNfcQrAndDirectContent() throws Exception {
		// The intent is copied from an NFC intent and given the view action, with the original NFC
		// action in an extra whose key is written as a literal string.
		Intent passed = new Intent(nfcIntent("https://tags.example/ABCDE-12345", new byte[] { 0x0c }));
		passed.setAction(Intent.ACTION_VIEW);
		passed.putExtra("com.pelvirel.android.sdk.NfcData.INTENT_EXTRA_KEY_PASSNFCACTION", android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED);

		JSONObject nfc = new JSONObject(ScannerActivity.getTaskParamsStringFromNfcItent(passed));
		// Only the two hyphen-separated groups after the path become the code: "ABCDE-12345-XYZ"
		// gives "ABCDE12345".
		JSONObject qr = new JSONObject(ScannerActivity.getTaskParamsStringFromQRContent("https://tags.example/ABCDE-12345-XYZ"));
		JSONObject direct = new JSONObject(ScannerActivity.getTaskParamsStringFromDirectContent("ABCDE12345"));

		assertEquals("0c", nfc.getString("NFC_TAG_ID"));
		assertEquals("2", nfc.getString("PCO_CODE_SOURCE"));
		assertEquals("ABCDE12345", qr.getString("PCO_CODE"));
		assertEquals("1", qr.getString("PCO_CODE_SOURCE"));
		assertEquals("3", direct.getString("PCO_CODE_SOURCE"));
		// Null comes back for a view intent without NFC data, for an NFC intent without a URI, and
		// for null QR content.
		assertNull(ScannerActivity.getTaskParamsStringFromNfcItent(new Intent(Intent.ACTION_VIEW)));
		assertNull(ScannerActivity.getTaskParamsStringFromNfcItent(nfcIntent(null, new byte[] { 0x0c })));
		assertNull(ScannerActivity.getTaskParamsStringFromQRContent(null));
	}
}
