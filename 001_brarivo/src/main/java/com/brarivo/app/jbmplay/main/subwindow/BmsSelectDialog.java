/*
 * Shows a modal list of the charts found in an archive and records which one the user picks.
 * Callers set the archive and the candidate paths first. When the window opens, WindowHandler
 * reads each entry, parses only its header and adds a ListItem whose text becomes the row label.
 * Double-clicking a row or pressing Select passes the row index to selectedBmsAction, which stores
 * that row's path and disposes the dialog; Cancel or closing the window leaves the stored path
 * null. Because the dialog is modal, setVisible(true) returns only after disposal, and
 * getSelectedBmsPath is read after that.
 */
package com.brarivo.app.jbmplay.main.subwindow;

import com.brarivo.app.jbmplay.content.LoadHandler;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.util.swing.UiUtil;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.bms.BmsStandardLoader;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicSpec;
import com.brarivo.lib.logger.Log;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * ArchiveからロードするBMS選択ダイアログ。
 */
public class BmsSelectDialog extends JDialog {
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * BMS一覧アイテム。
     * 
     * @param bmsPath BMSパス。
     * @param meta BMSメタ情報。
     */
    private record ListItem(Path bmsPath, BeMusicHeader meta) {
        /**
         * Builds the row label, since JList's default renderer shows toString. Example: title
         * "Song", sub title "[Another]", single play, artist "A" and no sub artists give "Song
         * [Another] - SP <difficulty> - Lv.<level> - A".
         */
        @Override
        public String toString() {
            var sb = new StringBuilder();
            var subTitle = meta.getSubTitle();
            // Sub artists are joined with the same " / " that is later put before them, so all
            // artists read as one slash-separated run.
            var subArtists = meta.getSubArtist(" / ");
            sb.append(meta.getTitle());
            // An empty sub title adds nothing, so no stray space follows the title.
            if (!subTitle.isEmpty()) {
                sb.append(' ').append(subTitle);
            }
            sb.append(" - ");
            // Any play style that is not single play is labelled DP.
            sb.append(meta.getPlayer().isSinglePlay() ? "SP" : "DP");
            sb.append(' ');
            sb.append(meta.getDifficulty().getString());
            sb.append(" - Lv.");
            sb.append(AppSpec.computeDisplayPlayLevel(meta.getPlayLevel()));
            sb.append(" - ");
            sb.append(meta.getArtist());
            if (!subArtists.isEmpty()) {
                sb.append(" / ").append(subArtists);
            }
            return sb.toString();
        }
    }

    /**
     * Window関連のイベントハンドラ。
     */
    private class WindowHandler extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // Runs on the event thread when the window first opens, so the dialog does not respond
            // to input until every candidate has been read and parsed; the archive and paths must
            // already be set.
            Log.start();

            // Rows are appended in the order of mBmsPaths, so the list keeps the caller's order,
            // minus skipped entries.
            for (var bmsPath : mBmsPaths) {
                // 出現順にリストに追加。一応巨大すぎるBMSは除外
                var entry = mArchive.getEntry(bmsPath);
                var size = entry.getSize();
                // Entries over 32 MiB (33,554,432 bytes) are skipped with a warning before any of
                // their bytes are read.
                if (size > 32 * 1024 * 1024) {
                    Log.warn("Too large BMS: bmsPath=%s, size=%d", bmsPath, size);
                    continue;
                }

                // Only IOException is caught here: a file that fails is logged and left out, and
                // the loop goes on with the next path.
                try {
                    // BMS読み込み
                    var bmsBytes = mArchive.readAllBytes(entry);
                    // Only the header is needed for the label, so the loader is set non-strict and
                    // told to skip reading the timeline.
                    var bmsLoader = new BmsStandardLoader()
                            .setSpec(BeMusicSpec.LATEST)
                            .setHandler(new LoadHandler(1L))
                            .setStrictly(false)
                            .setSkipReadTimeline(true);
                    var bmsContent = bmsLoader.load(bmsBytes);
                    var meta = BeMusicHeader.of(bmsContent, 0);
                    var item = new ListItem(bmsPath, meta);
                    mListModel.addElement(item);
                } catch (IOException ex) {
                    Log.warn("Failed to load: bmsPath=%s, reason=%s", bmsPath, ex);
                }
            }

