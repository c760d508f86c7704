/*
 * Checks the first-start guide from the splash screen onward. The splash screen finishes after its
 * init request and opens a four-page pager. The OK button shows only on the last page, and tapping
 * it saves the guide as seen in preferences and opens the desktop. A later start skips the guide.
 * The page helper finds a pager child by the drawable its image was created from, not by child
 * index.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.util.PreferenceUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class HelpActivityTest extends AppTestBase {

	/** The pager's view of the page that shows this picture. */
	private View page(ViewPager pager, int picture) {
		// Only pages the pager has created are its children, so a picture whose page isn't among
		// them reaches the throw and fails the test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView img = (ImageView) pager.getChildAt(i).findViewById(R.id.help_item_img);
			if (shadowOf(img.getDrawable()).getCreatedFromResId() == picture) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page with picture " + picture);
	}

	@Test
	public void okOnTheLastPageSavesTheGuideAsSeenAndOpensDesktop() {
		final Welcome first = launch(Welcome.class);
		waitFor("sys/init", new Callable<Boolean>() {
			public Boolean call() {
				return first.isFinishing();
			}
		});
		HelpActivity help = follow(HelpActivity.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		int[] pictures = { R.drawable.help_first, R.drawable.help_second, R.drawable.help_third, R.drawable.help_four };
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			// Idling the main looper lets the pager lay out the page for item i before its OK
			// button is read.
			shadowOf(Looper.getMainLooper()).idle();
			// For i from 0 to 3 the expected visibility is GONE, GONE, GONE, then VISIBLE on item
			// 3, the fourth page.
			assertEquals("OK on page " + (i + 1), i == 3 ? View.VISIBLE : View.GONE,
					page(pager, pictures[i]).findViewById(R.id.help_ok).getVisibility());
		}
		guideOk(help).performClick();
		assertTrue(help.isFinishing());
		follow(Desktop.class);
		// The first name in this array is the preferences file holding isFirstStart. The default
		// of true means a flag that was never written fails the check.
		String[] keys = app().getResources().getStringArray(R.array.share_perference_key);
		assertFalse(PreferenceUtil.getInstance(app(), keys[0]).getBoolean("isFirstStart", true));

		// The next start skips the guide (after its short splash time).
		launch(Welcome.class);
		// The wait ends once the second splash screen has started any activity; the follow below
		// then requires it to be the desktop rather than the guide.
		waitOnClock("the next start", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		follow(Desktop.class);
	}
}
