/*
 * Shows either a scrollable list of the current BMS load errors or a centered message label, in
 * one table with the list cell above the label cell. updateUi picks one of three layouts: unloaded
 * (empty label), loaded without errors (a "no error" message), or loaded with errors (the list).
 * Each layout hides one widget and sets its cell height to zero while giving the other its height,
 * so only one takes up space. The list's height is capped at 300 pixels.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.logger.Log;

/**
 * インフォメーションウィンドウのエラータブを操作するコントロール機能。
 */
public class ErrorCell extends InformationCell {
    /** リストを囲むスクロールペインの最大高さ */
    private static final float H_MAX_LIST = 300.0f;

    /** エラーリスト */
    private List<String> mErrorList;

    /** エラーリストを囲むスクロールペイン */
    private ScrollPane mListParent;

    /** スクロールペインセル */
    private Cell<ScrollPane> mListParentCell;

    /** エラーなしメッセージのラベル */
    private Label mNoErrorLabel;

    /** エラーなしメッセージのラベルセル */
    private Cell<Label> mNoErrorCell;

    /**
     * コンストラクタ。
     */
    public ErrorCell() {
        // エラーリストを作成
        var uim = DataProvider.window().getUiManager();
        // The list is placed inside its scroll pane, and that pane is what gets added to the
        // table.
        mErrorList = uim.newErrorList();
        mListParent = uim.newErrorPane(mErrorList);
        // Scroll bars stay visible at all times and scrolling is forced on both axes, which also
        // keeps the pane's size stable.
        mListParent.setFadeScrollBars(false);
        mListParent.setForceScroll(true, true);

        // 「エラーなし」メッセージのラベルを作成
        mNoErrorLabel = uim.newNormalLabel("");

        // デバッグ描画は無効
        setDebug(false);

        // エラーリストと「エラーなし」の切り替えで使用するセルの作成
        defaults().pad(0.0f);
        // The list cell comes first and ends its row, so the message label sits below it; their
        // heights are swapped by the layout methods.
        mListParentCell = add(mListParent).expandX().fillX();
        mListParentCell.row();
        mNoErrorCell = add(mNoErrorLabel).expandX().center();

        // デフォルトの状態に更新
        updateUi(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBmsUnloaded() {
        Log.start();
        updateUi(false);
        Log.end();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
        Log.start();
        // Errors are listed only after a successful load; a failed load falls back to the empty
        // unloaded layout.
        updateUi(result.isSuccess);
        Log.end();
    }

    /**
     * UIを更新する。
     * @param isLoaded BMSロード済み状態でUIを更新する場合はtrue
     */
    private void updateUi(boolean isLoaded) {
        if (!isLoaded) {
            // BMS未ロード→ラベルを空にしてエラーリストを非表示
            layoutUnloaded();
        } else if (DataProvider.playback().errors.isEmpty()) {
            // BMSロード済み、エラーなし→ラベル表示でエラーリストを非表示
            layoutNoError();
        } else {
            // BMSロード済み、エラーあり→エラーリストを表示してラベルを空
            layoutHasError();
        }
    }

    /**
     * エラーあり状態でUIレイアウトを行う。
     */
    private void layoutHasError() {
        Log.start();
        mListParent.setVisible(true);
        mNoErrorLabel.setVisible(false);
        mNoErrorLabel.setText("");
        // Zeroing the label cell's height removes the empty space the hidden label would otherwise
        // take.
        mNoErrorCell.height(0.0f);

        // リストにエラー一覧を設定
        var pc = DataProvider.playback();
        // Each error is shown through its toString form, in the order of the errors collection.
        var items = pc.errors.stream().map(e -> e.toString()).toArray(String[]::new);
        mErrorList.setItems(items);

        // リスト高さにスクロール領域の高さを加算
        var hScrollHeight = Math.abs(mListParent.getScrollHeight());  // 負値の場合に備えて絶対値を使用
        var prefHeight = mErrorList.getPrefHeight() + hScrollHeight;

        // リストの優先サイズに合わせつつ親高さを制限
        mListParentCell.height(Math.min(H_MAX_LIST, prefHeight));

        // 再度描画
        invalidateHierarchy();
        Log.end();
    }

    /**
     * エラーなし状態でUIレイアウトを行う。
     */
    private void layoutNoError() {
        layoutLabel(Texts.get("ui.main.info.error.noerror"));
    }

    /**
     * BMS未ロード状態でUIレイアウトを行う。
     */
    private void layoutUnloaded() {
        layoutLabel("");
    }

    /**
     * ラベル設定状態でUIレイアウトを行う。
     * @param text ラベルに表示するテキスト
     */
    private void layoutLabel(String text) {
        Log.start("text=%s", text);
        // Clearing the list means no errors from a previous chart are left behind while it is
        // hidden.
        mErrorList.clearItems();
        mListParent.setVisible(false);
        mListParentCell.height(0.0f);
        mNoErrorLabel.setVisible(true);
        mNoErrorLabel.setText(text);
        // prefHeight gives the label cell its space back after layoutHasError zeroed it.
        mNoErrorCell.height(Value.prefHeight);

        // 再描画
        invalidateHierarchy();
        Log.end();
    }
}