            // With no rows, Select is disabled so it cannot act on an empty list; otherwise row 0
            // is selected so Select has a row at once.
            if (mListModel.size() == 0) {
                // 選択可能BMSなし
                mSelectButton.setEnabled(false);
            } else {
                // 先頭要素をデフォルト選択状態とする
                mBmsList.setSelectedIndex(0);
            }

            Log.end();
        }
    }

    /**
     * リスト関連のマウスイベントハンドラ。
     */
    private class ListMouseAction extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double click counts; single clicks just move the selection
            // through JList itself.
            if ((e.getClickCount() == 2) && (SwingUtilities.isLeftMouseButton(e))) {
                // ダブルクリックで選択決定
                var index = mBmsList.locationToIndex(e.getPoint());
                Log.start("Double clicked: index=%d", index);

                // locationToIndex returns the nearest row even for a click in empty space below
                // the last row, and -1 for an empty list, so the cell bounds are also checked to
                // accept only clicks that land on a row.
                if (index >= 0) {
                    var rc = mBmsList.getCellBounds(index, index);
                    if (Objects.nonNull(rc) && rc.contains(e.getPoint())) {
                        // 有効なリストアイテムをダブルクリックした場合のみ有効
                        selectedBmsAction(index);
                    }
                }

                Log.end();
            }
        }
    }

    /**
     * Selectボタンハンドラ。
     */
    private class SelectAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Log.start();
            // Uses the current selection, which starts at row 0 once the list has been filled.
            selectedBmsAction(mBmsList.getSelectedIndex());
            Log.end();
        }
    }

    /**
     * Cancelボタンハンドラ。
     */
    private class CancelAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Log.start();
            // Clearing the path marks the result as cancelled for getSelectedBmsPath.
            mSelectedBmsPath = null;
            dispose();
            Log.end();
        }
    }

    /** BMSリスト。 */
    private DefaultListModel<ListItem> mListModel;

    /** BMS一覧画面。 */
    private JList<ListItem> mBmsList;

    /** Selectボタン。 */
    private JButton mSelectButton;

    /** BMS格納アーカイブ。 */
    private Archive mArchive;

    /** BMSパス一覧。 */
    private List<Path> mBmsPaths;

    /** 選択されたBMSパス。 */
    private Path mSelectedBmsPath;

    /**
     * BMSアーカイブを設定する。
     * 
     * @param archive BMSアーカイブ。
     */
    public void setArchive(Archive archive) {
        mArchive = archive;
    }

    /**
     * ロード候補となるBMSパスを設定する。
     * 
     * @param bmsPaths BMSパス一覧。
     */
    public void setBmsPaths(List<Path> bmsPaths) {
        // The list is copied, so later changes to the caller's list do not alter the candidates;
        // List.copyOf also throws NullPointerException on a null list or a null element. This must
        // be set before the dialog is shown, because windowOpened walks it.
        mBmsPaths = List.copyOf(bmsPaths);
    }

    /**
     * 選択されたBMSパスを取得する。キャンセルされた場合はnullを返す。
     * 
     * @return 選択されたBMSパス。
     */
    public Path getSelectedBmsPath() {
        // Null until a row is chosen, and after Cancel or a window close.
        return mSelectedBmsPath;
    }

    /**
     * 指定インデックスのBMSをロード候補に設定する。
     * 
     * @param selectedIndex 選択行インデックス。
     */
    private void selectedBmsAction(int selectedIndex) {
        Log.start("selectedIndex=%d", selectedIndex);
        // The index refers to a row of mListModel, the model installed on the list in the
        // constructor.
        var selectedItem = mBmsList.getModel().getElementAt(selectedIndex);
        mSelectedBmsPath = selectedItem.bmsPath;
        // The path is stored before dispose, so it is already set when a modal setVisible call
        // returns to its caller.
        dispose();
        Log.end();
    }

    /**
     * テスト用main。
     * 
     * @param args 指定不要。
     */
    public static void main(String[] args) {
        try {
            BmsSelectDialog dialog = new BmsSelectDialog();
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * インスタンスを構築する。
     */
    public BmsSelectDialog() {
        // パラメータ初期化
        mListModel = new DefaultListModel<>();

        // ウィンドウ初期化
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Modal, so setVisible(true) blocks the caller until dispose runs; BmsSelector reads the
        // result right after that call.
        setModal(true);
        setTitle("*ui.bmssel.title*");
        setBounds(100, 100, 700, 350);
        // Candidates are loaded in WindowHandler rather than here, so setArchive and setBmsPaths
        // can be called after construction.
        addWindowListener(new WindowHandler());

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        // Row 0 takes all the extra height, so the list grows with the window while the button row
        // keeps its preferred height.
        gridBagLayout.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        getContentPane().setLayout(gridBagLayout);

        {
            JScrollPane scrollPane = new JScrollPane();
            // Both scroll bars always show, so labels wider than the view can be scrolled instead
            // of being cut off.
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            GridBagConstraints gbc_scrollPane = new GridBagConstraints();
            gbc_scrollPane.insets = new Insets(5, 5, 5, 5);
            gbc_scrollPane.fill = GridBagConstraints.BOTH;
            gbc_scrollPane.gridx = 0;
            gbc_scrollPane.gridy = 0;
            getContentPane().add(scrollPane, gbc_scrollPane);
            {
                mBmsList = new JList<>();
                mBmsList.setModel(mListModel);
                mBmsList.addMouseListener(new ListMouseAction());
                scrollPane.setViewportView(mBmsList);
            }
        }
        {
            JPanel buttonPanel = new JPanel();
            GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
            gbc_buttonPanel.insets = new Insets(0, 5, 5, 5);
            // The button panel sits at the right edge of its row and stretches only vertically.
            gbc_buttonPanel.anchor = GridBagConstraints.EAST;
            gbc_buttonPanel.fill = GridBagConstraints.VERTICAL;
            gbc_buttonPanel.gridx = 0;
            gbc_buttonPanel.gridy = 1;
            getContentPane().add(buttonPanel, gbc_buttonPanel);
            GridBagLayout gbl_buttonPanel = new GridBagLayout();
            gbl_buttonPanel.columnWidths = new int[] { 0, 0, 0 };
            gbl_buttonPanel.rowHeights = new int[] { 0, 0 };
            gbl_buttonPanel.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
            gbl_buttonPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
            buttonPanel.setLayout(gbl_buttonPanel);
            {
                // Button and title texts are starred keys; UiUtil.localizeComponents is applied
                // with Texts::get to the whole dialog at the end of the constructor.
                mSelectButton = new JButton("*ui.bmssel.button.select*");
                mSelectButton.addActionListener(new SelectAction());
                GridBagConstraints gbc_mSelectButton = new GridBagConstraints();
                gbc_mSelectButton.insets = new Insets(0, 0, 0, 5);
                gbc_mSelectButton.gridx = 0;
                gbc_mSelectButton.gridy = 0;
                buttonPanel.add(mSelectButton, gbc_mSelectButton);
            }
            {
                JButton cancelButton = new JButton("*ui.com.cancel*");
                cancelButton.addActionListener(new CancelAction());
                GridBagConstraints gbc_cancelButton = new GridBagConstraints();
                gbc_cancelButton.gridx = 1;
                gbc_cancelButton.gridy = 0;
                buttonPanel.add(cancelButton, gbc_cancelButton);
            }
        }

        // Called last, so every component created above is already part of the dialog passed in.
        UiUtil.localizeComponents(this, Texts::get);
    }

}
