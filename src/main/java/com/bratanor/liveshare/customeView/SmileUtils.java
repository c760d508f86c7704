package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.bratanor.liveshare.activity.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expression codes of the comment box. Each field ee_N is the text code sent in a comment for the
 * picture R.drawable.ee_N; getSmiledText shows each code in a text as its picture.
 */
public class SmileUtils {

	/**
	 * Codes are 1-based: [ee_1] is EXPRESSIONS[0]. A new code needs a field here and its picture
	 * at the matching place in EXPRESSIONS; CODE already matches any number.
	 */
	public static final String ee_1 = "[ee_1]";
	public static final String ee_2 = "[ee_2]";
	public static final String ee_3 = "[ee_3]";
	public static final String ee_4 = "[ee_4]";
	public static final String ee_5 = "[ee_5]";
	public static final String ee_6 = "[ee_6]";
	public static final String ee_7 = "[ee_7]";
	public static final String ee_8 = "[ee_8]";
	public static final String ee_9 = "[ee_9]";
	public static final String ee_10 = "[ee_10]";
	public static final String ee_11 = "[ee_11]";
	public static final String ee_12 = "[ee_12]";
	public static final String ee_13 = "[ee_13]";
	public static final String ee_14 = "[ee_14]";
	public static final String ee_15 = "[ee_15]";
	public static final String ee_16 = "[ee_16]";
	public static final String ee_17 = "[ee_17]";
	public static final String ee_18 = "[ee_18]";
	public static final String ee_19 = "[ee_19]";
	public static final String ee_20 = "[ee_20]";
	public static final String ee_21 = "[ee_21]";
	public static final String ee_22 = "[ee_22]";
	public static final String ee_23 = "[ee_23]";
	public static final String ee_24 = "[ee_24]";
	public static final String ee_25 = "[ee_25]";
	public static final String ee_26 = "[ee_26]";
	public static final String ee_27 = "[ee_27]";
	public static final String ee_28 = "[ee_28]";
	public static final String ee_29 = "[ee_29]";
	public static final String ee_30 = "[ee_30]";
	public static final String ee_31 = "[ee_31]";
	public static final String ee_32 = "[ee_32]";
	public static final String ee_33 = "[ee_33]";
	public static final String ee_34 = "[ee_34]";
	public static final String ee_35 = "[ee_35]";

	/**
	 * The pictures, in the order of the fields ee_1 ... ee_35.
	 */
	private static final int[] EXPRESSIONS = {
			R.drawable.ee_1,
			R.drawable.ee_2,
			R.drawable.ee_3,
			R.drawable.ee_4,
			R.drawable.ee_5,
			R.drawable.ee_6,
			R.drawable.ee_7,
			R.drawable.ee_8,
			R.drawable.ee_9,
			R.drawable.ee_10,
			R.drawable.ee_11,
			R.drawable.ee_12,
			R.drawable.ee_13,
			R.drawable.ee_14,
			R.drawable.ee_15,
			R.drawable.ee_16,
			R.drawable.ee_17,
			R.drawable.ee_18,
			R.drawable.ee_19,
			R.drawable.ee_20,
			R.drawable.ee_21,
			R.drawable.ee_22,
			R.drawable.ee_23,
			R.drawable.ee_24,
			R.drawable.ee_25,
			R.drawable.ee_26,
			R.drawable.ee_27,
			R.drawable.ee_28,
			R.drawable.ee_29,
			R.drawable.ee_30,
			R.drawable.ee_31,
			R.drawable.ee_32,
			R.drawable.ee_33,
			R.drawable.ee_34,
			R.drawable.ee_35
	};

	/**
	 * Edge of an expression picture inside text, in dp.
	 */
	private static final int EXPRESSION_SIZE = 20;

	/**
	 * Matches any code of the form [ee_N].
	 */
	private static final Pattern CODE = Pattern.compile("\\[ee_(\\d+)\\]");

	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	/**
	 * Puts a picture over each expression code in spannable; codes already covered by a picture
	 * and numbers without a picture stay as they are.
	 *
	 * @return true if a picture was added
	 */
	private static boolean addSmiles(Context context, Spannable spannable) {
		boolean hasChanges = false;
		// dp to pixels, truncated: 20 dp at density 1.5 is 30 px, at density 3.0 it is 60 px.
		int size = (int) (EXPRESSION_SIZE * context.getResources().getDisplayMetrics().density);
		Matcher matcher = CODE.matcher(spannable);
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1)) - 1;
			// [ee_0], and [ee_36] upward, match CODE but have no picture, so they stay as text.
			if (index < 0 || index >= EXPRESSIONS.length) {
				continue;
			}
			// Skipping covered codes lets the same spannable go through again without a second
			// picture stacked on a code.
			if (spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(EXPRESSIONS[index]);
			drawable.setBounds(0, 0, size, size);
			// With EXCLUSIVE_EXCLUSIVE, text typed right before or after a code is not taken into
			// its picture.
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
					matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			hasChanges = true;
		}
		return hasChanges;
	}

	/**
	 * The text with each expression code shown as its picture.
	 */
	public static CharSequence getSmiledText(Context context, String text) {
		Spannable spannable = spannableFactory.newSpannable(text);
		// The returned flag is not needed: text without codes comes back unchanged, as a
		// spannable.
		addSmiles(context, spannable);
		return spannable;
	}
}
