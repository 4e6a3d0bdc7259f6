/*
 * Shows a single-selection open dialog through UiOnTop and passes the chosen path to the callback,
 * or null when the dialog is not approved. The setters only store the title, locale,
 * file-or-directory mode, extension filters and icon path. onShow applies them to a new
 * CustomFileChooser, whose approveSelection strips quotes from the name and refuses paths that do
 * not exist.
 */
package com.brarivo.app.jbmplay.util.swing;

import com.brarivo.app.jbmplay.global.Texts;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooser extends UiOnTop<Path> {

	/**
	 * ファイル名の前後のダブルクォートを削除.
	 */
	private static final Pattern PATTERN_REMOVE_QUOTE = Pattern.compile("^[^\\\"]*\\\"([^\\\"]*)\\\"$");

	private class CustomFileChooser extends JFileChooser {

		CustomFileChooser() {
			super(mCd.toFile());
		}

		@Override
		protected JDialog createDialog(Component parent) throws HeadlessException {
			JDialog ret = super.createDialog(parent);
			if (Objects.nonNull(mIconImagePath)) {
				Image img = Toolkit.getDefaultToolkit().getImage(FileChooser.class.getResource(mIconImagePath));
				ret.setIconImage(img);
			}
			return ret;
		}

		@Override
		public void approveSelection() {

			File file = getSelectedFile();
			if (Objects.isNull(file)) {
				return;
			}
			file = normalizeFile(file);
			setSelectedFile(file);

			// Existence is checked against the selection mode: a regular file in file mode, a
			// directory in directory mode; any other mode accepts nothing, although
			// setChooseDirectory only sets these two.
			boolean exists = switch (getFileSelectionMode()) {
			case FILES_ONLY -> file.isFile();
			case DIRECTORIES_ONLY -> file.isDirectory();
			default -> false;
			};
			// Returning without calling super.approveSelection keeps the dialog open after the
			// warning, so the user can correct the name.
			if (exists == false) {
				// ファイルが見つからない
				String fmt = Texts.get("ui.main.chooser.notfound");
				String text = fmt.replace("{}", file.getPath());
				JOptionPane.showMessageDialog(this, text, "jBMPlay", JOptionPane.WARNING_MESSAGE);
				return;
			}

			super.approveSelection();
		}

		/**
		 * ファイル→ファイル正規化.
		 *
		 * @param file ファイル
		 * @return ファイル
		 */
		private File normalizeFile(File file) {

			String ret = getSelectedFile().getAbsolutePath().strip();
			// Typing a quoted name yields a path such as /music/"song.bms"; the pattern captures
			// the text between a single pair of quotes at the end, giving song.bms, and leaves
			// paths without such a pair unchanged.
			Matcher mat = PATTERN_REMOVE_QUOTE.matcher(ret);
			if (mat.matches()) {
				ret = mat.group(1);
			}
			return new File(ret);
		}
	}

	private Path mCd;

	private String mTitle = "";

	private Locale mLocale = Locale.getDefault();

	private int mSelMode = JFileChooser.FILES_ONLY;

	private List<FileFilter> mFilters = new ArrayList<>();

	private String mIconImagePath = null;

	public FileChooser(Path cd, Consumer<Path> callback) {
		super(callback);
		this.mCd = cd;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setLocale(Locale locale) {
		this.mLocale = locale;
	}

	public void setChooseDirectory(boolean dirMode) {
		this.mSelMode = (dirMode ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
	}

	public void addFilter(String desc, String... exts) {
		this.mFilters.add(new FileNameExtensionFilter(desc, exts));
	}

	public void setIconImage(String imagePath) {
		this.mIconImagePath = imagePath;
	}

	@Override
	protected Path onShow(Window parent) {

		CustomFileChooser chooser = new CustomFileChooser();
		chooser.setDialogTitle(this.mTitle);
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setLocale(this.mLocale);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(this.mSelMode);
		// With the accept-all filter disabled, only the filters added through addFilter are
		// offered.
		chooser.setAcceptAllFileFilterUsed(false);
		this.mFilters.forEach(chooser::addChoosableFileFilter);

		Path ret = null;
		// showOpenDialog blocks until the dialog closes; cancelling or closing the dialog leaves
		// ret null.
		int result = chooser.showOpenDialog(parent);

		if (result == JFileChooser.APPROVE_OPTION) {
			ret = chooser.getSelectedFile().toPath();
		}

		return ret;
	}

	/**
	 * Nothing needs releasing, because the chooser exists only inside onShow.
	 */
	@Override
	protected void onDispose() {
	}
}
