package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

/**
 * OK of the dialog that reports a saved summary: closes the dialog and the summary screen whose
 * task showed it.
 */
class DismissOnClickListener implements DialogInterface.OnClickListener {

	DismissOnClickListener(SummaryEditActivity.SaveSummaryTask task) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The dialog was built on the summary screen, so its context leads back to it.
		Context context = ((Dialog) dialog).getContext();
		// A dialog's context may be a theme wrapper around the activity, so wrappers are peeled
		// off until an Activity turns up.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		// If no activity is found, only the dialog closes.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
