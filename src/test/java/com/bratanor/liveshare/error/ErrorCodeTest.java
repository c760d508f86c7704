/*
 * Checks that ErrorCode turns exceptions into user-facing text, under Robolectric with a plain
 * Application. Each common exception type maps to a fixed index of common_error_code, the known
 * server codes map to entries of server_error_code, and other failures get a generic text. An
 * ErrorCodeException that carries an ErrorModel gives the model's own message.
 */
package com.bratanor.liveshare.error;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.bratanor.liveshare.activity.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorCodeTest {
	/**
	 * JUnit creates a new instance for each test, so each test gets its own ErrorCode.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();
	private final ErrorCode errorCode = new ErrorCode(context);

	@Test
	public void eachKindOfFailureGetsTheTextOfItsEntry() {
		// The order of the checks follows the array's indices 0 to 6, one exception type per
		// entry.
		String[] common = res.getStringArray(R.array.common_error_code);
		assertEquals(common[0], errorCode.getErrorString(new ClientProtocolException()));
		assertEquals(common[1], errorCode.getErrorString(new IOException()));
		assertEquals(common[2], errorCode.getErrorString(new JSONException("bad")));
		assertEquals(common[3], errorCode.getErrorString(new ConnectTimeoutException()));
		assertEquals(common[4], errorCode.getErrorString(new FileNotFoundException()));
		assertEquals(common[5], errorCode.getErrorString(new XmlPullParserException("bad")));
		assertEquals(common[6], errorCode.getErrorString(new ClassNotFoundException()));
	}

	@Test
	public void serverCodesGetTheirTextAndOthersTheGenericOne() {
		String[] server = res.getStringArray(R.array.server_error_code);
		assertEquals(server[0], errorCode.getErrorString(new ErrorCodeException("20401")));
		assertEquals(server[1], errorCode.getErrorString(new ErrorCodeException("20404")));
		// A numeric code with no entry of its own gets a formatted literal rather than an array
		// entry.
		assertEquals("Server error: 30000", errorCode.getErrorString(new ErrorCodeException("30000")));
		// A code that is not a number, and any other exception, get the generic entry server[2]
		// followed by the message, so "abc" yields server[2] + "abc".
		assertEquals(server[2] + "abc", errorCode.getErrorString(new ErrorCodeException("abc")));
		assertEquals(server[2] + "boom", errorCode.getErrorString(new IllegalStateException("boom")));
	}

	@Test
	public void aServerErrorModelGivesItsOwnMessage() {
		ErrorModel model = new ErrorModel();
		// Code 10002 has no entry in either array; the model's message is used instead.
		model.setError("10002");
		model.setErrorMsg("Wrong password");
		assertEquals("Wrong password", errorCode.getErrorString(new ErrorCodeException(model)));
	}
}
