/*
 * Modal Swing dialog that reports a BMS file whose modification time disagrees with its official
 * date and asks which fix policy to apply. The caller sets a status and BMS info, calls updateUi
 * to fill the message, image and the two date lines, then shows the dialog, which blocks because
 * it is modal; after it closes, getPolicy returns the choice. The OK button and the window close
 * box both go through performConfirmPolicy, which asks for confirmation on some choices and
 * disposes the dialog only once a policy is set.
 */
package com.brarivo.app.jbmplay.main.subwindow;

import com.brarivo.app.jbmplay.global.BmsInfo;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.main.subwindow.AccidentalChange.Policy;
import com.brarivo.app.jbmplay.main.subwindow.AccidentalChange.Status;
import com.brarivo.app.jbmplay.util.swing.UiUtil;
import com.brarivo.lib.logger.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/******************************************************************************
 * BMSファイルのAccidental Change(事故的変更)対応用のダイアログ。
 ******************************************************************************/
public class AccidentalChangeDialog extends JDialog {
  private static final long serialVersionUID = 1L;
  /**
   * Point size given to the message label in initComponents, which also forces its style to plain.
   */
  private static final int MESSAGE_FONT_SIZE = 14;

  /**
   * Makes the three policy radios mutually exclusive; the function-disable checkbox stays outside
   * the group and overrides them.
   */
  private ButtonGroup mPolicyGroup = new ButtonGroup();
  private Status mStatus;
  private BmsInfo mBmsInfo;
  /**
   * Stays null until performConfirmPolicy accepts a choice, which happens just before the dialog
   * is disposed.
   */
  private Policy mSelectedPolicy;  // UI実処理中は無効

  private final JPanel contentPanel = new JPanel();
  private JLabel mMessageLabel;
  private JLabel mImageLabel;
  private JLabel mChangedBeforeLabel;
  private JLabel mChangedAfterLabel;
  private JRadioButton mPolicyContinueRadio;
  private JRadioButton mPolicyOverwriteRadio;
  private JRadioButton mPolicyDisableNotifyRadio;
  private JCheckBox mDisableFunctionCheck;
  private JButton okButton;
  private JPanel keepWidthPanel;

  /**
   * Needed because the close operation is DO_NOTHING_ON_CLOSE: closing the window runs the same
   * confirmation as OK, so a declined confirmation keeps the dialog open.
   */
  private class DialogAdapter extends WindowAdapter {
    @Override
    public void windowClosing(final WindowEvent e) {
      Log.start();
      performConfirmPolicy();
      Log.end();
    }
  }

  private class OkAction implements ActionListener {
    @Override
    public void actionPerformed(final ActionEvent e) {
      Log.start();
      performConfirmPolicy();
      Log.end();
    }
  }

