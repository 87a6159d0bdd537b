/*
 * These tests cover the SDK's NFC helpers. They check availability and enabled checks against the
 * shadow adapter, and opening the NFC settings screen. They check foreground dispatch, which turns
 * on and off with activity resume and pause and skips activities whose class name matches an
 * ignore prefix. A manually handled NFC intent is forwarded once to IntentHandlerActivity. Codes
 * are parsed from NFC intents, including smart-poster records, and URI payload prefix bytes are
 * expanded.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.pelvirel.android.nfc.NfcData;

import io.seltavex.android.sdk.SdkTestSupport;
import io.seltavex.android.sdk.app.IntentHandlerActivity;
import io.seltavex.android.sdk.unity.SdkPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SeltavexNfcTest extends SdkTestSupport {

	/**
	 * Matches android.app.Activity, the class of the plain activities built in these tests.
	 */
	private static final String IGNORED_PREFIX = "android.app.";

	/**
	 * Turns on NFC hardware support, then enables the default adapter, which tests may turn off
	 * again.
	 */
	private static NfcAdapter nfcOn() {
		nfcHardware();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	@Test
	public void withoutNfcHardwareNothingIsAvailable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Without hardware, both checks are false.
		assertFalse(SeltavexNfc.isNfcAvailable(activity) || SeltavexNfc.isNfcEnabled(activity));
	}

	@Test
	public void availabilityAndSettingsFollowTheAdapter() {
		shadowOf(nfcOn()).setEnabled(false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(SeltavexNfc.isNfcAvailable(activity));
		assertFalse(SeltavexNfc.isNfcEnabled(activity));
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		assertTrue(SeltavexNfc.isNfcEnabled(activity));

		SeltavexNfc.openNfcSettings(activity);
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void foregroundDispatchFollowsTheSdksActivityCallbacksAndTheIgnorePrefixes() {
		NfcAdapter adapter = nfcOn();
		// The player activity is built first; after that, a plain Activity's resume enables
		// dispatch to a pending intent for IntentHandlerActivity, and its pause disables it.
		Robolectric.buildActivity(SdkPlayerActivity.class).setup();
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		assertSame(first.get(), shadowOf(adapter).getEnabledActivity());
		assertEquals(IntentHandlerActivity.class.getName(), shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().getComponent().getClassName());
		first.pause();
		assertSame(first.get(), shadowOf(adapter).getDisabledActivity());

		try {
			// With the prefix added and no activity given, a newly resumed plain Activity is
			// skipped, so the adapter still names the first one.
			SeltavexNfc.addForegroundIgnorePrefix(IGNORED_PREFIX, null);
			Activity second = Robolectric.buildActivity(Activity.class).setup().get();
			assertSame(first.get(), shadowOf(adapter).getEnabledActivity());

			// Removing the prefix with an activity given enables dispatch for that activity at
			// once.
			SeltavexNfc.removeForegroundIgnorePrefix(IGNORED_PREFIX, second);
			assertSame(second, shadowOf(adapter).getEnabledActivity());
		} finally {
			// The prefix is removed even if an assertion fails, so it cannot carry over into other
			// tests.
			SeltavexNfc.removeForegroundIgnorePrefix(IGNORED_PREFIX, null);
		}
	}

	@Test
	public void aManualIntentReachesIntentHandlerActivityOnce() {
		nfcOn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent tag = nfcIntent("https://tags.example/ABCDE-12345", new byte[] { 7 });

		assertTrue(SeltavexNfc.handleForegroundIntentManually(tag, activity));
		Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IntentHandlerActivity.class.getName(), delivered.getComponent().getClassName());
		assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, delivered.getAction());
		// The forwarded intent counts as a foreground dispatch and is not marked used yet.
		assertTrue(SeltavexNfc.isForegroundDispatchIntent(delivered));
		assertFalse(SeltavexNfc.isIntentUsed(delivered, false));

		// The same tag intent handled a second time returns false and starts nothing.
		assertFalse(SeltavexNfc.handleForegroundIntentManually(tag, activity));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aCodeFromAnNfcIntentNeedsBothATagAndAUri() {
		Intent noUri = nfcIntent(null, new byte[] { 1 });
		Intent noTag = nfcIntent("https://tags.example/ABCDE-12345", new byte[] { 1 });
		// Both a tag extra and a URI are needed; either one missing yields null.
		noTag.removeExtra(NfcAdapter.EXTRA_TAG);

		assertNull(SeltavexCode.parseNfcIntent(noUri));
		assertNull(SeltavexCode.parseNfcIntent(noTag));
		SeltavexCode code = SeltavexCode.parseNfcIntent(nfcIntent("https://tags.example/ABCDE-12345", new byte[] { 0x0a, (byte) 0xff }));
		// {0x0a, 0xff} becomes "0aff", two lowercase hex digits per byte.
		assertEquals("0aff", code.getNfcTagId());
		assertEquals("ABCDE12345", code.getContentCode());

		Intent poster = nfcIntent(null, new byte[] { 1 });
		NdefMessage uri = new NdefMessage(NdefRecord.createUri("https://tags.example/ABCDE-12345"));
		// A smart-poster record wraps the URI record, and both parsers find the URI inside it.
		poster.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0], uri.toByteArray())) });
		assertEquals("https://tags.example/ABCDE-12345", SeltavexCode.parseNfcIntent(poster).getContent());
		assertEquals("https://tags.example/ABCDE-12345", NfcData.parseIntent(poster).uri.toString());
	}

	@Test
	public void payloadPrefixesAndThePassedNfcAction() {
		assertEquals("https://www.tags.example/x", NfcData.parsePayloadUri(new byte[] { 0x02, 't', 'a', 'g', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'x' }));
		assertEquals("tel:123", NfcData.parsePayloadUri(new byte[] { 0x05, '1', '2', '3' }));
		assertEquals("abc", NfcData.parsePayloadUri(new byte[] { 0x24, 'a', 'b', 'c' }));

		Intent passed = new Intent(Intent.ACTION_VIEW);
		// Without the extra, no passed action is found.
		assertNull(NfcData.nfcIntentAction(passed));
		passed.putExtra(NfcData.INTENT_EXTRA_KEY_PASSNFCACTION, NfcAdapter.ACTION_TAG_DISCOVERED);
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, NfcData.nfcIntentAction(passed));
		assertTrue(NfcData.isIntentPassNfc(passed));
	}
}
