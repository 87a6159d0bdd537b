package com.pelvirel.android.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Helpers for NFC availability, foreground dispatch and intent parsing; an instance holds the data
 * parsed from one tag intent.
 */
public class NfcData {
	
	public static final String INTENT_SOURCE_KEY = "com.pelvirel.android.nfcscanner.IntentSource";
	public static final String INTENT_SOURCE_FOREGROUNDDISPATCH = "foreground_dispatch";
	public static final String INTENT_SOURCE_TAGDISPATCH = "tag_dispatch";

	/**
	 * Lets an ordinary intent carry an NFC action in an extra, so nfcIntentAction treats it as an
	 * NFC intent even though getAction differs.
	 */
	public static final String INTENT_EXTRA_KEY_PASSNFCACTION = "com.pelvirel.android.sdk.NfcData.INTENT_EXTRA_KEY_PASSNFCACTION";
	
	// get NFC adapter
	public static NfcAdapter getNfcAdapter(Activity activity) {
		return NfcAdapter.getDefaultAdapter(activity);
	}
	
	// return NFC is supported or not
	public static boolean isNfcSupported(Activity activity) {
		return (getNfcAdapter(activity) != null);
	}
	
	// return NFC is enabled or not
	public static boolean isNfcEnabled(Activity activity) {
		NfcAdapter adapter = getNfcAdapter(activity);
		return (adapter != null && adapter.isEnabled());
	}
	
	// open NFC settings
	public static boolean openNfcSettings(Activity activity) {
		boolean ret = false;
		if (isNfcSupported(activity)) {
			activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
			ret = true;
		}
		return ret;
	}
	
	public static boolean onResumeEnableForegroundDispatch(Activity activity) {
		boolean ret = false;
		// Foreground dispatch is enabled only while NFC is on; returns false when the adapter is
		// missing or disabled.
		if (isNfcEnabled(activity)) {
			// no intent filters or tech lists: catch all tags while in foreground
			getNfcAdapter(activity).enableForegroundDispatch(activity,
					getForegroundPendingIntent(activity), null, (String[][])null);
			ret = true;
		}
		return ret;
	}
	
