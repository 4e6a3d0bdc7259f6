/*
 * Static Swing helpers that read and search ListModel contents by index, override every
 * look-and-feel font, and replace *key* texts in a component tree with localized strings. They
 * also change fonts, fix table column widths and set text without leaving a selection.
 */
package com.brarivo.app.jbmplay.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * Swing UIのユーティリティ.
 *
 */
public class UiUtil {

	/**
	 * Copies the elements in index order into a list sized to the model's current element count.
	 */
	public static <M extends ListModel<E>, E> List<E> getAllElements(M model) {

		int count = model.getSize();
		ArrayList<E> ret = new ArrayList<>(count);

		for (int i = 0; i < count; ++i) {
			ret.add(model.getElementAt(i));
		}
		return ret;
	}

	public static <M extends ListModel<E>, E> int findFirstFrom(M model, Predicate<E> test) {

		int count = model.getSize();
		for (int i = 0; i < count; ++i) {
			if (test.test(model.getElementAt(i))) {
				// 条件に合致
				return i;
			}
		}
		// 存在しない
		return -1;
	}

	/**
	 * Returns defaultIndex when no element matches, so for example passing 0 falls back to the
	 * first row.
	 */
	public static <M extends ListModel<E>, E> int findFirstFrom(M model, int defaultIndex, Predicate<E> test) {
		int ret = findFirstFrom(model, test);
		return (ret == -1) ? defaultIndex : ret;
	}

	/**
	 * Swing内の全UIのフォントを適用.
	 * <p>
	 * [***.font]にフォントを全て上書きする.
	 *
	 * @param font 適用したいフォント
	 */
	public static void setSwingUiFonts(Font font) {
		// Every defaults key whose name ends in ".font", such as Label.font, is overridden in
		// UIManager; only components created afterwards pick up the new font.
		UIManager.getLookAndFeelDefaults().forEach((k, v) -> {
			if (k.toString().endsWith(".font")) {
				UIManager.put(k, font);
			}
		});
	}

	/**
	 * UIコンポーネント内のテキストのローカライズ.
	 * <p>
	 * *xxx*形式となっているテキストを、xxxのローカライズテキストに変換する.<br>
	 * 子コンポーネントにも再帰的に適用される為、ツリーの最上位のコンポーネントを渡すのが吉.
	 *
	 * @param ui      ローカライズ対象UI
	 * @param getText テキストを受けてローカライズしたテキストを返す関数
	 */
	public static void localizeComponents(Component ui, UnaryOperator<String> getText) {

		// A component takes only the first matching branch; JMenu is an AbstractButton, so its own
		// label is localized here.
		if (ui instanceof AbstractButton ui2) {
			localizeText(ui2, ui2.getText(), getText, (c, t) -> c.setText(t));
		} else if (ui instanceof JLabel ui2) {
			localizeText(ui2, ui2.getText(), getText, (c, t) -> c.setText(t));
		} else if (ui instanceof JTextComponent ui2) {
			localizeText(ui2, ui2.getText(), getText, (c, t) -> c.setText(t));
		} else if (ui instanceof JToolTip ui2) {
			localizeText(ui2, ui2.getTipText(), getText, (c, t) -> c.setTipText(t));
		} else if (ui instanceof Dialog ui2) {
			localizeText(ui2, ui2.getTitle(), getText, (c, t) -> c.setTitle(t));
		} else if (ui instanceof Frame ui2) {
			localizeText(ui2, ui2.getTitle(), getText, (c, t) -> c.setTitle(t));
		}

		Component[] children = null;
		// JMenu is tested before Container because its items are held in its popup menu and are
		// reached through getMenuComponents, not getComponents.
		if (ui instanceof JMenu ui2) {
			children = ui2.getMenuComponents();
		} else if (ui instanceof Container ui2) {
			children = ui2.getComponents();
		}
		if (children != null) {
			Stream.of(children).forEach(c -> localizeComponents(c, getText));
		}
	}

	/**
	 * テキストのローカライズ.
	 *
	 * @param <C>     テキストを持つUiクラス
	 * @param ui      テキストを持つUiインスタンス
	 * @param text    *[Key]*のテキスト
	 * @param getText テキストを受けてローカライズしたテキストを返す関数
	 * @param setText テキストを受けて設定する関数
	 */
	private static <C extends Component> void localizeText(C ui, String text, UnaryOperator<String> getText,
			BiConsumer<C, String> setText) {

		if (Objects.nonNull(text)) {
			if (text.startsWith("*") && text.endsWith("*")) {
				// Text such as *menu.open* yields the key menu.open; text not wrapped in asterisks
				// at both ends is left as it is.
				String key = text.substring(1, text.length() - 1); // * と * を取る
				text = getText.apply(key);
				setText.accept(ui, text);
			}
		}
	}

	/**
	 * フォント種類変更.
	 *
	 * @param c     対象コンポーネント
	 * @param style 変更後フォント種類
	 */
	public static void changeFontStyles(JComponent c, int style) {
		Font orgFont = c.getFont();
		// Keeps the current point size and changes only the style, for example to Font.BOLD.
		Font newFont = orgFont.deriveFont(style, orgFont.getSize());
		c.setFont(newFont);
	}

	/**
	 * フォント種類/サイズ変更.
	 *
	 * @param target 対象コンポーネント
	 * @param style  変更後フォント種類
	 * @param size   変更後フォントサイズ
	 */
	public static void changeFontStyles(JComponent target, int style, int size) {
		Font orgFont = target.getFont();
		Font newFont = orgFont.deriveFont(style, size);
		target.setFont(newFont);
	}

	/**
	 * テーブル列幅設定.
	 *
	 * @param table テーブル
	 * @param index 列インデクス
	 * @param width 列幅
	 */
	public static void setTableColumnWidth(JTable table, int index, int width) {

		TableColumn column = table.getColumnModel().getColumn(index);
		// Setting the minimum, maximum and preferred widths to one value pins the column, so
		// neither the user nor table layout can resize it.
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}

	/**
	 * テキストコンポーネント/テキスト設定.
	 * <p>
	 * テキスト設定による選択範囲を解除する.
	 *
	 * @param compo テキストコンポーネント
	 * @param text  設定テキスト
	 */
	public static void setText(JTextComponent compo, String text) {
		compo.setText(text);
		// Setting text can leave a selection; select(0, 0) clears it and moves the caret to the
		// start.
		compo.select(0, 0);
	}
}
