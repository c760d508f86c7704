package com.bratanor.liveshare.customeView;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog. Screens build it through the nested Builder and use it as a plain
 * AlertDialog.Builder (message, buttons, show).
 */
public class HuzAlertDialog {

	/**
	 * Adds nothing to AlertDialog.Builder; create() still returns a plain AlertDialog.
	 */
	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
