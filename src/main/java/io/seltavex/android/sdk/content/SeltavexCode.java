/*
 * Represents a code read either from an NFC tag or from the QR scanner activity. Each parse method
 * builds an instance, passes it through isValid() and returns null when anything fails. Validity
 * means a non-null content and, for NFC, a tag id. An instance is moved between components as a
 * JSON string in an intent extra, using putCodeToIntent() and getCodeFromIntent().
 * parseNfcIntent() checks for that extra before reading NDEF records.
 */
package io.seltavex.android.sdk.content;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.app.QRCodeScannerActivity;

import java.util.Arrays;

import org.json.JSONObject;

public class SeltavexCode {
	public static final int SOURCE_NFC = 1;
	public static final int SOURCE_QRCODE = 2;
	
	private static final int NFC_DISPATCH_TYPE_SYSTEM = 1;
	private static final int NFC_DISPATCH_TYPE_FOREGROUND = 2;

	public static final String INTENT_EXTRA_KEY_POWERCODE = "io.seltavex.android.sdk.SeltavexCode.INTENT_EXTRA_KEY_POWERCODE";

	private static final String LOG_TAG = SeltavexCode.class.getSimpleName();

	private ActivationResult activationResult_;

	private int source_;
	private String content_;
	private int nfcDispatchType_;
	private String nfcTagId_;

	private SeltavexCode() {}

