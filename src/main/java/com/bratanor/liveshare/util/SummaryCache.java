package com.bratanor.liveshare.util;

import android.content.Context;

import com.bratanor.liveshare.VideoApplication;

/**
 * Keeps the signed-in user's profile text (userProfile) in the session and its saved copy, as the
 * other profile screens do through AppDefaultUtil.
 */
public class SummaryCache {
	private static SummaryCache instance;

	private AppDefaultUtil appDefault;

	private SummaryCache(VideoApplication application, Context context) {
		appDefault = AppDefaultUtil.getInstance(application, context);
	}

	public static SummaryCache getInstance(VideoApplication application, Context context) {
		// Only the first call's arguments are used; later calls get the same instance and ignore
		// theirs.
		if (instance == null) {
			instance = new SummaryCache(application, context);
		}
		return instance;
	}

	public void saveSummary(String summary) {
		appDefault.saveUserSummary(summary);
	}
}
