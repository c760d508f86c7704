/*
 * Compares the R.java that aapt produced under target/aapt-r with the R class the tests are
 * compiled against. It reads the file line by line, remembering the current inner class from each
 * class header and checking each int field against the same field reached by reflection.
 * Mismatches and fields absent from R are gathered, so one failure lists them all.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that aapt packaged must carry the id that the given R holds for it. */
public class ResourceIdTest {
	private static final Pattern TYPE = Pattern.compile("public static final class (\\w+)");
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)=0x([0-9a-f]+);");

	@Test
	public void everyPackagedResourceHasItsGivenId() throws Exception {
		List<String> wrong = new ArrayList<String>();
		int checked = 0;
		String type = null;
		// type stays null until the first class header; a field line before it would be looked up
		// in R$null and reported as not in R.
		for (String line : Files.readAllLines(Paths.get("target/aapt-r/com/bratanor/liveshare/activity/R.java"))) {
			Matcher t = TYPE.matcher(line);
			if (t.find()) {
				type = t.group(1);
				continue;
			}
			Matcher f = FIELD.matcher(line);
			// styleable fields are skipped because their ints are attribute indexes rather than
			// resource ids.
			if (!f.find() || "styleable".equals(type))
				continue;
			checked++;
			// Parsed as a long and then cast, so a value such as 80000000 becomes -2147483648
			// instead of making Integer.parseInt throw.
			int packaged = (int) Long.parseLong(f.group(2), 16);
			try {
				int given = Class.forName(R.class.getName() + "$" + type).getField(f.group(1)).getInt(null);
				if (given != packaged)
					wrong.add(type + "/" + f.group(1));
			} catch (ReflectiveOperationException e) {
				wrong.add(type + "/" + f.group(1) + " (not in R)");
			}
		}
		// Guards against a file whose lines match nothing passing with an empty list.
		assertTrue(checked > 0);
		assertEquals("resources without their given id", new ArrayList<String>(), wrong);
	}
}
