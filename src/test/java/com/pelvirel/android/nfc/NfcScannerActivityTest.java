/*
 * Tests NfcScannerActivity with the NFC adapter on and off. A scanned tag's URI and id reach
 * either the Unity callback or an Android receiver as JSON. The cancel button and Back each send a
 * failed "user cancelled." result.
 */
package com.pelvirel.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.seltavex.android.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NfcScannerActivityTest {

	/** An Android app's receiver of the scanner's results. */
	public static class Receiver {
		/**
		 * Static, so results from every scanner instance land in one list; the Android-callback
		 * test clears it first.
		 */
		public static List<String> results = new ArrayList<String>();

		public void onNfcResult(String result) {
			results.add(result);
		}
	}

	private static View child(NfcScannerActivity scanner, int index) {
		// The content's first child is the screen layout. Its child 0 is the status text, child 1
		// is a view shown only when NFC is off, and child 2 is the cancel button.
		return ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	private static ActivityController<NfcScannerActivity> withNfc(boolean enabled) {
		ActivityController<NfcScannerActivity> scanner = Robolectric.buildActivity(NfcScannerActivity.class).create();
		// The hardware is declared after create but before the adapter is looked up and switched,
		// and before start and resume, so the screen already sees the chosen state when it
		// resumes.
		SdkTestSupport.nfcHardware();
		shadowOf(NfcAdapter.getDefaultAdapter(scanner.get())).setEnabled(enabled);
		return scanner.start().resume().visible();
	}

	@Test
	public void unityGetsTheTagUriAndIdWhenNfcIsOn() throws Exception {
		NfcScannerActivity.setUnityCallback("NfcReader", "OnNfcResult");
		ActivityController<NfcScannerActivity> scanner = withNfc(true);
		assertEquals(View.INVISIBLE, child(scanner.get(), 1).getVisibility());
		assertTrue(((TextView) child(scanner.get(), 0)).getText().toString().startsWith("NFC scanning is started."));

		// newIntent delivers the tag to the running screen; the id bytes 1 and 2 come back as the
		// hex string 0102.
		scanner.newIntent(SdkTestSupport.nfcIntent("https://tags.example/ABCDE-12345", new byte[] { 1, 2 }));

		assertTrue(SdkTestSupport.unityMessages().get(0).startsWith("NfcReader.OnNfcResult: "));
		JSONObject result = new JSONObject(SdkTestSupport.unityPayloads().get(0));
		assertEquals("succeeded", result.getString("result"));
		assertEquals("https://tags.example/ABCDE-12345", result.getString("nfc_uri"));
		assertEquals("0102", result.getString("nfc_tag_id"));
		assertEquals("https://tags.example/ABCDE-12345", result.getString("message"));
		assertTrue(scanner.get().isFinishing());
	}

	@Test
	public void androidCallbackGetsTheTagIdForATagWithoutNdefAndCancelsFromButtonOrBack() throws Exception {
		Receiver.results.clear();
		NfcScannerActivity.setAndroidCallback(Receiver.class.getName(), "onNfcResult", new Receiver());
		ActivityController<NfcScannerActivity> scanner = withNfc(false);
		assertEquals(View.VISIBLE, child(scanner.get(), 1).getVisibility());

		// With no URI the intent carries no NDEF message, and the result's message is then the tag
		// id 0xab, written as "ab".
		scanner.newIntent(SdkTestSupport.nfcIntent(null, new byte[] { (byte) 0xab }));
		((Button) child(Robolectric.buildActivity(NfcScannerActivity.class).setup().get(), 2)).performClick();
		Robolectric.buildActivity(NfcScannerActivity.class).setup().get().onBackPressed();

		assertEquals("ab", new JSONObject(Receiver.results.get(0)).getString("message"));
		// Results 1 and 2 come from the button and from Back, each on a fresh screen.
		for (int i = 1; i <= 2; i++) {
			JSONObject cancelled = new JSONObject(Receiver.results.get(i));
			assertEquals("failed", cancelled.getString("result"));
			assertEquals("user cancelled.", cancelled.getString("error_message"));
		}
	}
}
