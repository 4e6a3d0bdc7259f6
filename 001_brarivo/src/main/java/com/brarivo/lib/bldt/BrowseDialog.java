/*
 * Modal dialog for browsing difficulty tables, working on the ContentDatabase the caller passes
 * in. Selecting a table in the list refills the read-only chart table from the database and shows
 * that table's last update result in the status line. The Update button runs
 * DifficultyTables.update on a SwingWorker thread while the buttons and window closing are held
 * off. When it finishes, on the event thread, it keeps the results by table ID and redraws the
 * list counts and the chart rows. The other buttons appear only as GuiOption allows, except Close,
 * which is always there.
 */
package com.brarivo.lib.bldt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * 難易度表ブラウザ: 左に難易度表の一覧、右に選んだ難易度表の譜面、下に操作ボタン。モーダル。
 */
class BrowseDialog extends JDialog {
	private final ContentDatabase mDb;
	private final GuiOption mOption;
	/**
	 * Update results keyed by table ID. This is filled only in done(), on the event thread, and
	 * stays empty until the first update.
	 */
	private final Map<String, UpdateResult> mResults = new HashMap<>();
	private final JList<Presets> mTableList = new JList<>(Presets.values());
	private final DefaultTableModel mContentModel;
	private final JLabel mStatus = new JLabel(" ");
	private final JPanel mButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	BrowseDialog(Window parent, ContentDatabase db, GuiOption option) {
		super(parent, DifficultyTables.text("title"), ModalityType.APPLICATION_MODAL);
		mDb = db;
		mOption = option;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		mTableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTableList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				var td = ((Presets)value).getTableDescription();
				// The chart count is read from the database on every repaint, so repainting the
				// list after an update shows the new counts.
				var text = "%s (%d)".formatted(td.getName(), mDb.get(td.getId()).list().size());
				return super.getListCellRendererComponent(list, text, index, sel, focus);
			}
		});
		// This fires on every selection change, including the one made at the end of the
		// constructor. showContents rebuilds everything, so repeated calls are harmless.
		mTableList.addListSelectionListener(e -> showContents());
		mContentModel = new DefaultTableModel(new Object[] {
				DifficultyTables.text("level"), DifficultyTables.text("name"), DifficultyTables.text("artist") }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		var contentTable = new JTable(mContentModel);
		contentTable.getColumnModel().getColumn(0).setMaxWidth(80);

		// Buttons are added in the order update, site, log, close. setButtonsEnabled treats them
		// all alike.
		if (mOption.supportUpdate()) {
			addButton("update", this::update);
		}
		if (mOption.supportOfficialSite()) {
			addButton("site", this::openOfficialSite);
		}
		if (mOption.supportShowLog()) {
			addButton("log", () -> {
				try {
					mOption.showLog(this);
				} catch (IOException e) {
					showError(e);
				}
			});
		}
		addButton("close", this::dispose);

		var bottom = new JPanel(new BorderLayout());
		bottom.add(mStatus, BorderLayout.CENTER);
		bottom.add(mButtons, BorderLayout.EAST);
		var split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mTableList), new JScrollPane(contentTable));
		split.setDividerLocation(240);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		setSize(860, 520);
		setLocationRelativeTo(parent);
		// Done last, after the model and status label exist, because the selection event calls
		// showContents.
		mTableList.setSelectedIndex(0);
	}

	private void addButton(String textKey, Runnable action) {
		var button = new JButton(DifficultyTables.text(textKey));
		button.addActionListener(e -> action.run());
		mButtons.add(button);
	}

	private TableDescription selectedTable() {
		// Falls back to the first preset when the list has no selection.
		return Objects.requireNonNullElse(mTableList.getSelectedValue(), Presets.values()[0]).getTableDescription();
	}

	private void showContents() {
		var td = selectedTable();
		// Clears the old rows first, so switching tables never mixes their charts.
		mContentModel.setRowCount(0);
		for (var cd : mDb.get(td.getId()).list()) {
			var psDesc = td.getPlayStyleDescription(cd.getPlayStyle());
			var level = psDesc.getSymbol() + psDesc.getLabels().get(cd.getLevelIndex());
			mContentModel.addRow(new Object[] { level, cd.title(), cd.artist() });
		}
		var result = mResults.get(td.getId());
		// A single space keeps the label's height when there is no result to show.
		mStatus.setText(Objects.isNull(result) ? " " : result.toString());
	}

	/** 更新中はボタンと閉じるを止め、終わったら一覧を描き直す。 */
	private void update() {
		// Disables every button, Close included, and ignores the window's close box, so the dialog
		// cannot be disposed while the worker runs.
		setButtonsEnabled(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mStatus.setText(DifficultyTables.text("updating"));
		new SwingWorker<Map<String, UpdateResult>, Void>() {
			@Override
			protected Map<String, UpdateResult> doInBackground() {
				return DifficultyTables.update(mDb, mOption);
			}

			@Override
			protected void done() {
				try {
					// get rethrows a failure of doInBackground as an exception, which is shown as
					// an error dialog. The buttons are still re-enabled below.
					mResults.putAll(get());
				} catch (Exception e) {
					showError(e);
				}
				setButtonsEnabled(true);
				setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				mTableList.repaint();
				showContents();
			}
		}.execute();
	}

	private void openOfficialSite() {
		var uri = selectedTable().address();
		try {
			if (Objects.isNull(uri)) {
				// A table with no address ends in the same error dialog as a failed browse.
				throw new IOException("No address is known for this table");
			}
			Desktop.getDesktop().browse(uri);
		} catch (IOException | UnsupportedOperationException e) {
			showError(e);
		}
	}

	private void setButtonsEnabled(boolean enabled) {
		for (var c : mButtons.getComponents()) {
			c.setEnabled(enabled);
		}
	}

	private void showError(Exception e) {
		JOptionPane.showMessageDialog(this, e.toString(), DifficultyTables.text("error"), JOptionPane.ERROR_MESSAGE);
	}
}
