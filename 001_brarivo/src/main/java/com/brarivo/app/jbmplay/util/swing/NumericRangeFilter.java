/*
 * Keeps a Swing text document to ASCII digits whose value is in [min, max], or can still reach
 * that range as more digits are typed. Insertions and removals both go through replace, which
 * applies the edit to a copy of the text and passes it on only when accepts allows the result.
 */
package com.brarivo.app.jbmplay.util.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * 数値範囲入力フィルタ.
 * <p>
 * 半角数字のみを受け付け、編集後の値が[min, max]の範囲内か、桁を追加すれば範囲内に入り得る編集だけを通す。
 * 空のテキストは許可する（空欄は入力欄側でフォーカス喪失時に既定値へ戻す）。
 *
 */
public class NumericRangeFilter extends DocumentFilter {

	private final int mMin;
	private final int mMax;

	/**
	 * @param min 最小値
	 * @param max 最大値
	 */
	public NumericRangeFilter(int min, int max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
			throws BadLocationException {
		// An insertion is handled as a replace of zero characters at the offset.
		replace(fb, offset, 0, string, attr);
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		replace(fb, offset, length, "", null);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException {
		var doc = fb.getDocument();
		var sb = new StringBuilder(doc.getText(0, doc.getLength()));
		sb.replace(offset, offset + length, (text == null) ? "" : text);
		// 編集後のテキストが範囲に到達し得ない・数字以外なら編集そのものを捨てる
		if (accepts(sb.toString())) {
			// The original edit, not the rebuilt text, goes to the document, so offsets and
			// attributes are kept.
			fb.replace(offset, length, text, attrs);
		}
	}

	private boolean accepts(String text) {
		if (text.isEmpty()) {
			return true;
		}
		// 全角数字はLong.parseLongが読めてしまうため、半角数字に限定する
		if (!text.chars().allMatch(c -> c >= '0' && c <= '9')) {
			return false;
		}
		try {
			long lo = Long.parseLong(text);
			long hi = lo;
			// 入力途中の値も、桁を追加して[min, max]に届くなら許可する
			while (lo <= mMax) {
				if (hi >= mMin) {
					return true;
				}
				lo = lo * 10;
				hi = hi * 10 + 9;
			}
			return false;
		} catch (NumberFormatException e) {
			// 桁あふれ
			return false;
		}
	}
}
