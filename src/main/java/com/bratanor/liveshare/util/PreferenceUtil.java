/*
 * Wraps one named private SharedPreferences file with typed getters and setters. Each getInstance
 * call builds a new wrapper on the application context, so no Activity is held. Each wrapper makes
 * one editor and reuses it for every save. Every save calls apply, so commit only adds a
 * synchronous disk write of values that are already applied.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的封装。save 方法立即生效（异步写盘），commit() 同步写盘；
 * 同名的实例读写同一份数据
 */
public class PreferenceUtil {

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private PreferenceUtil(Context context, String name) {
		preferences = context.getApplicationContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static PreferenceUtil getInstance(Context context, String name) {
		return new PreferenceUtil(context, name);
	}

	public void saveString(String key, String value) {
		editor.putString(key, value);
		// apply updates the in-memory values at once, so a getString right after returns the new
		// value even before the disk write finishes.
		editor.apply();
	}

	public void saveBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void saveInt(String key, int value) {
		editor.putInt(key, value);
		editor.apply();
	}

	public void saveLong(String key, long value) {
		editor.putLong(key, value);
		editor.apply();
	}

	public boolean commit() {
		return editor.commit();
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}
}
