package com.brarivo.app.jbmplay.main.subwindow;

import com.brarivo.app.jbmplay.global.BmsInfo;
import com.brarivo.app.jbmplay.util.swing.UiOnTop;

import java.awt.Window;
import java.util.function.Consumer;

/******************************************************************************
 * BMSファイルのAccidental Change(事故的変更)対応用のダイアログ。
 * <p>
 * スレッドセーフではない。
 ******************************************************************************/
public class AccidentalChange extends UiOnTop<AccidentalChange.Policy> {
  /** Notify status. */
  public enum Status {
    /** 問題なし */
    OK,
    /** 公式の日時より実際のファイルの更新日時の方が時系列的に新しかったが問題なし */
    IMPROVED,
    /** 公式の日時より実際のファイルの更新日時の方が時系列的に過去を指した */
    DETECTED,  // Accidental Changeの可能性
    /** 是正ポリシーにより変更なし */
    UNCHANGED,
    /** 是正したが事故的変更が継続している */
    PERSISTENT,
  }

  /** Fix policy. */
  public enum Policy {
    /** 現状維持で継続する */
    CONTINUE_NOTIFY,       // 現状のまま通知継続
    /** 実際のファイルの日時を公式の日時とする */
    OVERWRITE_OFFICIAL,    // 公式日をファイルの日時で上書き
    /** 今後通知しない */
    DISABLE_NOTIFY,        // 今後通知しない
    /** 当ファイル以外も含めて通知機能を殺す */
    DISABLE_FUNCTION,      // jBMPlay側の機能を殺す
  }

  /**
   * Held only until the dialog is shown; onDispose clears the BMS info but keeps the status.
   */
  private Status mStatus;
  private BmsInfo mBmsInfo;

  /**
   * Construct with status.
   *
   * @param status Notified status.
   * @param bmsInfo BMS info.
   * @param callback Receives the selected policy.
   */
  public AccidentalChange(Status status, BmsInfo bmsInfo, Consumer<Policy> callback) {
    super(callback);
    mStatus = status;
    mBmsInfo = bmsInfo;
  }

  @Override
  protected Policy onShow(Window parent) {
    AccidentalChangeDialog dlg = new AccidentalChangeDialog();
    dlg.setStatus(mStatus);
    dlg.setBmsInfo(mBmsInfo);
    dlg.updateUi();
    // Stays above other windows so the choice is not hidden behind the game window.
    dlg.setAlwaysOnTop(true);
    dlg.setLocationRelativeTo(parent);
    dlg.setVisible(true);
    return dlg.getPolicy();
  }

  @Override
  protected void onDispose() {
    mBmsInfo = null;
  }
}
