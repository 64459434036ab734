/*
 * Declares the callback that receives an HTTP JSON result with its status.
 */
package rw.mopay.utils;

import org.json.JSONObject;

public interface Callback{

	/**
	 * Called with a null response when the request failed or was cancelled.
	 */
	void HttpCallback(JSONObject response, int responseCode, String responseMessage);

}
