/*
 * Static string checks: blank and empty tests, plus phone and password format tests against
 * precompiled patterns; null fails both format tests.
 */
package com.bratanor.liveshare.util;

import java.util.regex.Pattern;

/**
 * 字符串判断工具
 */
public class StringUtil {

	/** 11 位手机号，以 1 开头 */
	private static final Pattern PHONE = Pattern.compile("^1[0-9]{10}$");
	/** 密码只能由字母、数字和英文符号组成（不含空格） */
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]+$");

	/** null、空串或只有空白为空 */
	public static boolean isBlank(String str) {
		// trim strips characters up to and including space, so " \t" counts as blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** null 为空，其余按 toString() 判断，例如数字从不为空 */
	public static boolean isBlank(Object obj) {
		return obj == null || isBlank(obj.toString());
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	public static boolean isPhone(String phone) {
		// matches needs the whole string to fit, so "12345678901" passes, while ten digits or a
		// trailing space fail.
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean isPassword(String password) {
		// The range 0x21–0x7E is printable ASCII without the space, so any space or non-ASCII
		// character fails, and the "+" makes an empty string fail.
		return password != null && PASSWORD.matcher(password).matches();
	}

	/** null 或 toString() 为空串为空，空白不算空 */
	public static boolean isNotEmpty(Object obj) {
		return obj != null && obj.toString().length() > 0;
	}
}
