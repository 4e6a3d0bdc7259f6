/*
 * Tests NumericRangeFilter on a Swing PlainDocument. The filter accepts an edit only when the
 * resulting text is digits within the range, or could still become such a number. A rejected
 * insert or replace leaves the whole text as it was.
 */
package com.brarivo.app.jbmplay.util.swing;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

class NumericRangeFilterTest {
	/**
	 * The initial text is inserted before the filter is installed, so it never passes through the
	 * filter.
	 */
	private static PlainDocument doc(String initial, int min, int max) throws Exception{
		var doc = new PlainDocument();
		doc.insertString(0, initial, null);
		doc.setDocumentFilter(new NumericRangeFilter(min, max));
		return doc;
	}

	private static String text(PlainDocument doc) throws Exception{
		return doc.getText(0, doc.getLength());
	}

	@Test
	void onlyDigitsWithinTheRangeGetIn() throws Exception{
		var doc = doc("10", 0, 1024);
		doc.insertString(2, "2", null);         // 102
		doc.insertString(3, "4", null);         // 1024 = max
		assertEquals("1024", text(doc));
		doc.insertString(4, "0", null);         // 10240 > max
		doc.insertString(0, "-", null);
		doc.insertString(4, "a", null);
		doc.insertString(4, "\uFF11", null);    // full-width 1
		// Twenty nines overflow a long, and that replace is rejected whole rather than cut short.
		doc.replace(0, 4, "99999999999999999999", null); // beyond long
		assertEquals("1024", text(doc));
		doc.replace(0, 4, "1025", null);
		assertEquals("1024", text(doc));
		doc.replace(0, 4, "512", null);
		assertEquals("512", text(doc));
	}

	@Test
	void textMayBeEmptiedButNotLeftOutOfRange() throws Exception{
		var doc = doc("", 5, 100);
		doc.insertString(0, "50", null);
		doc.remove(1, 1);                       // 5 = min
		assertEquals("5", text(doc));
		// A leading zero is accepted, since "05" still reads as 5.
		doc.insertString(0, "0", null);         // 05 = 5
		// "0" is below min 5 but is kept, because further digits such as "05" can still bring it
		// into range.
		doc.remove(1, 1);                       // 0: 05 to 09 may follow
		assertEquals("0", text(doc));
		doc.remove(0, 1);
		assertEquals("", text(doc));
	}
}
