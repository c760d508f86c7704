/*
 * Edit field that intercepts the paste menu action. The first clipboard item is coerced to text
 * and run through SmileUtils.getSmiledText, and the result replaces the selection; any other
 * action, or an empty clipboard, falls through to EditText.
 */
package com.bratanor.liveshare.face;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bratanor.liveshare.customeView.SmileUtils;

/**
 * Comment field. Pasted text is inserted with its expression codes shown as pictures, as if they
 * had been picked from the expression panel.
 */
public class PasteEditText extends EditText {

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
					Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence text = clip.getItemAt(0).coerceToText(getContext());
				Editable editable = getText();
				// The selection ends may come in either order or be -1, so min, max and the 0
				// floor give a valid range; start 5 and end 2 replace 2..5.
				int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
				int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
				editable.replace(start, end, SmileUtils.getSmiledText(getContext(), text.toString()));
				// True marks the paste as handled, so the default paste does not insert the text
				// again.
				return true;
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
