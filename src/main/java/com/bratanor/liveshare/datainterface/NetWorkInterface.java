/*
 * Request callback pair: either a key-value response map or an error message.
 */
package com.bratanor.liveshare.datainterface;

import java.util.HashMap;

public interface NetWorkInterface {

	 void onResponse(HashMap<String, Object> response);

	 void onErrorResponse(String error);
	
}
