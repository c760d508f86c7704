/*
 * Turns exceptions from network and parsing code into user-facing messages read from two
 * string-array resources. The constructor loads server_error_code and common_error_code once.
 * getErrorString then picks an entry by exception type. An ErrorCodeException is answered from its
 * ErrorModel or, without one, by codeToString from its message. Anything unrecognised becomes
 * server_error_code[2] followed by the raw text.
 */
package com.bratanor.liveshare.error;

import android.content.Context;

import com.bratanor.liveshare.activity.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorCode {
	/**
	 * Needs at least three entries: 0 and 1 for the two known server codes, and 2 as the prefix
	 * for any other text.
	 */
	private String[] server_error_code;
	/**
	 * Indexed 0 through 6 by exception type, so it needs at least seven entries.
	 */
	private String[] common_error_code;

	public ErrorCode(Context con) {
		server_error_code = con.getResources().getStringArray(R.array.server_error_code);
		common_error_code = con.getResources().getStringArray(R.array.common_error_code);
	}

	/**
	 * Check order matters: ConnectTimeoutException and FileNotFoundException are IOException
	 * subclasses, so they are checked before the IOException branch.
	 */
	public String getErrorString(Exception excetpion) {
		// ClientProtocolException also extends IOException, so it too must stay ahead of the
		// IOException branch.
		if (excetpion instanceof ErrorCodeException) {
			if (((ErrorCodeException) excetpion).model != null)
				return ((ErrorCodeException) excetpion).model.errorMsg;
			else
				return codeToString(excetpion.getMessage());
		} else if (excetpion instanceof ClientProtocolException)
			return common_error_code[0];
		else if (excetpion instanceof ConnectTimeoutException)
			return common_error_code[3];
		else if (excetpion instanceof FileNotFoundException)
			return common_error_code[4]; 
		else if (excetpion instanceof IOException)
			return common_error_code[1];
		else if (excetpion instanceof JSONException)
			return common_error_code[2];
		else if (excetpion instanceof XmlPullParserException)
			return common_error_code[5];
		else if (excetpion instanceof ClassNotFoundException)
			return common_error_code[6];
		else
			return server_error_code[2] + excetpion.getMessage();
	}

	/**
	 * Examples: "20404" gives server_error_code[1], "20500" gives server_error_code[2] + "20500",
	 * and a non-numeric or null code fails parseInt and gives the prefix followed by that text.
	 */
	private final String codeToString(String code) {
		int code_int = 0;
		try {
			code_int = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return server_error_code[2] + code;
		}

		String result = null;
		switch (code_int) {
		case 20401:
			result = server_error_code[0];
			break;
		case 20404:
			result = server_error_code[1];
			break;
		default:
			result = server_error_code[2] + code;
			break;
		}
		return result;
	}
}
