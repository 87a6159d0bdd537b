package com.pelvirel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pelvirel.android.qrcode.QRCodeCaptureActivity;
import com.pelvirel.android.utils.Parameters;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperLibraryTest {

	@Test
	public void qrCaptureScreenOpensWithItsPreview() {
		QRCodeCaptureActivity capture = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();

		View preview = ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.VISIBLE, preview.getVisibility());
	}

	@Test
	public void parametersGoToJsonWithoutNullsAndComeBackFromIt() throws Exception {
		JSONObject json = new Parameters().put("code", "ABCDE12345").put("count", 2).put("none", (Object) null).toJSONObject();
		assertFalse(json.has("none"));

		Parameters back = Parameters.fromJSONString(json.toString());
		assertEquals("ABCDE12345", back.getString("code"));
		assertEquals(2, back.getInt("count"));
		assertTrue(Parameters.fromJSONString("not json").toJSONObject().length() == 0);
	}
}
