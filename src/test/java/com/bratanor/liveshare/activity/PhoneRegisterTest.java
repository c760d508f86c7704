/*
 * Exercises phone registration, opened from the login screen's right header text, against the test
 * server. askCode types a phone, taps the code button and waits until the server holds a code for
 * that phone; later steps read it back with lastCode to fill the form. The tests cover a full
 * registration that ends logged in on SummaryActivity, the protocol and login links, and the
 * form's refusals.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratanor.liveshare.AppTestBase;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PhoneRegisterTest extends AppTestBase {

	/**
	 * The register screen is not launched directly: it is taken from the intent the login screen's
	 * header tap started.
	 */
	private PhoneRegister openFromLogin() {
		click(launch(LoginActivity.class), R.id.head_right_txt);
		return follow(PhoneRegister.class);
	}

	private void askCode(PhoneRegister register, final String phone) {
		type(register, R.id.et_register_phonename, phone);
		click(register, R.id.register_code_get);
		// lastCode stays null until the request reaches the server, so without this wait the next
		// step could read no code.
		waitFor("the SMS code", new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode(phone, 0) != null;
			}
		});
	}

	/** Register by SMS code from the login screen: the user is logged in and goes on to Summary. */
	@Test
	public void registerBySmsCodeLogsInAndOpensSummary() {
		PhoneRegister register = openFromLogin();
		askCode(register, "13911112222");
		// Once a code has been asked for, the code button stays disabled while its countdown runs.
		assertFalse(register.findViewById(R.id.register_code_get).isEnabled());
		type(register, R.id.et_register_code, server.lastCode("13911112222", 0));
		type(register, R.id.et_register_pwd, "abc123");
		typeInFocus(register, R.id.et_register_pwd_again, "abc123");
		click(register, R.id.bt_phone_register);
		waitFor("the registration", new Callable<Boolean>() {
			public Boolean call() {
				// loginState turning 1 is the sign that the registration ended in a login.
				return app().loginState == 1;
			}
		});
		follow(SummaryActivity.class);
		assertTrue(register.isFinishing());
		// Server-side checks: the new account carries the phone and the given status string, and
		// the app's token maps back to the app's owlId.
		Map<String, String> account = server.account(app().owlId);
		assertEquals("13911112222", account.get("telNum"));
		assertEquals("0,0,0,1", account.get("accountStatus"));
		assertEquals(app().owlId, server.owlIdOf(app().token));
		assertEquals("13911112222", app().loginName);
	}

	/** The agreement opens (the code countdown goes on meanwhile) and "log in" goes back to login. */
	@Test
	public void agreementAndLoginLinksWork() {
		click(launch(LoginActivity.class), R.id.head_right_txt);
		// Built from the started intent so the test owns the register screen's controller and can
		// take it through the agreement screen's round trip.
		ActivityController<PhoneRegister> controller = Robolectric.buildActivity(PhoneRegister.class, nextStarted()).setup();
		PhoneRegister register = controller.get();
		askCode(register, "13955556666");
		click(register, R.id.tv_phone_user_protocol2);
		follow(UserProtocolActivity.class);
		// Pausing, stopping and bringing the screen back while the agreement was shown must leave
		// the code button still disabled.
		controller.pause().stop().restart().start().resume();
		assertFalse(register.findViewById(R.id.register_code_get).isEnabled());
		click(register, R.id.head_right_txt);
		follow(LoginActivity.class);
		assertTrue(register.isFinishing());
	}

	/** An empty phone, a short password and a wrong code are refused; no user is made. */
	@Test
	public void emptyPhoneShortPasswordAndWrongCodeAreRefused() {
		PhoneRegister register = openFromLogin();
		// With no phone typed, the tap shows the phone prompt, and the server records no code for
		// the empty phone.
		click(register, R.id.register_code_get);
		assertEquals(register.getString(R.string.register_phone_alert), text(register, R.id.register_phone_prompts));
		assertNull(server.lastCode("", 0));
		askCode(register, "13933334444");
		String code = server.lastCode("13933334444", 0);
		type(register, R.id.et_register_code, code);
		// A three-character password is refused by the form itself: the prompt is checked at once,
		// with no wait for the server.
		type(register, R.id.et_register_pwd, "abc");
		type(register, R.id.et_register_pwd_again, "abc");
		click(register, R.id.bt_phone_register);
		assertEquals(register.getString(R.string.my_password_verify), text(register, R.id.register_phone_prompts));
		// Picks a code sure to differ from the real one: "000000", or "111111" when the server
		// happened to issue "000000".
		type(register, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
		type(register, R.id.et_register_pwd, "abc123");
		typeInFocus(register, R.id.et_register_pwd_again, "abc123");
		click(register, R.id.bt_phone_register);
		assertEquals("The verification code is wrong or has expired", dialogMessage(waitForDialog()));
		// loginState stays 0, so the wrong code led to no login.
		assertEquals(0, app().loginState);
	}
}
