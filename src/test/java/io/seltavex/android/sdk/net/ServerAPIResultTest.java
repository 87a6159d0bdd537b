/*
 * setResultString parses the first event of a server reply into one result and a result array, and
 * marks an error. An object result counts as a one-element array, and an array result's first
 * element is the single result. An event with success false, and text that is not JSON, both count
 * as errors.
 */
package io.seltavex.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerAPIResultTest {

	@Test
	public void resultsAreReadAsAnObjectOrAsAnArrayAndErrTypeMarksAnError() {
		ServerAPIResult object = new ServerAPIResult();
		object.setResultString("{\"events\":[{\"cmd\":\"activate_core\",\"results\":{\"sku\":\"core.gold\"}}]}");
		ServerAPIResult array = new ServerAPIResult();
		array.setResultString("{\"events\":[{\"results\":[{\"sku\":\"core.silver\"},{\"sku\":\"x\"}]}]}");
		ServerAPIResult error = new ServerAPIResult();
		error.setResultString("{\"events\":[{\"success\":false,\"results\":{\"err_type\":\"invalid_code\"}}]}");
		ServerAPIResult none = new ServerAPIResult();
		none.setResultString("not json");

		// The object reply exposes its results object as re_result and wraps it in a one-element
		// re_results.
		assertEquals("core.gold", object.re_result.optString("sku"));
		assertEquals(1, object.re_results.length());
		// For an array reply, re_result is its first element and re_results holds both elements.
		assertEquals("core.silver", array.re_result.optString("sku"));
		assertEquals(2, array.re_results.length());
		assertFalse(object.isError() || array.isError());
		assertTrue(error.isError() && none.isError());
	}
}
