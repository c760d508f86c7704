/*
 * Tests phone binding for a user who signed in with QQ: from the settings screen, the bind screen
 * requests an SMS code, which the test reads from the server replacement and submits. The bind
 * screen's result is then handed back to settings by hand, and the bound marker, the app's flag
 * and the server's account record are all checked.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bratanor.liveshare.AppTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;

public class BindPhoneActivityTest extends AppTestBase {

	/** A QQ user binds a phone from the settings; the phone shows as bound afterwards. */
	@Test
	public void bindsAPhoneBySmsCode() {
		final LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.tencent_qq);
		waitFor("the QQ login", new Callable<Boolean>() {
			public Boolean call() {
				// The login screen finishes only once the QQ login has completed, so owlId is read
				// after that.
				return login.isFinishing();
			}
		});
		String owlId = app().owlId;
		MySettingsActivity settings = launch(MySettingsActivity.class);
		assertEquals(View.GONE, settings.findViewById(R.id.my_settings_bind_phone_select).getVisibility());
		click(settings, R.id.my_settings_bind_phone);
		// The started intent is kept because the result must later be delivered against that same
		// request.
		Intent binding = nextStarted();
		final BindPhoneActivity bind = launch(binding, BindPhoneActivity.class);

		type(bind, R.id.et_bind_phonename, "13966660001");
		click(bind, R.id.bind_code_get);
		waitFor("the SMS code", new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode("13966660001", 2) != null;
			}
		});
		// typeInFocus is used because the bind screen hides the keyboard of the focused field on
		// submit.
		typeInFocus(bind, R.id.et_bind_code, server.lastCode("13966660001", 2));
		click(bind, R.id.head_right_txt);
		waitFor("the bind", new Callable<Boolean>() {
			public Boolean call() {
				return bind.isFinishing();
			}
		});
		// Robolectric does not return results between activities, so settings receives bind's
		// result code and intent as Android would deliver them.
		shadowOf(settings).receiveResult(binding, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.my_settings_bind_phone_select).getVisibility());
		assertTrue(app().phoneBind);
		assertEquals("0,0,1,1", server.account(owlId).get("accountStatus"));
		assertEquals("13966660001", server.account(owlId).get("telNum"));
	}
}
