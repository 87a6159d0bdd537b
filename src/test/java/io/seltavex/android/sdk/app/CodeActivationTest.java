/*
 * These Robolectric tests drive code activation from an NFC tag or a QR scan through to the app's
 * callback. Each test starts the SDK's player activity and registers an AppCallback. A detected
 * code is recorded in the callback, and the activity it returns is where the activation screen is
 * started. The tests then click that screen's buttons and check the code handed back to
 * onPostActivateCode, the requests the server received, and which SDK settings held. A new code is
 * only awaited when AppCallback.detected is empty, so a test that taps twice clears that list in
 * between.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.seltavex.android.sdk.SdkTestSupport;
import io.seltavex.android.sdk.content.SeltavexCode;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.android.sdk.unity.SdkPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeActivationTest extends SdkTestSupport {

	/** The app's part: it hands in its activity and hears the activation's end. */
	static class AppCallback implements SeltavexSdk.CodeCallback {
		/**
		 * Returned from onPreActivateCode; the tests fetch the activation screen as the next
		 * activity started from it.
		 */
		Activity activity;
		/**
		 * Every detected code is appended and never removed by the callback, so tapTag waits on
		 * this list growing past zero.
		 */
		List<SeltavexCode> detected = new ArrayList<SeltavexCode>();
		/**
		 * Overwritten by each finished activation, so after two activations it holds only the
		 * second.
		 */
		SeltavexCode finished;

		public Activity onPreActivateCode(SeltavexCode code) {
			detected.add(code);
			return activity;
		}

		public void onPostActivateCode(SeltavexCode code) {
			finished = code;
		}
	}

	private AppCallback app = new AppCallback();

	@Before
	public void startApp() {
		// Launched before the callback is registered, so onPreActivateCode never returns a null
		// activity in these tests.
		app.activity = launch(SdkPlayerActivity.class, null);
		SeltavexSdk.setCodeCallback(app);
	}

	/**
	 * Opens the intent handler with a built NFC intent, waits until the callback has seen a code,
	 * and then returns the activation screen started from the app's activity.
	 */
	private CodeActivateActivity tapTag(String uri, byte[] tagId) throws Exception {
		launch(IntentHandlerActivity.class, nfcIntent(uri, tagId));
		waitFor(() -> app.detected.size() > 0);
		return startNext(app.activity);
	}

	/**
	 * The activate button turning visible is used as the sign that the screen can be clicked.
	 */
	private static void waitForButtons(final CodeActivateActivity screen) throws Exception {
		waitFor(() -> screen.findViewById(id(screen, "activate_activatebtn")).getVisibility() == View.VISIBLE);
	}

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	@Test
	public void nfcCodeIsShownActivatedAndHandedBackToTheAppThoughGarbageIsCollected() throws Exception {
		CodeActivateActivity screen = tapTag("https://tags.example/ABCDE-12345", new byte[] { 1, 2, 3, 4 });
		// Collecting garbage here checks that the pending activation still reaches app.finished
		// when nothing in the test holds it.
		collectGarbage();
		assertEquals("ABCDE-12345", ((TextView) screen.findViewById(id(screen, "activate_codetext"))).getText().toString());
		waitForButtons(screen);

		screen.findViewById(id(screen, "activate_activatebtn")).performClick();

		assertEquals(SeltavexCode.SOURCE_NFC, app.finished.getSource());
		// Each tag byte becomes two lowercase hex digits, so {1, 2, 3, 4} gives "01020304".
		assertEquals("01020304", app.finished.getNfcTagId());
		assertTrue(app.finished.getActivationResult().result.contains("\"sku\":\"core.gold\""));
		// With the default settings, device verification is the first request sent.
		assertTrue(server.getRequests().get(0).startsWith("POST /verify_device"));
	}

	@Test
	public void backOnTheActivationScreenCancels() throws Exception {
		CodeActivateActivity screen = tapTag("https://tags.example/FGHIJ-67890", new byte[] { 5 });

		screen.onBackPressed();

		assertTrue(app.finished.getActivationResult().isCancelled);
		assertNull(app.finished.getActivationResult().result);
	}

	@Test
	public void qrCodeIsActivatedAndBackInTheScannerGivesNoCode() throws Exception {
		SeltavexSdk.showQRCodeScanner(app.activity);
		QRCodeScannerActivity scanner = startNext(app.activity);
		// Pressing back in the first scanner must not report a code, which the size check after
		// the second scanner opens confirms.
		scanner.onBackPressed();
		SeltavexSdk.showQRCodeScanner(app.activity);
		scanner = startNext(app.activity);
		assertEquals(0, app.detected.size());

		scanner.handleDecode(new Result("https://tags.example/KLMNO-24680", null, null, BarcodeFormat.QR_CODE), null, 1f);
		waitFor(() -> app.detected.size() > 0);
		CodeActivateActivity screen = startNext(app.activity);
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();

		assertEquals(SeltavexCode.SOURCE_QRCODE, app.finished.getSource());
		assertTrue(app.finished.getActivationResult().result.contains("\"reward_id\":\"1003\""));
	}

	@Test
	public void aRefusedCameraIsAskedForAgainWhenTheQrScannerComesBack() throws Exception {
		SeltavexSdk.showQRCodeScanner(app.activity);
		// The scanner's intent is taken from the app's activity so that the scanner can be built
		// with a controller whose lifecycle the helper drives.
		Intent started = shadowOf(app.activity).getNextStartedActivity();

		cameraIsAskedForAgainOnReturn(Robolectric.buildActivity(QRCodeScannerActivity.class, started).setup());
	}

	@Test
	public void otherAppButtonSendsTheCodeToTheSiblingApp() throws Exception {
		CodeActivateActivity screen = tapTag("https://tags.example/ABCDE-12345", new byte[] { 9 });
		waitForButtons(screen);

		screen.findViewById(id(screen, "activate_anotherappbtn")).performClick();

		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("powercoreintent.io.seltavex.game2", sent.getAction());
		// The forwarded intent carries the full scanned URI, not only the extracted code.
		assertEquals("https://tags.example/ABCDE-12345", SeltavexCode.getCodeFromIntent(sent).getContent());
	}

	@Test
	public void aCodeAlreadyActivatedComesBackFailed() throws Exception {
		CodeActivateActivity screen = tapTag("https://tags.example/ABCDE-12345", new byte[] { 1 });
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();
		app.detected.clear();

		// The same code is tapped again with another tag id; the server refuses it, and the
		// refusal text arrives as the result.
		screen = tapTag("https://tags.example/ABCDE-12345", new byte[] { 2 });
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();

		assertTrue(app.finished.getActivationResult().result.contains("code_already_activated"));
	}

	@Test
	public void centralAppPanelLabelAndTargetFollowWhetherTheAppIsInstalled() throws Exception {
		// No central app is registered yet, so the panel offers to get it and its click opens a
		// view intent.
		CodeActivateActivity screen = launch(CodeActivateActivity.class, null);
		assertEquals("Get the central app", ((TextView) screen.findViewById(id(screen, "activate_centralcoretext"))).getText().toString());
		screen.findViewById(id(screen, "activate_centralcorepanel")).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

		ResolveInfo central = new ResolveInfo();
		central.activityInfo = new ActivityInfo();
		central.activityInfo.packageName = "fdm.seltavex";
		central.activityInfo.name = "fdm.seltavex.MainActivity";
		// A launcher entry for the package is registered, and a fresh screen is launched after it,
		// which then opens the app instead.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("fdm.seltavex"), central);
		screen = launch(CodeActivateActivity.class, null);
		assertEquals("Open the central app", ((TextView) screen.findViewById(id(screen, "activate_centralcoretext"))).getText().toString());
		screen.findViewById(id(screen, "activate_centralcorepanel")).performClick();
		assertEquals("fdm.seltavex", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void v2VerifiesTheDeviceUnlessATokenIsSet() throws Exception {
		SeltavexSdk.setApiVersion(SeltavexSdk.API_VERSION_V2);
		SeltavexSdk.setServer(SeltavexSdk.SERVER_STAGE);
		CodeActivateActivity screen = tapTag("https://tags.example/FGHIJ-67890", new byte[] { 3 });
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();
		assertTrue(server.getRequests().get(0).startsWith("GET /v2/verify_device?"));
		assertTrue(app.finished.getActivationResult().result.contains("\"reward_id\":\"1002\""));

		SeltavexSdk.setAccessToken("token-from-the-app");
		app.detected.clear();
		screen = tapTag("https://tags.example/KLMNO-24680", new byte[] { 4 });
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();

		List<String> requests = server.getRequests();
		// Three requests means v2 verifies the device for the first code, then activates it, and
		// skips verification once a token is set, so the third request is the activation that
		// carries pco_token.
		assertEquals(3, requests.size());
		assertTrue(requests.get(2).startsWith("GET /v2/activate_core?") && requests.get(2).contains("pco_token=token-from-the-app"));
		assertTrue(app.finished.getActivationResult().result.contains("invalid_token"));
		assertEquals(SeltavexSdk.SERVER_STAGE, SeltavexSdk.getServer());
		// The URL property sets where requests go, as the server-error test shows by setting it;
		// once it is cleared, the request URL follows the stage server chosen above.
		System.clearProperty(ServerAPI.SERVER_URL_PROPERTY);
		assertTrue(ServerAPI.getAPI(ServerAPI.APIType.ACTIVATE_CORE).getRequestURLString(null).startsWith("https://stage-api.service.example/v2/"));
	}

	@Test
	public void aServerErrorAtDeviceVerificationStopsBeforeActivation() throws Exception {
		// The property points requests at a path the server does not know, so device verification
		// fails with "not_found".
		System.setProperty(ServerAPI.SERVER_URL_PROPERTY, server.getUrl() + "/missing");
		CodeActivateActivity screen = tapTag("https://tags.example/ABCDE-12345", new byte[] { 6 });
		waitForButtons(screen);
		screen.findViewById(id(screen, "activate_activatebtn")).performClick();

		// Only one request is sent, which shows activation is never attempted after verification
		// fails.
		assertEquals(1, server.getRequests().size());
		assertTrue(app.finished.getActivationResult().result.contains("not_found"));
	}
}
