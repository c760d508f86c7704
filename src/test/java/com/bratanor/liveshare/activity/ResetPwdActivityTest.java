/*
 * Tests the password change screen reached from MyDataActivity's password row. open creates a user
 * with a known old password, logs in and follows the row tap; change fills the old password, the
 * new one and its confirmation with the same value, then taps save. A successful change is checked
 * through which owlId the server maps each token to and through the token AppDefaultUtil stores.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.util.AppDefaultUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ResetPwdActivityTest extends AppTestBase {

	private ResetPwdActivity open(String phone) {
		server.createUser(phone, "oldpw1", null);
		login(phone, "oldpw1");
		click(launch(MyDataActivity.class), R.id.my_data_pwd_rl);
		return follow(ResetPwdActivity.class);
	}

	private void change(ResetPwdActivity reset, String old, String fresh) {
		type(reset, R.id.et_edit_pwd_old, old);
		type(reset, R.id.et_edit_pwd_new, fresh);
		type(reset, R.id.et_edit_pwd_again, fresh);
		click(reset, R.id.head_right_txt);
	}

	/** My data → password: the old one is checked, the new one logs in from then on. */
	@Test
	public void changesThePassword() {
		final ResetPwdActivity reset = open("13955550001");
		final String oldToken = app().token;
		String owlId = app().owlId;
		change(reset, "oldpw1", "newpw2");
		waitFor("the change", new Callable<Boolean>() {
			public Boolean call() {
				return reset.isFinishing();
			}
		});
		assertEquals(reset.getString(R.string.my_data_pwd_edit_success), shownMessage());
		// The change reissues the login: the old token no longer maps to any owlId, and the new
		// token maps to the same user and is the one stored.
		assertNull(server.owlIdOf(oldToken));
		assertEquals(owlId, server.owlIdOf(app().token));
		assertEquals(app().token, AppDefaultUtil.getInstance(app(), app()).getToken());
		// Logging out and in again with the new password shows the server accepts it from now on.
		AppDefaultUtil.getInstance(app(), app()).logout(null);
		login("13955550001", "newpw2");
	}

	@Test
	public void aWrongOldPasswordIsRefused() {
		ResetPwdActivity reset = open("13955550002");
		String owlId = app().owlId;
		change(reset, "nottheone", "newpw2");
		assertEquals("The old password is wrong", dialogMessage(waitForDialog()));
		// The refused change leaves the current token still mapped to the user.
		assertEquals(owlId, server.owlIdOf(app().token));
	}
}
