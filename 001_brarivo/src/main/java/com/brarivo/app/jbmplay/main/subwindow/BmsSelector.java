/*
 * Adapts BmsSelectDialog to UiOnTop<Path>. The constructor keeps the archive, the candidate paths
 * and the icon path, and hands the callback to the superclass. onShow builds, shows and reads a
 * new dialog on each call.
 */
package com.brarivo.app.jbmplay.main.subwindow;

import com.brarivo.app.jbmplay.util.swing.UiOnTop;
import com.brarivo.lib.archive.Archive;

import java.awt.Toolkit;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * BMS選択ダイアログ処理を行うクラス。
 */
public class BmsSelector extends UiOnTop<Path> {
    /** BMSアーカイブ。 */
    private Archive mArchive;

    /** ロード候補のBMSパス一覧。 */
    private List<Path> mBmsPaths;

    /** アイコンファイルパス。 */
    private String mIconImagePath = null;

    /**
     * BMSセレクタを構築する。
     * 
     * @param callback 終了時のコールバック。
     * @param iconImagePath アイコンファイルパス。
     * @param archive BMSアーカイブ。
     * @param bmsPaths ロード候補となるBMSパス一覧。アーカイブ内の出現順でリストに格納すること。
     */
    public BmsSelector(Consumer<Path> callback, String iconImagePath, Archive archive, List<Path> bmsPaths) {
        super(callback);
        mIconImagePath = iconImagePath;
        mArchive = archive;
        mBmsPaths = bmsPaths;
    }

    @Override
    protected Path onShow(Window parent) {
        var clazz = BmsSelector.class;

        BmsSelectDialog selectDialog = new BmsSelectDialog();
        selectDialog.setArchive(mArchive);
        selectDialog.setBmsPaths(mBmsPaths);
        // The icon is looked up with Class.getResource, so a path without a leading slash resolves
        // relative to this class's package.
        selectDialog.setIconImage(Toolkit.getDefaultToolkit().getImage(clazz.getResource(mIconImagePath)));
        selectDialog.setAlwaysOnTop(true);
        selectDialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call returns only after the dialog is disposed; the path
        // read next is null on cancel.
        selectDialog.setVisible(true);

        return selectDialog.getSelectedBmsPath();
    }

    @Override
    protected void onDispose() {
        // Do nothing.
    }

}