	public static SeltavexCode parseNfcIntent(Intent intent)
	{
		SeltavexCode code = null;

		try 
		{
			// An intent that already carries a serialized code wins over its NDEF data. Errors in
			// this step are ignored and the NDEF parse runs instead.
			code = getCodeFromIntent(intent);
			if (code != null && isValid(code, "getCodeFromIntent"))
			{
				return code;
			}
		} 
		catch (Exception e) {}

		try
		{
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

				Uri uri = null;
				Parcelable[] parcelableMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES); 

				if (parcelableMsgs != null)
				{
					for (int i = 0, len = parcelableMsgs.length; i < len; i++)
					{
						NdefMessage msg = (NdefMessage) parcelableMsgs[i];
						if (msg != null)
						{
							NdefRecord[] records = msg.getRecords();

							// Every record of every message is checked, so when several URI
							// records exist the last matching one is kept.
							for (NdefRecord r : records)
							{
								short tnf = r.getTnf();
								byte[] rType = r.getType();

								if (tnf == NdefRecord.TNF_ABSOLUTE_URI)
								{
									// For absolute-URI records the URI is stored in the type
									// field, not the payload.
									uri = Uri.parse(new String(rType));
								}
								else if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(rType, NdefRecord.RTD_URI))
								{
									uri = Uri.parse(NfcData.parsePayloadUri(r.getPayload()));
								}
								else if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(rType, NdefRecord.RTD_SMART_POSTER))
								{
									// a smart poster's payload is an NDEF message that holds the URI record
									uri = r.toUri();
								}
							}
						}
					}
				}

				// Both the tag and a URI are needed; an NDEF intent missing either yields null.
				if (tag != null && uri != null)
				{
					code = new SeltavexCode();
					code.source_ = SOURCE_NFC;
					code.content_ = uri.toString();
					code.nfcDispatchType_ = SeltavexNfc.isForegroundDispatchIntent(intent)?NFC_DISPATCH_TYPE_FOREGROUND:NFC_DISPATCH_TYPE_SYSTEM;
					// The tag id is stored as a hex string, and that string is what equalsCode()
					// compares.
					code.nfcTagId_ = NfcData.byteArrayToHexString(tag.getId());

					if (isValid(code, "parseNfcIntent"))
					{
						return code;
					}
				}
			}
		}
		catch(Exception ex)
		{
			MEKLog.e(LOG_TAG, "parseNfcIntent error", ex);
		}

		return null;
	}

	public static SeltavexCode parseQRCodeScanner(QRCodeScannerActivity scanner)
	{
		try
		{
			if (scanner == null || scanner.isCancelled())
			{
				return null;
			}
			
			// An exact class match is required, so a subclass of the scanner is rejected.
			if (!QRCodeScannerActivity.class.equals(scanner.getClass()))
			{
				return null;
			}

			SeltavexCode code = new SeltavexCode();
			code.source_ = SOURCE_QRCODE;
			code.content_ = scanner.getContent();

			if (isValid(code, "parseQRCodeScanner"))
			{
				return code;
			}
		}
		catch(Exception ex)
		{
			MEKLog.e(LOG_TAG, "parseQRCodeScanner error", ex);
		}

		return null;
	}

	private static boolean isValid(SeltavexCode code, String source)
	{
		// Every instance leaving this class passes here, so callers can rely on non-null content
		// and, for NFC, a non-null tag id.
		if (code.content_ == null)
		{
			MEKLog.e(LOG_TAG, "invalid code from " + source + " : no content!");
			return false;
		}

		if (code.source_ == SOURCE_NFC && code.nfcTagId_ == null)
		{
			MEKLog.e(LOG_TAG, "invalid code from " + source + " : no nfc tag id!");
			return false;
		}

		return true;
	}

	public boolean equalsCode(SeltavexCode code)
	{
		if (code == null) return false;

		// content_ is non-null by validation. The tag id is compared only for NFC, because QR
		// codes have none.
		boolean result = this.source_ == code.source_ && 
				this.content_.equals(code.content_);
		
		if (this.source_ == SOURCE_NFC)
		{
			result = result && nfcTagId_.equals(code.nfcTagId_);
		}
		
		return result;
	}

	public String getContentCode()
	{
		if (content_ == null)
		{
			return null;
		}

		String c = content_;

	    // Example: "scheme/path/ABCD-EFGH-JKLM" becomes "ABCD-EFGH-JKLM", then "ABCDEFGHJKLM"
	    // without dashes, then is cut to its first 10 characters, "ABCDEFGHJK".
	    int last = c.lastIndexOf('/');
	    if (last != -1)
	    {
	        c = c.substring(last + 1);
	    }

		c = c.replace("-", "");
		
		if (c.length() > 10)
		{
			c = c.substring(0, 10);
		}
		
		return c;
	}

	public void setActivationResult(boolean isCancelled, String result)
	{
		activationResult_ = new ActivationResult();
		activationResult_.isCancelled = isCancelled;
		activationResult_.result = result;
	}

	public int getSource()
	{
		return source_;
	}

	public String getContent()
	{
		return content_;
	}
	
	public String getNfcTagId()
	{
		return nfcTagId_;
	}
	
	public ActivationResult getActivationResult()
	{
		return activationResult_;
	}

	public static SeltavexCode parseJSONString(String jsonString)
	{
		try
		{
			JSONObject o = new JSONObject(jsonString);

			SeltavexCode code = new SeltavexCode();
			
			// getInt and getString throw when a key is missing, which makes the whole parse return
			// null.
			code.source_ = o.getInt("source");
			code.content_ = o.getString("content");			
			code.nfcDispatchType_ = o.getInt("nfcDispatchType");
			// QR codes carry no tag id, so the key may be absent
			code.nfcTagId_ = o.optString("nfcTagId", null);

			if (isValid(code, "parseJSONString"))
			{
				return code;
			}
		}
		catch(Exception ex)
		{
			MEKLog.e(LOG_TAG, "parseJSONString error", ex);
		}
		
		return null;
	}
	
	public String toJSONString()
	{
		try
		{
			JSONObject o = new JSONObject();

			o.put("source", source_);
			o.put("content", content_);			
			o.put("nfcDispatchType", nfcDispatchType_);
			// org.json drops a key whose value is null, so a QR code is written without nfcTagId.
			o.put("nfcTagId", nfcTagId_);

			return o.toString();
		}
		catch(Exception ex)
		{
			MEKLog.e(LOG_TAG, "toJSONString error", ex);
		}
		
		return null;
	}

	public void putCodeToIntent(Intent intent)
	{
		if (intent != null)
		{
			intent.putExtra(INTENT_EXTRA_KEY_POWERCODE, this.toJSONString());
		}		
	}
	
	public static SeltavexCode getCodeFromIntent(Intent intent)
	{
		if (intent != null && intent.hasExtra(INTENT_EXTRA_KEY_POWERCODE))
		{
			return parseJSONString(intent.getStringExtra(INTENT_EXTRA_KEY_POWERCODE));
		}
		
		return null;
	}

	/**
	 * As a non-static inner class, each result keeps a reference to the code that created it. A
	 * new one replaces the old on each setActivationResult() call.
	 */
	public class ActivationResult
	{
		public boolean isCancelled;
		public String result;
	}
}
