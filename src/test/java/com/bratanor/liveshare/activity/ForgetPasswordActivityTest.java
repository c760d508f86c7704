package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.util.AppDefaultUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ForgetPasswordActivityTest extends AppTestBase {

	/** Forgot password on the login screen: an SMS code sets a new one and logs the user in. */
	@Test
	public void resetBySmsCodeLogsTheUserIn() {
		String owlId = server.createUser("13944440001", "oldpw1", null);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		click(login.get(), R.id.tv_forget_password);
		final ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
		// Pause the login screen as Android does when another screen covers it. The resume below
		// then shows what it does on return.
		login.pause();
		type(forget, R.id.et_forget_phonename, "13944440001");
		click(forget, R.id.forget_code_get);
		// The code is sent in the background, so wait until the server has recorded one rather
		// than typing a null code.
		waitFor("the SMS code", new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode("13944440001", 1) != null;
			}
		});
		type(forget, R.id.et_forget_code, server.lastCode("13944440001", 1));
		type(forget, R.id.et_forget_pwd, "newpw2");
		typeInFocus(forget, R.id.et_forget_pwd_again, "newpw2");
		click(forget, R.id.bt_forget_password);
		waitFor("the reset", new Callable<Boolean>() {
			public Boolean call() {
				return forget.isFinishing();
			}
		});
		// A login state of 1, with the token resolving to the same owlId, shows the reset logged
		// in the existing user and did not create a new one.
		assertEquals(1, app().loginState);
		assertEquals(owlId, server.owlIdOf(app().token));
		// back on the login screen, which has nothing left to do
		login.resume();
		assertTrue(login.get().isFinishing());
		// the new password is the one that logs in now
		AppDefaultUtil.getInstance(app(), app()).logout(null);
		login("13944440001", "newpw2");
		assertEquals(owlId, app().owlId);
	}
}