	public static boolean onPauseDisableForegroundDispatch(Activity activity) {
		boolean ret = false;
		// Should be called from onPause to balance the enable call made in onResume.
		if (isNfcEnabled(activity)) {
			getNfcAdapter(activity).disableForegroundDispatch(activity);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Get PendingIntent for foreground NFC detecting
	 * the activity intent is get from activity param
	 * @param activity activity to receive the intent
	 * @return pending intent for foreground dispatch
	 */
	private static PendingIntent getForegroundPendingIntent(Activity activity) {
		Intent intent = new Intent(activity, activity.getClass());
		// prevent calling self onCreate
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// set intent info to distinguish foreground dispatch from tag dispatch
		intent.putExtra(INTENT_SOURCE_KEY, INTENT_SOURCE_FOREGROUNDDISPATCH);
		// Request code 0 and flags 0 mean each call returns the same PendingIntent for this
		// activity class.
		return PendingIntent.getActivity(activity, 0, intent, 0);
	}
	
	/**
	 * Get IntentFilters of what kind of ACTION to catch
	 * @return intent filters for NFC actions
	 */
	private static IntentFilter[] getIntentFilters() {
		IntentFilter[] filters = {
			new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
			new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
			new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
		};
		return filters;
	}
	
	/**
	 * Get NFC action of intent
	 * This method can identify action when the intent is passed in
	 * Nfc identifing is processed in some dispatch event cases
	 * @param intent
	 * @return if intent indicate nfc action, return nfc action. else return null
	 */
	public static String nfcIntentAction(Intent intent) {
		String action = null;
		if (intent != null) {
			// for intents which is send by nfc dispatching
			action = intent.getAction();
			// for intents which pass the nfc action in EXTRA
			String passAction = intent.getStringExtra(INTENT_EXTRA_KEY_PASSNFCACTION);
			// An action passed in the extra takes precedence over the intent's own action.
			if (passAction != null) {
				action = passAction;
			}
			// modify action to null if it is not nfc action
			if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) &&
				!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) &&
				!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				action = null;
			}
		}
		return action;
	}
	
	/**
	 * Check whether the intent includes NFC action to pass.
	 * @param intent intent to check
	 * @return true if the intent includes action to pass. otherwise false
	 */
	public static Boolean isIntentPassNfc(Intent intent) {
		return (intent != null && intent.hasExtra(INTENT_EXTRA_KEY_PASSNFCACTION));
	}
	
	/**
	 * Parse Intent into NfcData object
	 * @param intent
	 * @return parsed data, or null if the intent is not an NFC intent with a tag
	 */
	public static NfcData parseIntent(Intent intent) {
		NfcData ret = null;
		String intentAction = nfcIntentAction(intent);
		// A do/while(false) block used so that break can exit early with ret still null.
		do {
			if (intentAction == null) {
				break;
			}
		
			// determine the type of intent
			String sourceType = intent.getStringExtra(INTENT_SOURCE_KEY);
			
			// get Tag
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			// get NDEF Message
			NdefMessage[] ndefMessages = null;
			Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMessages != null) {
				ndefMessages = new NdefMessage[rawMessages.length];
				for (int i = 0; i < rawMessages.length; ++i) {
					ndefMessages[i] = (NdefMessage)rawMessages[i];
				}
			}
			
			// read URI
			Uri uri = null;
			if (ndefMessages != null) {
				// The loop does not stop at the first match, so when several records carry URIs,
				// the last one wins.
				for (NdefMessage message : ndefMessages) {
					NdefRecord[] records = message.getRecords();
					for (NdefRecord record : records) {
						short tnf = record.getTnf();
						byte[] type = record.getType();
						if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
							// For an absolute-URI record the URI is stored in the type field, not
							// in the payload.
							uri = Uri.parse(new String(type));
						} else if (tnf == NdefRecord.TNF_WELL_KNOWN) {
							// TNF_WELL_KNOWN is valid only if TYPE is RTD_URI/RTD_SMART_POSTER
							if (Arrays.equals(type, NdefRecord.RTD_URI)) {
								uri = Uri.parse(parsePayloadUri(record.getPayload()));
							} else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
								// a smart poster's payload is an NDEF message that holds the URI record
								uri = record.toUri();
							}
						}
					}
				}
			}
			
			// build NfcData from parsed elements above
			if (tag != null) {
				ret = new NfcData();
				ret.discoverType = intentAction;
				ret.dispatchType = sourceType;
				ret.tag = tag;
				ret.uri = uri;
				ret.id = byteArrayToHexString(tag.getId());
			}
			
		} while(false);
		
		return ret;
	}
	
	/**
	 * Parse payload of NDEF data to String
	 * @param payload URI record payload; first byte is the prefix identifier code
	 * @return full URI string
	 */
	public static String parsePayloadUri(byte[] payload) {
		String prefix = "";
		
		// An empty payload throws ArrayIndexOutOfBoundsException here. Codes not listed below, and
		// code 0x00, get no prefix.
		byte identifierCode = payload[0];
		switch (identifierCode) {
			case 0x00: prefix = ""; break;
			case 0x01: prefix = "http://www.";	break;
			case 0x02: prefix = "https://www."; break;
			case 0x03: prefix = "http://"; break;
			case 0x04: prefix = "https://"; break;
			case 0x05: prefix = "tel:"; break;
			case 0x06: prefix = "mailto:"; break;
			case 0x07: prefix = "ftp://anonymous:anonymous@"; break;
			case 0x08: prefix = "ftp://ftp."; break;
			case 0x09: prefix = "ftps://"; break;
			case 0x0A: prefix = "sftp://"; break;
			case 0x0B: prefix = "smb://"; break;
			case 0x0C: prefix = "nfs://"; break;
			case 0x0D: prefix = "ftp://"; break;
			case 0x0E: prefix = "dav://"; break;
			case 0x0F: prefix = "news:"; break;
			case 0x10: prefix = "telnet://"; break;
			case 0x11: prefix = "imap:"; break;
			case 0x12: prefix = "rtsp://"; break;
			case 0x13: prefix = "urn:"; break;
			case 0x14: prefix = "pop:"; break;
			case 0x15: prefix = "sip:"; break;
			case 0x16: prefix = "sips:"; break;
			case 0x17: prefix = "tftp:"; break;
			case 0x18: prefix = "btspp://"; break;
			case 0x19: prefix = "btl2cap://"; break;
			case 0x1A: prefix = "btgoep://"; break;
			case 0x1B: prefix = "tcpobex://"; break;
			case 0x1C: prefix = "irdaobex://"; break;
			case 0x1D: prefix = "file://"; break;
			case 0x1E: prefix = "urn:epc:id:"; break;
			case 0x1F: prefix = "urn:epc:tag:"; break;
			case 0x20: prefix = "urn:epc:pat:"; break;
			case 0x21: prefix = "urn:epc:raw:"; break;
			case 0x22: prefix = "urn:epc:"; break;
			case 0x23: prefix = "urn:nfc:"; break;
		}

		return prefix + new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
	}
	
	/**
	 * Transform byte array into String format hex value
	 * @param b bytes to transform
	 * @return lowercase hex string
	 */
	public static String byteArrayToHexString(byte[] b){
		 StringBuffer hexString = new StringBuffer();        
		 for (byte element : b){
			 // Masking turns a negative byte into its unsigned value: -1 becomes 255, shown as
			 // "ff".
			 int hex = element & 0xff;  				// 0xFF(11111111)でビット論理積（AND）
			 // Values below 0x10 are padded to two digits, so byte 0x0A becomes "0a".
			 if(hex < 0x10){ 							// 値が0x10未満の時は頭に0を追加
				 hexString.append("0");
			 }
			 hexString.append(Integer.toHexString(hex));// 値を16進数に変換
		 }
		 return hexString.toString();             
	}
	
	
	public Tag tag;
	public Uri uri;
	// discover type is one of ACTION_TECH_DISCOVERED, ACTION_TAG_DISCOVERED, ACTION_NDEF_DISCOVERED
	public String discoverType;
	// dispatch type is one of static type strings : INTENT_SOURCE_*
	public String dispatchType;
	
	public String id;
}