  /**
   * Ticking the checkbox greys out the radios without changing their selection, so clearing it
   * brings back the earlier choice; performConfirmPolicy checks the box first, so the radios are
   * ignored while it is ticked.
   */
  private class FunctionDisableAction implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      Log.start();
      boolean radioEnable = (!mDisableFunctionCheck.isSelected());
      mPolicyContinueRadio.setEnabled(radioEnable);
      mPolicyOverwriteRadio.setEnabled(radioEnable);
      mPolicyDisableNotifyRadio.setEnabled(radioEnable);
      Log.end();
    }
  }

  /***************************************************************************
   * 表示する内容を結果として指定する。
   *
   * @param status チェック時に得られた結果
   ***************************************************************************/
  public void setStatus(Status status) {
    mStatus = status;
  }

  /***************************************************************************
   * 表示対象のBMS情報を指定する。
   *
   * @param bmsInfo BMS情報
   ***************************************************************************/
  public void setBmsInfo(BmsInfo bmsInfo) {
    mBmsInfo = bmsInfo;
  }

  /***************************************************************************
   * 現在設定されたBMS情報とStatusを元にUIを更新する。
   ***************************************************************************/
  public void updateUi() {
    Log.start();

    // PERSISTENT gets its own message and no illustration; every other status, OK included, shows
    // the detected message with the image.
    if (mStatus == Status.PERSISTENT) {
      mMessageLabel.setText(Texts.get("ui.achg.msg.label.persistent"));
    } else {
      mMessageLabel.setText(Texts.get("ui.achg.msg.label.detected"));
    }
    boolean imageVisible = (mStatus != Status.PERSISTENT);
    mImageLabel.setVisible(imageVisible);

    // Both dates use the same minute-precision pattern: year-month-day followed by 24-hour hours
    // and minutes, with seconds dropped.
    DateTimeFormatter ptnDt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    // The official date comes from the parsed BMS structure, so setBmsInfo must be called before
    // this method.
    String beforeDt = mBmsInfo.structure.officialDateTime.toLocalDateTime().format(ptnDt);
    String afterDt = "";
    try {
      // The file's current modification time is read from disk and shown in the system time zone;
      // if reading fails, the after line is shown with an empty date instead of aborting.
      FileTime ft = Files.getLastModifiedTime(Path.of(mBmsInfo.source.path));
      afterDt = LocalDateTime.ofInstant(ft.toInstant(), ZoneId.systemDefault()).format(ptnDt);
    } catch (IOException ignore) { }

    // The {0} placeholder is replaced by plain text substitution, not MessageFormat, so any other
    // braces in the template are left as they are.
    String txtBefore = Texts.get("ui.achg.dtfmt.before").replace("{0}", beforeDt);
    String txtAfter = Texts.get("ui.achg.dtfmt.after").replace("{0}", afterDt);
    mChangedBeforeLabel.setText(txtBefore);
    mChangedAfterLabel.setText(txtAfter);

    // pack sizes the dialog to the new label texts and replaces the size from setBounds;
    // keepWidthPanel keeps the dialog from getting narrower.
    pack();

    Log.end();
  }

  /***************************************************************************
   * ユーザが選択したPolicyを取得する。
   *
   * <p>当ダイアログが閉じられるまでの間に値を取り出した場合は不定値となる。
   *
   * @return ユーザが選択したPolicy
   ***************************************************************************/
  public Policy getPolicy() {
    // Returns null if read before performConfirmPolicy has accepted a choice.
    return mSelectedPolicy;
  }

  /**
   * Turns the current controls into a policy. The function-disable checkbox wins over any radio,
   * continue needs no confirmation, and overwrite or disable-notify need a Yes in a confirm box.
   */
  private void performConfirmPolicy() {
    Log.start();
    if (mDisableFunctionCheck.isSelected()) {
      String msg = Texts.get("ui.achg.confirm.disablefunc");
      // Disabling the whole function only gets an information box, with no way to cancel.
      JOptionPane.showMessageDialog(this, msg, "jBMPlay", JOptionPane.INFORMATION_MESSAGE);
      mSelectedPolicy = Policy.DISABLE_FUNCTION;
    } else if (mPolicyContinueRadio.isSelected()) {
      mSelectedPolicy = Policy.CONTINUE_NOTIFY;
    } else if (mPolicyOverwriteRadio.isSelected()) {
      String msg = Texts.get("ui.achg.confirm.overwrite");
      int ret = JOptionPane.showConfirmDialog(this, msg, "jBMPlay", JOptionPane.YES_NO_OPTION);
      // Any answer but Yes, including closing the confirm box, returns without disposing, so the
      // modal dialog stays up and mSelectedPolicy keeps its previous value.
      if (ret != JOptionPane.YES_OPTION) {
        Log.end("Cancelled overwrite-official");
        return;
      }
      mSelectedPolicy = Policy.OVERWRITE_OFFICIAL;
    } else if (mPolicyDisableNotifyRadio.isSelected()) {
      String msg = Texts.get("ui.achg.confirm.disablenotify");
      int ret = JOptionPane.showConfirmDialog(this, msg, "jBMPlay", JOptionPane.YES_NO_OPTION);
      if (ret != JOptionPane.YES_OPTION) {
        Log.end("Cancelled disable-notify");
        return;
      }
      mSelectedPolicy = Policy.DISABLE_NOTIFY;
    }
    // Disposing ends the modal loop, so the caller's setVisible(true) returns and getPolicy can be
    // read.
    dispose();
    Log.end("policy=%s", mSelectedPolicy);
  }

  /***************************************************************************
   * main()
   *
   * <p>※テスト用のエントリポイント
   ***************************************************************************/
  public static void main(String[] args) {
    try {
      AccidentalChangeDialog dialog = new AccidentalChangeDialog();
      // Shown without setStatus, setBmsInfo or updateUi, so the message and date labels stay
      // blank. DISPOSE_ON_CLOSE replaces the constructor's DO_NOTHING_ON_CLOSE, so closing
      // disposes the dialog even if the confirmation is declined.
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /***************************************************************************
   * コンストラクタ
   ***************************************************************************/
  public AccidentalChangeDialog() {
    /*
     * 基本方針
     * ・リスナーの追加もここでする
     */
    setModal(true);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // by WindowAdapter
    // The asterisk-wrapped texts here and below are set before initComponents passes the dialog to
    // UiUtil.localizeComponents with Texts::get.
    setTitle("*ui.achg.title*");
    setResizable(false);
    // Only the starting position lasts, because updateUi's pack later replaces this size.
    setBounds(100, 100, 820, 610);
    addWindowListener(new DialogAdapter());

    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(20, 20, 10, 20));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    GridBagLayout gbl_contentPanel = new GridBagLayout();
    gbl_contentPanel.columnWidths = new int[] {0, 0};
    // Thirteen entries cover grid rows 0 to 11 plus the trailing Double.MIN_VALUE slot.
    gbl_contentPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    gbl_contentPanel.columnWeights = new double[] {1.0, Double.MIN_VALUE};
    // Only row 10, which holds the OK button, has weight 1.0, so extra height goes there and the
    // button's SOUTH anchor keeps it at the bottom.
    gbl_contentPanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
    contentPanel.setLayout(gbl_contentPanel);
    {
      mMessageLabel = new JLabel("");
      GridBagConstraints gbc_mMessageLabel = new GridBagConstraints();
      gbc_mMessageLabel.fill = GridBagConstraints.HORIZONTAL;
      gbc_mMessageLabel.anchor = GridBagConstraints.WEST;
      gbc_mMessageLabel.insets = new Insets(0, 0, 20, 0);
      gbc_mMessageLabel.gridx = 0;
      gbc_mMessageLabel.gridy = 0;
      contentPanel.add(mMessageLabel, gbc_mMessageLabel);
    }
    {
      mImageLabel = new JLabel("");
      // Hidden until updateUi shows it for every status but PERSISTENT; the icon is loaded from
      // the classpath.
      mImageLabel.setVisible(false);
      mImageLabel.setIcon(new ImageIcon(getClass().getResource("/assets/common/AccidentalChangeImage.png")));
      GridBagConstraints gbc_mImageLabel = new GridBagConstraints();
      gbc_mImageLabel.insets = new Insets(0, 0, 20, 0);
      gbc_mImageLabel.gridx = 0;
      gbc_mImageLabel.gridy = 1;
      contentPanel.add(mImageLabel, gbc_mImageLabel);
    }
    {
      JLabel lastModifiedLabel = new JLabel("*ui.achg.lastmod.label*");
      GridBagConstraints gbc_lastModifiedLabel = new GridBagConstraints();
      gbc_lastModifiedLabel.insets = new Insets(0, 0, 5, 0);
      gbc_lastModifiedLabel.anchor = GridBagConstraints.WEST;
      gbc_lastModifiedLabel.gridx = 0;
      gbc_lastModifiedLabel.gridy = 2;
      contentPanel.add(lastModifiedLabel, gbc_lastModifiedLabel);
    }
    {
      // A single space gives the label a line height in the layout before updateUi sets its real
      // text.
      mChangedBeforeLabel = new JLabel(" ");
      GridBagConstraints gbc_mChangedBeforeLabel = new GridBagConstraints();
      gbc_mChangedBeforeLabel.anchor = GridBagConstraints.WEST;
      gbc_mChangedBeforeLabel.insets = new Insets(0, 20, 5, 0);
      gbc_mChangedBeforeLabel.gridx = 0;
      gbc_mChangedBeforeLabel.gridy = 3;
      contentPanel.add(mChangedBeforeLabel, gbc_mChangedBeforeLabel);
    }
    {
      mChangedAfterLabel = new JLabel(" ");
      GridBagConstraints gbc_mChangedAfterLabel = new GridBagConstraints();
      gbc_mChangedAfterLabel.insets = new Insets(0, 20, 20, 0);
      gbc_mChangedAfterLabel.anchor = GridBagConstraints.WEST;
      gbc_mChangedAfterLabel.gridx = 0;
      gbc_mChangedAfterLabel.gridy = 4;
      contentPanel.add(mChangedAfterLabel, gbc_mChangedAfterLabel);
    }
    {
      JLabel policyLabel = new JLabel("*ui.achg.policy.label*");
      GridBagConstraints gbc_policyLabel = new GridBagConstraints();
      gbc_policyLabel.insets = new Insets(0, 0, 5, 0);
      gbc_policyLabel.anchor = GridBagConstraints.WEST;
      gbc_policyLabel.gridx = 0;
      gbc_policyLabel.gridy = 5;
      contentPanel.add(policyLabel, gbc_policyLabel);
    }
    {
      mPolicyContinueRadio = new JRadioButton("*ui.achg.policy.continue.radio*");
      // Continue is preselected, so the group starts with a choice and performConfirmPolicy has a
      // branch to take.
      mPolicyContinueRadio.setSelected(true);
      mPolicyContinueRadio.setMargin(new Insets(0, 0, 0, 0));
      GridBagConstraints gbc_mPolicyContinueRadio = new GridBagConstraints();
      gbc_mPolicyContinueRadio.anchor = GridBagConstraints.WEST;
      gbc_mPolicyContinueRadio.insets = new Insets(0, 20, 0, 0);
      gbc_mPolicyContinueRadio.gridx = 0;
      gbc_mPolicyContinueRadio.gridy = 6;
      contentPanel.add(mPolicyContinueRadio, gbc_mPolicyContinueRadio);
    }
    {
      mPolicyOverwriteRadio = new JRadioButton("*ui.achg.policy.overwrite.radio*");
      mPolicyOverwriteRadio.setMargin(new Insets(0, 0, 0, 0));
      GridBagConstraints gbc_mPolicyOverwriteRadio = new GridBagConstraints();
      gbc_mPolicyOverwriteRadio.anchor = GridBagConstraints.WEST;
      gbc_mPolicyOverwriteRadio.insets = new Insets(0, 20, 0, 0);
      gbc_mPolicyOverwriteRadio.gridx = 0;
      gbc_mPolicyOverwriteRadio.gridy = 7;
      contentPanel.add(mPolicyOverwriteRadio, gbc_mPolicyOverwriteRadio);
    }
    {
      mPolicyDisableNotifyRadio = new JRadioButton("*ui.achg.policy.disablenotify.radio*");
      mPolicyDisableNotifyRadio.setMargin(new Insets(0, 0, 0, 0));
      GridBagConstraints gbc_mPolicyDisableNotifyRadio = new GridBagConstraints();
      gbc_mPolicyDisableNotifyRadio.insets = new Insets(0, 20, 15, 0);
      gbc_mPolicyDisableNotifyRadio.anchor = GridBagConstraints.WEST;
      gbc_mPolicyDisableNotifyRadio.gridx = 0;
      gbc_mPolicyDisableNotifyRadio.gridy = 8;
      contentPanel.add(mPolicyDisableNotifyRadio, gbc_mPolicyDisableNotifyRadio);
    }
    {
      mDisableFunctionCheck = new JCheckBox("*ui.achg.disablefunc.check*");
      mDisableFunctionCheck.setMargin(new Insets(0, 0, 0, 0));
      mDisableFunctionCheck.addActionListener(new FunctionDisableAction());
      GridBagConstraints gbc_mDisableFunctionCheck = new GridBagConstraints();
      gbc_mDisableFunctionCheck.insets = new Insets(0, 0, 10, 0);
      gbc_mDisableFunctionCheck.anchor = GridBagConstraints.WEST;
      gbc_mDisableFunctionCheck.gridx = 0;
      gbc_mDisableFunctionCheck.gridy = 9;
      contentPanel.add(mDisableFunctionCheck, gbc_mDisableFunctionCheck);
    }
    {
      okButton = new JButton("*ui.com.ok*");
      // Minimum, maximum and preferred sizes are all 100 by 25, so the layout keeps the button at
      // that fixed size.
      okButton.setMinimumSize(new Dimension(100, 25));
      okButton.setMaximumSize(new Dimension(100, 25));
      okButton.setPreferredSize(new Dimension(100, 25));
      okButton.addActionListener(new OkAction());
      GridBagConstraints gbc_okButton = new GridBagConstraints();
      gbc_okButton.anchor = GridBagConstraints.SOUTH;
      gbc_okButton.gridx = 0;
      gbc_okButton.gridy = 10;
      contentPanel.add(okButton, gbc_okButton);
    }
    {
      keepWidthPanel = new JPanel();
      // A strut 760 pixels wide and 1 pixel high in row 11; with the 20-pixel left and right
      // borders, the content stays at least 800 pixels wide when pack resizes the dialog.
      keepWidthPanel.setPreferredSize(new Dimension(760, 1));
      GridBagConstraints gbc_keepWidthPanel = new GridBagConstraints();
      gbc_keepWidthPanel.gridx = 0;
      gbc_keepWidthPanel.gridy = 11;
      contentPanel.add(keepWidthPanel, gbc_keepWidthPanel);
    }

    initComponents();
  }

  /**
   * Must run after every control has been created: it groups the radios, sets the message font and
   * localizes the texts.
   */
  private void initComponents() {
    mPolicyGroup.add(mPolicyContinueRadio);
    mPolicyGroup.add(mPolicyOverwriteRadio);
    mPolicyGroup.add(mPolicyDisableNotifyRadio);
    UiUtil.changeFontStyles(mMessageLabel, Font.PLAIN, MESSAGE_FONT_SIZE);
    // Localization runs last so that it reaches every component added in the constructor.
    UiUtil.localizeComponents(this, Texts::get);
  }
}
