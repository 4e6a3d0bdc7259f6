/*
 * Shows a Swing window where the user edits the shared AppConfig settings and previews
 * screen-design choices as images, then either writes them to the config file or discards them.
 * The constructor builds every control and ends by localizing the texts. When the window opens,
 * WindowHandler copies the current AppConfig values into the controls and builds the design table
 * that updateDesign uses to choose a preview image. Save copies the control values back into
 * AppConfig and writes the file. Save, Cancel and closing the window all notify the main process
 * over IPC before disposing the frame. The mInitializing flag, shared by the open handler and the
 * combo listeners, stops previews from loading while the first values are being set.
 */
package com.brarivo.app.jbmplay.appsettings;

import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.BgaType;
import com.brarivo.app.jbmplay.global.Language;
import com.brarivo.app.jbmplay.global.SpDisplay;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.playback.KeySoundType;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.swing.NumericRangeFilter;
import com.brarivo.app.jbmplay.util.swing.UiUtil;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.logger.Log;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;

/**
 * Common settings frame.
 */
public class AppSettingsFrame extends JFrame {


  private static final long serialVersionUID = 1L;

  /** Suppresses design updates while the initial values are being set */
  private boolean mInitializing = false;

  /**
   * One previewable screen setting. designName is the image file prefix, comboBox1 gives the first
   * index in the file name, comboBox2 gives an optional second index and is null when the setting
   * has one control, and imageLabel receives the loaded picture. updateDesign looks a record up by
   * either combo and takes the first match, so a combo listed in two records would only ever
   * refresh the first.
   */
  private record Design(
      String designName,
      JComboBox<?> comboBox1,
      JComboBox<?> comboBox2,
      JLabel imageLabel) {
  }

  /** Design list */
  private List<Design> mDesigns;

  /** Content pane */
  private JPanel contentPane;

  // Generic settings
  private JLabel mGenericHeaderLabel;
  /**
   * Holds every Language constant. windowOpened selects the stored language by value rather than
   * by index, and SaveAction casts the selected item back to Language.
   */
  private JComboBox<Language> mLanguageCombo;
  /**
   * Cache time entered as text. Edits go through a NumericRangeFilter built from
   * AppConfig.cacheTime's bounds, and SaveAction reads the value with Long.parseLong.
   */
  private JTextField mCacheTimeText;
  /**
   * Cache capacity entered as text. It uses the same filter, focus and save handling as the cache
   * time field, but with AppConfig.cacheCapacity's bounds.
   */
  private JTextField mCacheCapacityText;
  private JCheckBox mVerifyAudioCheck;
  /**
   * Mapped to keySoundSwitch. A nonzero stored value shows as checked, and saving stores the
   * TAMBOURINE ordinal when checked or 0 when not.
   */
  private JCheckBox mKeySoundSwCheck;
  /**
   * Mapped to keySoundScratch in the same way as the switch checkbox, but saving stores the
   * HAND_CLAP ordinal.
   */
  private JCheckBox mKeySoundScrCheck;

  // BGA settings
  private JLabel mBgaHeaderLabel;
  /**
   * Holds every BgaType constant in declaration order. Its selected index is both the preview file
   * number and the position matched against the stored BgaType.
   */
  private JComboBox<BgaType> mBgaTypeCombo;
  /**
   * Label whose icon updateDesign replaces with the Bga preview for the selected index.
   */
  private JLabel mBgaImage;

  // SP display settings
  private JLabel mSpDisplayHeaderLabel;
  /**
   * Holds every SpDisplay constant. The stored value is matched by item, and the preview file uses
   * the index.
   */
  private JComboBox<SpDisplay> mSpDisplayCombo;
  private JLabel mSpDisplayImage;

  // Lane settings
  private JLabel mLaneHeaderLabel;
  /**
   * Items are the integers 1 to max + 1 from createIntCbModel. The config stores the zero-based
   * index, not the number shown.
   */
  private JComboBox<Integer> mLaneBrightnessCombo;
  private JLabel mLaneImage;

  // Notes settings
  private JLabel mNotesHeaderLabel;
  /**
   * Note thickness as an index into the 1 to max + 1 list. It feeds the single-index Notes
   * preview.
   */
  private JComboBox<Integer> mNoteThicknessCombo;
  private JLabel mNotesImage;

  // Key beam settings
  private JLabel mKeybeamHeaderLabel;
  /**
   * First of the two keybeam combos. Its index is the first number in the Keybeam preview file
   * name.
   */
  private JComboBox<Integer> mKeybeamLengthCombo;
  /**
   * Second keybeam combo. Its index is the second number in the same Keybeam preview file name, so
   * changing either combo reloads one shared image.
   */
  private JComboBox<Integer> mKeybeamOpacityCombo;
  private JLabel mKeybeamImage;

  // Bomb settings
  private JLabel mBombHeaderLabel;
  /**
   * First index of the two-number Bomb preview file name, stored as bombSize.
   */
  private JComboBox<Integer> mBombSizeCombo;
  /**
   * Second index of the Bomb preview file name, stored as bombOpacity.
   */
  private JComboBox<Integer> mBombOpacityCombo;
  private JLabel mBombImage;

  // Judgement settings
  private JLabel mJudgementHeaderLabel;
  /**
   * Judgement position index. It feeds the single-index Judgement preview and is stored as
   * judgementPosition.
   */
  private JComboBox<Integer> mJudgementPositionCombo;
  private JLabel mJudgementImage;


  //========================================================================
  //  INNER CLASSES
  //========================================================================

  /**
   * Window handler.
   */
  private class WindowHandler extends WindowAdapter {
    /**
     * Runs when the frame is first shown. The constructor has finished by then, so every control
     * field used here is already set.
     */
    @Override
    public void windowOpened(WindowEvent e) {
      Log.start();

      // Set before any selection changes. setSelectedItem and setSelectedIndex fire ActionEvents,
      // and without this flag ScreenDesignComboAction would call updateDesign while mDesigns is
      // still unassigned, and streaming that null list would throw.
      mInitializing = true;

      // Generic
      mLanguageCombo.setSelectedItem(AppConfig.displayLanguage.get());
      // The long is shown as plain decimal text. setText on these fields goes through the document
      // filter installed in the constructor, like any other edit.
      mCacheTimeText.setText(Long.toString(AppConfig.cacheTime.get()));
      mCacheCapacityText.setText(Long.toString(AppConfig.cacheCapacity.get()));
      mVerifyAudioCheck.setSelected(AppConfig.verifyAudio.get());
      // Only zero means off. Any other stored number checks the box, and saving rewrites it to the
      // TAMBOURINE ordinal.
      mKeySoundSwCheck.setSelected(AppConfig.keySoundSwitch.get() != 0);
      mKeySoundScrCheck.setSelected(AppConfig.keySoundScratch.get() != 0);

      // BGA
      mBgaTypeCombo.setSelectedItem(AppConfig.bgaType.get());

      // SP display
      mSpDisplayCombo.setSelectedItem(AppConfig.spDisplay.get());

      // The stored value is used directly as a zero-based index, narrowed with intValue. For
      // example, a laneBrightness of 2 selects the third item, which shows 3. An index outside 0
      // to getItemCount() - 1 other than -1 makes setSelectedIndex throw IllegalArgumentException.
      mLaneBrightnessCombo.setSelectedIndex(AppConfig.laneBrightness.get().intValue());
      // Same index mapping as lane brightness. createIntCbModel sized the list from
      // noteThickness's max, so every index from 0 to max has an item.
      mNoteThicknessCombo.setSelectedIndex(AppConfig.noteThickness.get().intValue());

      // Both keybeam combos are set before the design list exists. Their preview is loaded once
      // afterwards with both indexes.
      mKeybeamLengthCombo.setSelectedIndex(AppConfig.keybeamLength.get().intValue());
      mKeybeamOpacityCombo.setSelectedIndex(AppConfig.keybeamOpacity.get().intValue());

      // Bomb size and opacity are restored the same way. Their shared preview also waits for the
      // single pass after the design list is built.
      mBombSizeCombo.setSelectedIndex(AppConfig.bombSize.get().intValue());
      mBombOpacityCombo.setSelectedIndex(AppConfig.bombOpacity.get().intValue());

      // Last value restored. The design list built next refers to all seven design combos set
      // above.
      mJudgementPositionCombo.setSelectedIndex(AppConfig.judgementPosition.get().intValue());

      // Setup design list
      mDesigns = List.of(
          new Design("Bga",         mBgaTypeCombo,              null,                      mBgaImage),
          new Design("SpDisplay",   mSpDisplayCombo,            null,                      mSpDisplayImage),
          new Design("Lane",        mLaneBrightnessCombo,       null,                      mLaneImage),
          new Design("Notes",       mNoteThicknessCombo,        null,                      mNotesImage),
          new Design("Keybeam",     mKeybeamLengthCombo,        mKeybeamOpacityCombo,      mKeybeamImage),
          new Design("Bomb",        mBombSizeCombo,             mBombOpacityCombo,         mBombImage),
          new Design("Judgement",   mJudgementPositionCombo,    null,                      mJudgementImage));

      // Update design previews
      mDesigns.forEach(d -> updateDesign(d.comboBox1));

      // Cleared only after the forEach pass has called updateDesign directly for each record. One
      // call per record is enough because updateDesign reads both combos of a pair. From here on,
      // every user change refreshes its preview.
      mInitializing = false;

      Log.end();
    }

    /**
     * Handles the title-bar close exactly like Cancel: the main process is notified and nothing is
     * saved. It runs before the frame's DISPOSE_ON_CLOSE handling.
     */
    @Override
    public void windowClosing(WindowEvent e) {
      Log.start();
      cancelAndClose();
      Log.end();
    }
  }

  /**
   * Action for lost focus of numeric settings.
   */
  private class NumericTextLostFocusAction implements FocusListener {
    /** Default value */
    private long mDefaultValue;


    /**
     * @param defaultValue value set when the text is left empty
     */
    NumericTextLostFocusAction(long defaultValue) {
      // The fallback is fixed when the listener is created. The constructor passes the AppConfig
      // value current at that moment, so clearing the field and leaving it restores that value,
      // not the one saved later.
      mDefaultValue = defaultValue;
    }

    /**
     * Focus gain needs no handling. Only the moment focus leaves the field matters.
     */
    @Override
    public void focusGained(FocusEvent e) {
      Log.start();
      Log.end();
    }

    /**
     * Puts the fallback into a field left empty, so the text is never blank once focus has moved
     * away.
     */
    @Override
    public void focusLost(FocusEvent e) {
      Log.start();

      // The cast assumes the listener is attached only to JTextFields. The constructor adds it to
      // just the two cache fields.
      var tf = (JTextField) e.getComponent();
      String tx = tf.getText();
      // stripTrailing makes whitespace-only text count as empty: "  " becomes "" and is replaced,
      // while "30" is kept. No range check happens here; bounds are left to the document filter.
      if (tx.stripTrailing().isEmpty()) {
        // String.valueOf turns the long fallback into decimal text. For example, 60 becomes "60",
        // and it passes through the field's document filter like any setText.
        tf.setText(String.valueOf(mDefaultValue));
      }

      Log.end();
    }
  }

  /**
   * Action for screen design changed.
   */
  private class ScreenDesignComboAction implements ActionListener {
    /**
     * One instance per design combo. The event source tells updateDesign which Design record to
     * refresh.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      // Drops events fired while windowOpened sets the first values. The Log calls sit inside the
      // check, so suppressed events leave no log entries.
      if (!mInitializing) {
        Log.start();
        // The source is always a combo this listener was added to in the constructor, which is
        // what updateDesign matches against.
        updateDesign((JComponent) e.getSource());
        Log.end();
      }
    }
  }

  /**
   * Action performed on save button.
   */
  private class SaveAction implements ActionListener {
    /**
     * Copies control values into AppConfig, writes the file, notifies the main process and closes.
     * If the write fails it stops before the notification and leaves the window open.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      Log.start();

      // Update settings

      AppConfig.displayLanguage.set((Language) mLanguageCombo.getSelectedItem());
      // Long.parseLong throws NumberFormatException on empty or non-digit text. The numeric filter
      // and the focus-lost fallback are what keep these fields holding digits.
      AppConfig.cacheTime.set(Long.parseLong(mCacheTimeText.getText()));
      AppConfig.cacheCapacity.set(Long.parseLong(mCacheCapacityText.getText()));
      AppConfig.verifyAudio.set(mVerifyAudioCheck.isSelected());
      // Stores the TAMBOURINE constant's ordinal as a long when checked and 0 when not.
      // windowOpened reads any nonzero value as checked. Reordering KeySoundType's constants
      // changes the number written to the file.
      AppConfig.keySoundSwitch.set(mKeySoundSwCheck.isSelected()
          ? Integer.valueOf(KeySoundType.TAMBOURINE.ordinal()).longValue() : 0);
      // Same scheme with the HAND_CLAP ordinal for the scratch key sound, and 0 when unchecked.
      AppConfig.keySoundScratch.set(mKeySoundScrCheck.isSelected()
          ? Integer.valueOf(KeySoundType.HAND_CLAP.ordinal()).longValue() : 0);

      // The two models hold only BgaType and SpDisplay constants, so these casts match the item
      // types placed there in the constructor.
      AppConfig.bgaType.set((BgaType) mBgaTypeCombo.getSelectedItem());
      AppConfig.spDisplay.set((SpDisplay) mSpDisplayCombo.getSelectedItem());

      // The index is stored, not the displayed value: the item showing 3 stores 2. windowOpened
      // relies on this to reselect the same item.
      AppConfig.laneBrightness.set((long) mLaneBrightnessCombo.getSelectedIndex());
      AppConfig.noteThickness.set((long) mNoteThicknessCombo.getSelectedIndex());

      // Both keybeam indexes are stored as separate longs, even though they share one preview
      // image.
      AppConfig.keybeamLength.set((long) mKeybeamLengthCombo.getSelectedIndex());
      AppConfig.keybeamOpacity.set((long) mKeybeamOpacityCombo.getSelectedIndex());

      AppConfig.bombSize.set((long) mBombSizeCombo.getSelectedIndex());
      AppConfig.bombOpacity.set((long) mBombOpacityCombo.getSelectedIndex());

      // Last setting copied. Everything above is now in AppConfig's memory, whether or not the
      // file write below succeeds.
      AppConfig.judgementPosition.set((long) mJudgementPositionCombo.getSelectedIndex());

      // Save changes into file

      List<Object> appConfigList = Collections.emptyList();
      // appConfigList stays empty unless both the save and the conversion succeed. It later drives
      // the "saved" flag and the config dump in the log.
      try {
        // Writes the whole AppConfig, including the values just set, to the path given by
        // AppHome.appConfigPath().
        AppConfig.file().save(AppHome.appConfigPath());
        // Alternating key and value entries, copied into the close log between the "{" and "}"
        // markers.
        appConfigList = AppConfig.file().toKeyValueList();
      } catch (IOException ex) {
        // On failure the method returns here. The main process is not notified, the frame stays
        // open, and the values already set in AppConfig remain in memory.
        Log.stackTrace("Failed to write app config", ex);
        Log.end();
        return;
      }

      // Notify to the main process

      var sendExc = sendModifiedSettings();

      // Close form

      var keyValues = new ArrayList<>();
      // Builds a flat alternating key/value list for InfoLog. "saved" is true only when the config
      // list is non-empty, "notifyMain" is "OK" or the IPC exception's message, and "newConfig"
      // opens a brace group that is closed after the config pairs.
      keyValues.addAll(List.of(
          "saved", !appConfigList.isEmpty(),
          "notifyMain", Objects.isNull(sendExc) ? "OK" : sendExc.getMessage(),
          "newConfig", "{"));
      // Appends the config pairs unchanged, continuing the same alternating key/value order inside
      // the brace group.
      keyValues.addAll(appConfigList);
      keyValues.add("}");
      // One log entry records the save result, the IPC outcome and the full new config.
      InfoLog.out("Close AppSettings", keyValues);

      // The frame is disposed only on the successful-write path, after the main process has been
      // notified and the log entry written.
      dispose();

      Log.end();
    }
  }

  /**
   * Cancel action.
   */
  private class CancelAction implements ActionListener {
    /**
     * Discards edits: AppConfig and the config file are left untouched, but the main process is
     * still notified.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      Log.start();
      cancelAndClose();
      Log.end();
    }
  }


  //========================================================================
  //  PRIVATE METHODS
  //========================================================================

  /**
   * Update of design by screen design combo box.
   */
  private void updateDesign(JComponent c) {
    // Finds the Design whose first or second combo is c, builds a preview file name from the
    // selected indexes, and shows that image. A failed lookup or load leaves the label's current
    // icon unchanged.
    Log.start();

    // Find design
    Design design = mDesigns.stream()
        .filter(d -> (d.comboBox1 == c || d.comboBox2 == c))
        .findFirst()
        .orElse(null);
    // A component that is in no Design record ends the call with only a log entry, so no label is
    // changed.
    if (Objects.isNull(design)) {
      Log.end("Cancel: reason=Not found");
      return;
    }

    // Both combos are read together, so a change to either one of a pair rebuilds the same
    // two-number file name.
    final JComboBox<?> cb1 = design.comboBox1;
    final JComboBox<?> cb2 = design.comboBox2;

    // The empty start value is always replaced by one of the two branches below.
    String index = "";
    if (Objects.isNull(cb2)) {
      // Single-combo design: one index suffix. For example, Bga with index 1 gives "_1".
      index ="_%d".formatted(cb1.getSelectedIndex());
    } else {
      // Two-combo design: first index, then second. For example, Keybeam with length index 2 and
      // opacity index 0 gives "_2_0".
      index = "_%d_%d".formatted(cb1.getSelectedIndex(), cb2.getSelectedIndex());
    }

    // Load image

    try {
      // Joins prefix and suffix: "Keybeam" and "_2_0" give "Keybeam_2_0.png". A preview image has
      // to exist for every index combination the combos allow.
      var fileName = "%s%s.png".formatted(design.designName, index);
      // Absolute classpath path, for example "/assets/appsettings/Keybeam_2_0.png", resolved from
      // the classpath root because of the leading slash.
      var filePath = "%s/%s".formatted("/assets/appsettings", fileName);
      // getResourceAsStream returns null for an absent resource, and ImageIO.read rejects a null
      // input with an exception, so a missing image lands in the catch below.
      var image = ImageIO.read(getClass().getResourceAsStream(filePath));
      // Replaces any previous icon on the design's label with the newly decoded image.
      design.imageLabel.setIcon(new ImageIcon(image));
    } catch (Exception e) {
      // Catches every exception type, so a bad or missing image is logged and never propagates
      // into the Swing listener or into windowOpened's forEach.
      Log.stackTrace("Failed to load design image", e);
      Log.end("Cancel: reason=Failed to load image");
      return;
    }

    // Reached only after the icon has been set.
    Log.end("Updated '%s' design", design.designName);
  }

  /**
   * Send modified settings.
   * @return Exception if occurred, otherwise {@code null}.
   */
  private IOException sendModifiedSettings() {
    // Opens a client on the main process's socket path. Try-with-resources closes it whether the
    // exchange succeeds or throws.
    try (var client = new IpcClient(AppHome.mainSocketPath())) {
      Log.start();
      // Sends a ModifiedSettingsPacket, then reads a reply. Both calls run on the calling thread,
      // which for Save, Cancel and window closing is the Swing event thread.
      client.send(new ModifiedSettingsPacket());
      // The reply is only written to the debug log and does not change the result of this method.
      var resp = client.receive();
      Log.debug("Modified-settings: result=%s", resp);
    } catch (IOException e) {
      // An IOException from the client calls is returned instead of thrown, so callers still log
      // it and close the window.
      return e;
    } finally {
      // Runs on every exit, including the early return with the exception.
      Log.end();
    }
    // null means the packet was sent and a reply was received without an IOException.
    return null;
  }

  /**
   * Cancel and close.
   */
  private void cancelAndClose() {
    // Shared by the Cancel button and window closing. It notifies the main process, logs a close
    // entry with saved=false and the IPC result, and disposes the frame without touching AppConfig
    // or the file.
    Log.start();

    // Notify to the main process
    var sendExc = sendModifiedSettings();

    // Close form
    InfoLog.out("Close AppSettings", "saved", false,
        "notifyMain", Objects.isNull(sendExc) ? "OK" : sendExc.getMessage());
    // Closes after the log entry, whatever the IPC result.
    dispose();

    Log.end();
  }


  //========================================================================
  //  PUBLIC METHODS
  //========================================================================

  /**
   * Launch settings frame.
   */
  public static void launch() {
    // Logs the open, then reuses main. Each call creates a separate frame.
    InfoLog.out("Open AppSettings");
    // main never reads its arguments, so an empty array is enough.
    main(new String[0]);
  }

  /**
   * Launch the application.
   */
  public static void main(String[] args) {
    // Defers construction to the AWT event thread, where Swing components are built and shown.
    EventQueue.invokeLater(() -> {
      try {
        // The constructor builds the whole layout. Values are filled in by windowOpened once
        // setVisible shows the frame.
        AppSettingsFrame frame = new AppSettingsFrame();
        frame.setVisible(true);
      } catch (Exception e) {
        // A failure during construction is only printed to standard error, and no frame appears.
        e.printStackTrace();
      }
    });
  }

  /**
   * Create the frame.
   */
  public AppSettingsFrame()  {
    // Window settings
    var clazz = AppSettingsFrame.class;
    // The icon comes from the same /assets/appsettings resource folder as the design previews.
    var iconPath = "%s/WindowIcon.png".formatted("/assets/appsettings");
    setIconImage(Toolkit.getDefaultToolkit().getImage(clazz.getResource(iconPath)));
    // The title and every text below are keys between asterisks. initializeUi passes the whole
    // frame to UiUtil.localizeComponents with Texts::get once all components exist.
    setTitle("*ui.as.title*");
    // Closing disposes only this frame. The windowClosing listener runs first and performs the
    // cancel steps.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Minimum of 570 by 260 pixels. The settings scroll inside the pane, so the window can be far
    // shorter than its content.
    setMinimumSize(new Dimension(570, 260));
    // Opens at 100,100 with a size of 620 by 700 pixels.
    setBounds(100, 100, 620, 700);
    // windowOpened fills the controls and builds the design list; windowClosing behaves like
    // Cancel.
    addWindowListener(new WindowHandler());

    // Layout
    contentPane = new JPanel();
    // A 5-pixel margin on every side of the frame content.
    contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
    setContentPane(contentPane);
    // Two-row outer grid. Row 0, with weight 1.0, holds the scroll pane and takes all extra
    // height. Row 1, with weight 0, holds the buttons at their preferred height. The trailing
    // Double.MIN_VALUE entries are the usual final filler weights.
    GridBagLayout gbl_contentPane = new GridBagLayout();
    gbl_contentPane.columnWidths = new int[]{0, 0};
    gbl_contentPane.rowHeights = new int[]{0, 0, 0};
    gbl_contentPane.columnWeights = new double[]{1.0, Double.MIN_VALUE};
    gbl_contentPane.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    contentPane.setLayout(gbl_contentPane);

    JScrollPane scrollPane = new JScrollPane();
    // The vertical scrollbar is always shown, so the view width stays the same whether or not the
    // content overflows.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    // One unit step scrolls 24 pixels; JScrollBar's default unit increment is 1.
    scrollPane.getVerticalScrollBar().setUnitIncrement(24);
    GridBagConstraints gbc_scrollPane = new GridBagConstraints();
    gbc_scrollPane.fill = GridBagConstraints.BOTH;
    gbc_scrollPane.anchor = GridBagConstraints.NORTHWEST;
    gbc_scrollPane.gridx = 0;
    gbc_scrollPane.gridy = 0;
    contentPane.add(scrollPane, gbc_scrollPane);

    // basePanel is the scrolled view that holds every settings section in one column.
    JPanel basePanel = new JPanel();
    // Padding of 10 pixels left and right and 20 pixels below the last section; no extra top
    // padding.
    basePanel.setBorder(new EmptyBorder(0, 10, 20, 10));
    scrollPane.setViewportView(basePanel);
    // Sixteen rows in one column. Each section has a header row at an even gridy and a content row
    // at the next odd gridy, from Generic at 0 and 1 to Judgement at 14 and 15. A new section
    // needs longer row arrays and shifted gridy values.
    GridBagLayout gbl_basePanel = new GridBagLayout();
    gbl_basePanel.columnWidths = new int[]{0, 0};
    gbl_basePanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    gbl_basePanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
    gbl_basePanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
    basePanel.setLayout(gbl_basePanel);

    // Generic settings

    JPanel genericHeaderPanel = new JPanel();
    GridBagConstraints gbc_genericHeaderPanel = new GridBagConstraints();
    // The first header has 10 pixels above it, while later headers use 15 to separate them from
    // the section before.
    gbc_genericHeaderPanel.insets = new Insets(10, 0, 10, 0);
    gbc_genericHeaderPanel.anchor = GridBagConstraints.EAST;
    gbc_genericHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_genericHeaderPanel.gridx = 0;
    gbc_genericHeaderPanel.gridy = 0;
    basePanel.add(genericHeaderPanel, gbc_genericHeaderPanel);
    // Header pattern repeated in every section. Column 0 holds the label at its own width, and
    // column 1, with weight 1.0, holds a JSeparator stretched across the rest.
    GridBagLayout gbl_genericHeaderPanel = new GridBagLayout();
    gbl_genericHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_genericHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_genericHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_genericHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    genericHeaderPanel.setLayout(gbl_genericHeaderPanel);

    mGenericHeaderLabel = new JLabel("*ui.as.generic.header.label*");
    GridBagConstraints gbc_mGenericHeaderLabel = new GridBagConstraints();
    gbc_mGenericHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mGenericHeaderLabel.gridx = 0;
    gbc_mGenericHeaderLabel.gridy = 0;
    genericHeaderPanel.add(mGenericHeaderLabel, gbc_mGenericHeaderLabel);

    JSeparator genericHeaderLine = new JSeparator();
    GridBagConstraints gbc_genericHeaderLine = new GridBagConstraints();
    gbc_genericHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_genericHeaderLine.gridx = 1;
    gbc_genericHeaderLine.gridy = 0;
    genericHeaderPanel.add(genericHeaderLine, gbc_genericHeaderLine);

    JPanel genericContentPanel = new JPanel();
    GridBagConstraints gbc_genericContentPanel = new GridBagConstraints();
    // Generic content is indented 20 pixels on the left only, under its header line.
    gbc_genericContentPanel.insets = new Insets(0, 20, 0, 0);
    gbc_genericContentPanel.anchor = GridBagConstraints.EAST;
    gbc_genericContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_genericContentPanel.gridx = 0;
    gbc_genericContentPanel.gridy = 1;
    basePanel.add(genericContentPanel, gbc_genericContentPanel);
    GridBagLayout gbl_genericContentPanel = new GridBagLayout();
    // First column has a 140-pixel minimum, matching the label column of the design item panels so
    // labels line up down the page.
    gbl_genericContentPanel.columnWidths = new int[]{140, 0, 0};
    gbl_genericContentPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
    gbl_genericContentPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    // Row 3, the miscellaneous checkboxes, takes any extra vertical space in this panel.
    gbl_genericContentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
    genericContentPanel.setLayout(gbl_genericContentPanel);

    JLabel languageLabel = new JLabel("*ui.as.displang.label*");
    GridBagConstraints gbc_languageLabel = new GridBagConstraints();
    gbc_languageLabel.anchor = GridBagConstraints.WEST;
    gbc_languageLabel.insets = new Insets(0, 0, 5, 5);
    gbc_languageLabel.gridx = 0;
    gbc_languageLabel.gridy = 0;
    genericContentPanel.add(languageLabel, gbc_languageLabel);

    JPanel languagePanel = new JPanel();
    GridBagConstraints gbc_languagePanel = new GridBagConstraints();
    gbc_languagePanel.insets = new Insets(0, 0, 5, 0);
    gbc_languagePanel.fill = GridBagConstraints.BOTH;
    gbc_languagePanel.gridx = 1;
    gbc_languagePanel.gridy = 0;
    genericContentPanel.add(languagePanel, gbc_languagePanel);
    GridBagLayout gbl_languagePanel = new GridBagLayout();
    gbl_languagePanel.columnWidths = new int[]{0, 0, 0};
    gbl_languagePanel.rowHeights = new int[]{0, 0};
    gbl_languagePanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_languagePanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    languagePanel.setLayout(gbl_languagePanel);

    // The model holds every Language constant. windowOpened selects the stored one, and SaveAction
    // reads it back by cast.
    mLanguageCombo = new JComboBox<>();
    mLanguageCombo.setModel(new DefaultComboBoxModel<>(Language.values()));
    GridBagConstraints gbc_mLanguageCombo = new GridBagConstraints();
    gbc_mLanguageCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mLanguageCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mLanguageCombo.gridx = 0;
    gbc_mLanguageCombo.gridy = 0;
    languagePanel.add(mLanguageCombo, gbc_mLanguageCombo);

    // Shown beside the language combo in the same row of languagePanel.
    JLabel languageNoticeLabel = new JLabel("*ui.as.displang.notice.label*");
    GridBagConstraints gbc_languageNoticeLabel = new GridBagConstraints();
    gbc_languageNoticeLabel.gridx = 1;
    gbc_languageNoticeLabel.gridy = 0;
    languagePanel.add(languageNoticeLabel, gbc_languageNoticeLabel);

    JLabel cacheTimeLabel = new JLabel("*ui.as.cachetime.label*");
    GridBagConstraints gbc_cacheTimeLabel = new GridBagConstraints();
    gbc_cacheTimeLabel.anchor = GridBagConstraints.WEST;
    gbc_cacheTimeLabel.insets = new Insets(0, 0, 5, 5);
    gbc_cacheTimeLabel.gridx = 0;
    gbc_cacheTimeLabel.gridy = 1;
    genericContentPanel.add(cacheTimeLabel, gbc_cacheTimeLabel);

    JPanel cacheTimePanel = new JPanel();
    GridBagConstraints gbc_cacheTimePanel = new GridBagConstraints();
    gbc_cacheTimePanel.anchor = GridBagConstraints.WEST;
    gbc_cacheTimePanel.insets = new Insets(0, 0, 5, 0);
    // NONE keeps the cache time panel at its preferred width instead of stretching it across the
    // column.
    gbc_cacheTimePanel.fill = GridBagConstraints.NONE;
    gbc_cacheTimePanel.gridx = 1;
    gbc_cacheTimePanel.gridy = 1;
    genericContentPanel.add(cacheTimePanel, gbc_cacheTimePanel);
    GridBagLayout gbl_cacheTimePanel = new GridBagLayout();
    // 80-pixel minimum for the text field column, followed by the unit label.
    gbl_cacheTimePanel.columnWidths = new int[]{80, 0, 0};
    gbl_cacheTimePanel.rowHeights = new int[]{0, 0};
    gbl_cacheTimePanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_cacheTimePanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    cacheTimePanel.setLayout(gbl_cacheTimePanel);

    // The document filter is installed right after creation, so the initial setText in
    // windowOpened and every typed or pasted edit pass through it. The bounds are narrowed with
    // intValue.
    mCacheTimeText = new JTextField();
    ((AbstractDocument) mCacheTimeText.getDocument()).setDocumentFilter(
        new NumericRangeFilter(
            AppConfig.cacheTime.min().intValue(),
            AppConfig.cacheTime.max().intValue()));
    // The fallback is AppConfig.cacheTime.get() as it stands during construction.
    mCacheTimeText.addFocusListener(
        new NumericTextLostFocusAction(AppConfig.cacheTime.get()));
    GridBagConstraints gbc_mCacheTimeText = new GridBagConstraints();
    gbc_mCacheTimeText.fill = GridBagConstraints.HORIZONTAL;
    gbc_mCacheTimeText.insets = new Insets(0, 0, 0, 5);
    gbc_mCacheTimeText.gridx = 0;
    gbc_mCacheTimeText.gridy = 0;
    cacheTimePanel.add(mCacheTimeText, gbc_mCacheTimeText);

    JLabel cacheTimeUnitLabel = new JLabel("*ui.as.cachetime.unit.label*");
    GridBagConstraints gbc_cacheTimeUnitLabel = new GridBagConstraints();
    gbc_cacheTimeUnitLabel.gridx = 1;
    gbc_cacheTimeUnitLabel.gridy = 0;
    cacheTimePanel.add(cacheTimeUnitLabel, gbc_cacheTimeUnitLabel);

    JLabel cacheCapacityLabel = new JLabel("*ui.as.cachecap.label*");
    GridBagConstraints gbc_cacheCapacityLabel = new GridBagConstraints();
    gbc_cacheCapacityLabel.anchor = GridBagConstraints.WEST;
    gbc_cacheCapacityLabel.insets = new Insets(0, 0, 5, 5);
    gbc_cacheCapacityLabel.gridx = 0;
    gbc_cacheCapacityLabel.gridy = 2;
    genericContentPanel.add(cacheCapacityLabel, gbc_cacheCapacityLabel);

    // Same layout as the cache time row: an 80-pixel text column and a unit label, anchored west
    // in row 2.
    JPanel cacheCapacityPanel = new JPanel();
    GridBagConstraints gbc_cacheCapacityPanel = new GridBagConstraints();
    gbc_cacheCapacityPanel.insets = new Insets(0, 0, 5, 0);
    gbc_cacheCapacityPanel.anchor = GridBagConstraints.WEST;
    gbc_cacheCapacityPanel.gridx = 1;
    gbc_cacheCapacityPanel.gridy = 2;
    genericContentPanel.add(cacheCapacityPanel, gbc_cacheCapacityPanel);
    GridBagLayout gbl_cacheCapacityPanel = new GridBagLayout();
    gbl_cacheCapacityPanel.columnWidths = new int[]{80, 0, 0};
    gbl_cacheCapacityPanel.rowHeights = new int[]{0, 0};
    gbl_cacheCapacityPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_cacheCapacityPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    cacheCapacityPanel.setLayout(gbl_cacheCapacityPanel);

    // Filter bounds come from AppConfig.cacheCapacity and are narrowed with intValue, like the
    // cache time field.
    mCacheCapacityText = new JTextField();
    ((AbstractDocument) mCacheCapacityText.getDocument()).setDocumentFilter(
        new NumericRangeFilter(
            AppConfig.cacheCapacity.min().intValue(),
            AppConfig.cacheCapacity.max().intValue()));
    // The fallback for an emptied field is the capacity value at construction time.
    mCacheCapacityText.addFocusListener(
        new NumericTextLostFocusAction(AppConfig.cacheCapacity.get()));
    GridBagConstraints gbc_mCacheCapacityText = new GridBagConstraints();
    gbc_mCacheCapacityText.insets = new Insets(0, 0, 0, 5);
    gbc_mCacheCapacityText.fill = GridBagConstraints.HORIZONTAL;
    gbc_mCacheCapacityText.gridx = 0;
    gbc_mCacheCapacityText.gridy = 0;
    cacheCapacityPanel.add(mCacheCapacityText, gbc_mCacheCapacityText);

    JLabel cacheCapacityUnitLabel = new JLabel("*ui.as.cachecap.unit.label*");
    GridBagConstraints gbc_cacheCapacityUnitLabel = new GridBagConstraints();
    gbc_cacheCapacityUnitLabel.gridx = 1;
    gbc_cacheCapacityUnitLabel.gridy = 0;
    cacheCapacityPanel.add(cacheCapacityUnitLabel, gbc_cacheCapacityUnitLabel);

    JLabel miscLabel = new JLabel("*ui.as.misc.label*");
    GridBagConstraints gbc_miscLabel = new GridBagConstraints();
    // NORTHWEST with a 5-pixel top inset keeps the label at the top of the three-checkbox block
    // instead of centering it against all three rows.
    gbc_miscLabel.anchor = GridBagConstraints.NORTHWEST;
    gbc_miscLabel.insets = new Insets(5, 0, 0, 5);
    gbc_miscLabel.gridx = 0;
    gbc_miscLabel.gridy = 3;
    genericContentPanel.add(miscLabel, gbc_miscLabel);

    JPanel miscPanel = new JPanel();
    GridBagConstraints gbc_miscPanel = new GridBagConstraints();
    gbc_miscPanel.fill = GridBagConstraints.BOTH;
    gbc_miscPanel.gridx = 1;
    gbc_miscPanel.gridy = 3;
    genericContentPanel.add(miscPanel, gbc_miscPanel);
    GridBagLayout gbl_miscPanel = new GridBagLayout();
    gbl_miscPanel.columnWidths = new int[]{0, 0};
    gbl_miscPanel.rowHeights = new int[]{0, 0, 0};
    gbl_miscPanel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
    gbl_miscPanel.rowWeights = new double[]{0.0, 0.0, 0.0};
    miscPanel.setLayout(gbl_miscPanel);

    mVerifyAudioCheck = new JCheckBox("*ui.as.verifyaudio.check*");
    // Zero margins remove the checkbox's own padding, so the three boxes sit close together.
    mVerifyAudioCheck.setMargin(new Insets(0, 0, 0, 0));
    GridBagConstraints gbc_mVerifyAudioCheck = new GridBagConstraints();
    // A 3-pixel top inset on the first checkbox only.
    gbc_mVerifyAudioCheck.insets = new Insets(3, 0, 0, 0);
    gbc_mVerifyAudioCheck.anchor = GridBagConstraints.WEST;
    gbc_mVerifyAudioCheck.gridx = 0;
    gbc_mVerifyAudioCheck.gridy = 0;
    miscPanel.add(mVerifyAudioCheck, gbc_mVerifyAudioCheck);

    mKeySoundSwCheck = new JCheckBox("*ui.as.keysound.sw.check*");
    mKeySoundSwCheck.setMargin(new Insets(0, 0, 0, 0));
    GridBagConstraints gbc_mKeySoundSwCheck = new GridBagConstraints();
    gbc_mKeySoundSwCheck.insets = new Insets(0, 0, 0, 0);
    gbc_mKeySoundSwCheck.anchor = GridBagConstraints.WEST;
    gbc_mKeySoundSwCheck.gridx = 0;
    gbc_mKeySoundSwCheck.gridy = 1;
    miscPanel.add(mKeySoundSwCheck, gbc_mKeySoundSwCheck);

    mKeySoundScrCheck = new JCheckBox("*ui.as.keysound.scr.check*");
    mKeySoundScrCheck.setMargin(new Insets(0, 0, 0, 0));
    GridBagConstraints gbc_mKeySoundScrCheck = new GridBagConstraints();
    gbc_mKeySoundScrCheck.anchor = GridBagConstraints.WEST;
    gbc_mKeySoundScrCheck.gridx = 0;
    gbc_mKeySoundScrCheck.gridy = 2;
    miscPanel.add(mKeySoundScrCheck, gbc_mKeySoundScrCheck);

    // BGA settings

    JPanel bgaHeaderPanel = new JPanel();
    GridBagConstraints gbc_bgaHeaderPanel = new GridBagConstraints();
    // Each design section header has 15 pixels above and 10 below, spacing it from the section
    // before.
    gbc_bgaHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_bgaHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_bgaHeaderPanel.gridx = 0;
    gbc_bgaHeaderPanel.gridy = 2;
    basePanel.add(bgaHeaderPanel, gbc_bgaHeaderPanel);
    GridBagLayout gbl_bgaHeaderPanel = new GridBagLayout();
    gbl_bgaHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_bgaHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_bgaHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_bgaHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    bgaHeaderPanel.setLayout(gbl_bgaHeaderPanel);

    mBgaHeaderLabel = new JLabel("*ui.as.bga.header.label*");
    GridBagConstraints gbc_mBgaHeaderLabel = new GridBagConstraints();
    gbc_mBgaHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mBgaHeaderLabel.gridx = 0;
    gbc_mBgaHeaderLabel.gridy = 0;
    bgaHeaderPanel.add(mBgaHeaderLabel, gbc_mBgaHeaderLabel);

    JSeparator bgaHeaderLine = new JSeparator();
    GridBagConstraints gbc_bgaHeaderLine = new GridBagConstraints();
    gbc_bgaHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_bgaHeaderLine.gridx = 1;
    gbc_bgaHeaderLine.gridy = 0;
    bgaHeaderPanel.add(bgaHeaderLine, gbc_bgaHeaderLine);

    JPanel bgaContentPanel = new JPanel();
    GridBagConstraints gbc_bgaContentPanel = new GridBagConstraints();
    // Design sections indent 20 pixels on both sides, unlike the generic section, which indents
    // only on the left.
    gbc_bgaContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_bgaContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_bgaContentPanel.gridx = 0;
    gbc_bgaContentPanel.gridy = 3;
    basePanel.add(bgaContentPanel, gbc_bgaContentPanel);
    GridBagLayout gbl_bgaContentPanel = new GridBagLayout();
    gbl_bgaContentPanel.columnWidths = new int[]{0, 0, 0, 0};
    gbl_bgaContentPanel.rowHeights = new int[]{0, 0};
    // Column 0, with weight 1.0, takes the extra width and holds the west-anchored item panel;
    // column 1 holds the preview image at the right.
    gbl_bgaContentPanel.columnWeights = new double[]{1.0, 0.0, 0.0, Double.MIN_VALUE};
    gbl_bgaContentPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    bgaContentPanel.setLayout(gbl_bgaContentPanel);

    JPanel bgaItemPanel = new JPanel();
    GridBagConstraints gbc_bgaItemPanel = new GridBagConstraints();
    gbc_bgaItemPanel.anchor = GridBagConstraints.WEST;
    gbc_bgaItemPanel.insets = new Insets(0, 0, 0, 5);
    gbc_bgaItemPanel.gridx = 0;
    gbc_bgaItemPanel.gridy = 0;
    bgaContentPanel.add(bgaItemPanel, gbc_bgaItemPanel);
    GridBagLayout gbl_bgaItemPanel = new GridBagLayout();
    // A 140-pixel label column and a 110-pixel combo column, repeated in every design section so
    // the combos line up vertically.
    gbl_bgaItemPanel.columnWidths = new int[]{140, 110, 0};
    gbl_bgaItemPanel.rowHeights = new int[]{0, 0};
    gbl_bgaItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_bgaItemPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    bgaItemPanel.setLayout(gbl_bgaItemPanel);

    JLabel bgaTypeLabel = new JLabel("*ui.as.bgatype.label*");
    GridBagConstraints gbc_bgaTypeLabel = new GridBagConstraints();
    gbc_bgaTypeLabel.anchor = GridBagConstraints.WEST;
    gbc_bgaTypeLabel.insets = new Insets(0, 0, 0, 5);
    gbc_bgaTypeLabel.gridx = 0;
    gbc_bgaTypeLabel.gridy = 0;
    bgaItemPanel.add(bgaTypeLabel, gbc_bgaTypeLabel);

    mBgaTypeCombo = new JComboBox<>();
    mBgaTypeCombo.setModel(new DefaultComboBoxModel<>(BgaType.values()));
    // The listener is attached after the model is set. From then on, each selection change
    // refreshes the preview unless mInitializing is set.
    mBgaTypeCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mBgaTypeCombo = new GridBagConstraints();
    gbc_mBgaTypeCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mBgaTypeCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mBgaTypeCombo.gridx = 1;
    gbc_mBgaTypeCombo.gridy = 0;
    bgaItemPanel.add(mBgaTypeCombo, gbc_mBgaTypeCombo);

    // Starts empty. updateDesign sets its icon from the Bga preview file.
    mBgaImage = new JLabel("");
    GridBagConstraints gbc_mBgaImage = new GridBagConstraints();
    gbc_mBgaImage.gridx = 1;
    gbc_mBgaImage.gridy = 0;
    bgaContentPanel.add(mBgaImage, gbc_mBgaImage);

    // SP display settings

    JPanel spDisplayHeaderPanel = new JPanel();
    GridBagConstraints gbc_spDisplayHeaderPanel = new GridBagConstraints();
    gbc_spDisplayHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_spDisplayHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_spDisplayHeaderPanel.gridx = 0;
    gbc_spDisplayHeaderPanel.gridy = 4;
    basePanel.add(spDisplayHeaderPanel, gbc_spDisplayHeaderPanel);
    GridBagLayout gbl_spDisplayHeaderPanel = new GridBagLayout();
    gbl_spDisplayHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_spDisplayHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_spDisplayHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_spDisplayHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    spDisplayHeaderPanel.setLayout(gbl_spDisplayHeaderPanel);

    mSpDisplayHeaderLabel = new JLabel("*ui.as.spdisp.header.label*");
    GridBagConstraints gbc_mSpDisplayHeaderLabel = new GridBagConstraints();
    gbc_mSpDisplayHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mSpDisplayHeaderLabel.gridx = 0;
    gbc_mSpDisplayHeaderLabel.gridy = 0;
    spDisplayHeaderPanel.add(mSpDisplayHeaderLabel, gbc_mSpDisplayHeaderLabel);

    JSeparator spDisplayLine = new JSeparator();
    GridBagConstraints gbc_spDisplayLine = new GridBagConstraints();
    gbc_spDisplayLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_spDisplayLine.gridx = 1;
    gbc_spDisplayLine.gridy = 0;
    spDisplayHeaderPanel.add(spDisplayLine, gbc_spDisplayLine);

    JPanel spDisplayContentPanel = new JPanel();
    GridBagConstraints gbc_spDisplayContentPanel = new GridBagConstraints();
    gbc_spDisplayContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_spDisplayContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_spDisplayContentPanel.gridx = 0;
    gbc_spDisplayContentPanel.gridy = 5;
    basePanel.add(spDisplayContentPanel, gbc_spDisplayContentPanel);
    GridBagLayout gbl_spDisplayContentPanel = new GridBagLayout();
    gbl_spDisplayContentPanel.columnWidths = new int[]{0, 0};
    gbl_spDisplayContentPanel.rowHeights = new int[]{0, 0};
    gbl_spDisplayContentPanel.columnWeights = new double[]{1.0, 0.0};
    gbl_spDisplayContentPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    spDisplayContentPanel.setLayout(gbl_spDisplayContentPanel);

    JPanel spDisplayItemPanel = new JPanel();
    GridBagConstraints gbc_spDisplayItemPanel = new GridBagConstraints();
    gbc_spDisplayItemPanel.anchor = GridBagConstraints.WEST;
    gbc_spDisplayItemPanel.gridx = 0;
    gbc_spDisplayItemPanel.gridy = 0;
    spDisplayContentPanel.add(spDisplayItemPanel, gbc_spDisplayItemPanel);
    GridBagLayout gbl_spDisplayItemPanel = new GridBagLayout();
    gbl_spDisplayItemPanel.columnWidths = new int[]{140, 110, 0};
    gbl_spDisplayItemPanel.rowHeights = new int[]{0, 0};
    gbl_spDisplayItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_spDisplayItemPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    spDisplayItemPanel.setLayout(gbl_spDisplayItemPanel);

    JLabel spDisplayLabel = new JLabel("*ui.as.spdisp.label*");
    GridBagConstraints gbc_spDisplayLabel = new GridBagConstraints();
    gbc_spDisplayLabel.anchor = GridBagConstraints.WEST;
    gbc_spDisplayLabel.insets = new Insets(0, 0, 0, 5);
    gbc_spDisplayLabel.gridx = 0;
    gbc_spDisplayLabel.gridy = 0;
    spDisplayItemPanel.add(spDisplayLabel, gbc_spDisplayLabel);

    mSpDisplayCombo = new JComboBox<>();
    // Same model and listener setup as the BGA combo, using the SpDisplay constants.
    mSpDisplayCombo.setModel(new DefaultComboBoxModel<>(SpDisplay.values()));
    mSpDisplayCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mSpDisplayCombo = new GridBagConstraints();
    gbc_mSpDisplayCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mSpDisplayCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mSpDisplayCombo.gridx = 1;
    gbc_mSpDisplayCombo.gridy = 0;
    spDisplayItemPanel.add(mSpDisplayCombo, gbc_mSpDisplayCombo);

    // Preview label in column 1 of the SP display content panel, filled by updateDesign.
    mSpDisplayImage = new JLabel("");
    GridBagConstraints gbc_mSpDisplayImage = new GridBagConstraints();
    gbc_mSpDisplayImage.gridx = 1;
    gbc_mSpDisplayImage.gridy = 0;
    spDisplayContentPanel.add(mSpDisplayImage, gbc_mSpDisplayImage);

    // Lane settings

    JPanel laneHeaderPanel = new JPanel();
    GridBagConstraints gbc_laneHeaderPanel = new GridBagConstraints();
    gbc_laneHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_laneHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_laneHeaderPanel.gridx = 0;
    gbc_laneHeaderPanel.gridy = 6;
    basePanel.add(laneHeaderPanel, gbc_laneHeaderPanel);
    GridBagLayout gbl_laneHeaderPanel = new GridBagLayout();
    gbl_laneHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_laneHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_laneHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_laneHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    laneHeaderPanel.setLayout(gbl_laneHeaderPanel);

    mLaneHeaderLabel = new JLabel("*ui.as.lane.header.label*");
    GridBagConstraints gbc_mLaneHeaderLabel = new GridBagConstraints();
    gbc_mLaneHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mLaneHeaderLabel.gridx = 0;
    gbc_mLaneHeaderLabel.gridy = 0;
    laneHeaderPanel.add(mLaneHeaderLabel, gbc_mLaneHeaderLabel);

    JSeparator laneHeaderLine = new JSeparator();
    GridBagConstraints gbc_laneHeaderLine = new GridBagConstraints();
    gbc_laneHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_laneHeaderLine.gridx = 1;
    gbc_laneHeaderLine.gridy = 0;
    laneHeaderPanel.add(laneHeaderLine, gbc_laneHeaderLine);

    JPanel laneContentPanel = new JPanel();
    GridBagConstraints gbc_laneContentPanel = new GridBagConstraints();
    gbc_laneContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_laneContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_laneContentPanel.gridx = 0;
    gbc_laneContentPanel.gridy = 7;
    basePanel.add(laneContentPanel, gbc_laneContentPanel);
    GridBagLayout gbl_laneContentPanel = new GridBagLayout();
    gbl_laneContentPanel.columnWidths = new int[]{0, 0, 0};
    gbl_laneContentPanel.rowHeights = new int[]{0, 0};
    gbl_laneContentPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    gbl_laneContentPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    laneContentPanel.setLayout(gbl_laneContentPanel);

    JPanel laneItemPanel = new JPanel();
    GridBagConstraints gbc_laneItemPanel = new GridBagConstraints();
    gbc_laneItemPanel.anchor = GridBagConstraints.WEST;
    gbc_laneItemPanel.gridx = 0;
    gbc_laneItemPanel.gridy = 0;
    laneContentPanel.add(laneItemPanel, gbc_laneItemPanel);
    GridBagLayout gbl_laneItemPanel = new GridBagLayout();
    gbl_laneItemPanel.columnWidths = new int[]{140, 110, 0};
    gbl_laneItemPanel.rowHeights = new int[]{0, 0};
    gbl_laneItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_laneItemPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    laneItemPanel.setLayout(gbl_laneItemPanel);

    JLabel laneBrightnessLabel = new JLabel("*ui.as.lanebright.label*");
    GridBagConstraints gbc_laneBrightnessLabel = new GridBagConstraints();
    gbc_laneBrightnessLabel.insets = new Insets(0, 0, 0, 5);
    gbc_laneBrightnessLabel.anchor = GridBagConstraints.WEST;
    gbc_laneBrightnessLabel.gridx = 0;
    gbc_laneBrightnessLabel.gridy = 0;
    laneItemPanel.add(laneBrightnessLabel, gbc_laneBrightnessLabel);

    mLaneBrightnessCombo = new JComboBox<>();
    // createIntCbModel(max) gives items 1 to max + 1, so every stored index from 0 to max has a
    // matching item.
    mLaneBrightnessCombo.setModel(createIntCbModel(AppConfig.laneBrightness.max()));
    mLaneBrightnessCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mLaneBrightnessCombo = new GridBagConstraints();
    gbc_mLaneBrightnessCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mLaneBrightnessCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mLaneBrightnessCombo.gridx = 1;
    gbc_mLaneBrightnessCombo.gridy = 0;
    laneItemPanel.add(mLaneBrightnessCombo, gbc_mLaneBrightnessCombo);

    // Lane preview. Its file name has one index, taken from the brightness combo.
    mLaneImage = new JLabel("");
    GridBagConstraints gbc_mLaneImage = new GridBagConstraints();
    gbc_mLaneImage.gridx = 1;
    gbc_mLaneImage.gridy = 0;
    laneContentPanel.add(mLaneImage, gbc_mLaneImage);

    // Notes settings

    JPanel notesHeaderPanel = new JPanel();
    GridBagConstraints gbc_notesHeaderPanel = new GridBagConstraints();
    gbc_notesHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_notesHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_notesHeaderPanel.gridx = 0;
    gbc_notesHeaderPanel.gridy = 8;
    basePanel.add(notesHeaderPanel, gbc_notesHeaderPanel);
    GridBagLayout gbl_notesHeaderPanel = new GridBagLayout();
    gbl_notesHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_notesHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_notesHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_notesHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    notesHeaderPanel.setLayout(gbl_notesHeaderPanel);

    mNotesHeaderLabel = new JLabel("*ui.as.notes.header.label*");
    GridBagConstraints gbc_mNotesHeaderLabel = new GridBagConstraints();
    gbc_mNotesHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mNotesHeaderLabel.gridx = 0;
    gbc_mNotesHeaderLabel.gridy = 0;
    notesHeaderPanel.add(mNotesHeaderLabel, gbc_mNotesHeaderLabel);

    JSeparator notesHeaderLine = new JSeparator();
    GridBagConstraints gbc_notesHeaderLine = new GridBagConstraints();
    gbc_notesHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_notesHeaderLine.gridx = 1;
    gbc_notesHeaderLine.gridy = 0;
    notesHeaderPanel.add(notesHeaderLine, gbc_notesHeaderLine);

    JPanel notesContentPanel = new JPanel();
    GridBagConstraints gbc_notesContentPanel = new GridBagConstraints();
    gbc_notesContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_notesContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_notesContentPanel.gridx = 0;
    gbc_notesContentPanel.gridy = 9;
    basePanel.add(notesContentPanel, gbc_notesContentPanel);
    GridBagLayout gbl_notesContentPanel = new GridBagLayout();
    gbl_notesContentPanel.columnWidths = new int[]{0, 0, 0};
    gbl_notesContentPanel.rowHeights = new int[]{0, 0};
    gbl_notesContentPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    gbl_notesContentPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    notesContentPanel.setLayout(gbl_notesContentPanel);

    JPanel notesItemPanel = new JPanel();
    GridBagConstraints gbc_notesItemPanel = new GridBagConstraints();
    gbc_notesItemPanel.anchor = GridBagConstraints.WEST;
    gbc_notesItemPanel.gridx = 0;
    gbc_notesItemPanel.gridy = 0;
    notesContentPanel.add(notesItemPanel, gbc_notesItemPanel);
    GridBagLayout gbl_notesItemPanel = new GridBagLayout();
    gbl_notesItemPanel.columnWidths = new int[]{140, 110, 0};
    gbl_notesItemPanel.rowHeights = new int[]{0, 0};
    gbl_notesItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_notesItemPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    notesItemPanel.setLayout(gbl_notesItemPanel);

    JLabel noteThicknessLabel = new JLabel("*ui.as.notethick.label*");
    GridBagConstraints gbc_noteThicknessLabel = new GridBagConstraints();
    gbc_noteThicknessLabel.anchor = GridBagConstraints.WEST;
    gbc_noteThicknessLabel.insets = new Insets(0, 0, 0, 5);
    gbc_noteThicknessLabel.gridx = 0;
    gbc_noteThicknessLabel.gridy = 0;
    notesItemPanel.add(noteThicknessLabel, gbc_noteThicknessLabel);

    mNoteThicknessCombo = new JComboBox<>();
    // Sized from noteThickness's max in the same way as lane brightness.
    mNoteThicknessCombo.setModel(createIntCbModel(AppConfig.noteThickness.max()));
    mNoteThicknessCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mNotesThicknessCombo = new GridBagConstraints();
    gbc_mNotesThicknessCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mNotesThicknessCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mNotesThicknessCombo.gridx = 1;
    gbc_mNotesThicknessCombo.gridy = 0;
    notesItemPanel.add(mNoteThicknessCombo, gbc_mNotesThicknessCombo);

    mNotesImage = new JLabel("");
    GridBagConstraints gbc_mNotesImage = new GridBagConstraints();
    gbc_mNotesImage.gridx = 1;
    gbc_mNotesImage.gridy = 0;
    notesContentPanel.add(mNotesImage, gbc_mNotesImage);

    // Key beam settings

    JPanel keybeamHeaderPanel = new JPanel();
    GridBagConstraints gbc_keybeamHeaderPanel = new GridBagConstraints();
    gbc_keybeamHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_keybeamHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_keybeamHeaderPanel.gridx = 0;
    gbc_keybeamHeaderPanel.gridy = 10;
    basePanel.add(keybeamHeaderPanel, gbc_keybeamHeaderPanel);
    GridBagLayout gbl_keybeamHeaderPanel = new GridBagLayout();
    gbl_keybeamHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_keybeamHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_keybeamHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_keybeamHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    keybeamHeaderPanel.setLayout(gbl_keybeamHeaderPanel);

    mKeybeamHeaderLabel = new JLabel("*ui.as.keybeam.header.label*");
    GridBagConstraints gbc_mKeybeamHeaderLabel = new GridBagConstraints();
    gbc_mKeybeamHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mKeybeamHeaderLabel.gridx = 0;
    gbc_mKeybeamHeaderLabel.gridy = 0;
    keybeamHeaderPanel.add(mKeybeamHeaderLabel, gbc_mKeybeamHeaderLabel);

    JSeparator keybeamHeaderLine = new JSeparator();
    GridBagConstraints gbc_keybeamHeaderLine = new GridBagConstraints();
    gbc_keybeamHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_keybeamHeaderLine.gridx = 1;
    gbc_keybeamHeaderLine.gridy = 0;
    keybeamHeaderPanel.add(keybeamHeaderLine, gbc_keybeamHeaderLine);

    JPanel keybeamContentPanel = new JPanel();
    GridBagConstraints gbc_keybeamContentPanel = new GridBagConstraints();
    gbc_keybeamContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_keybeamContentPanel.fill = GridBagConstraints.BOTH;
    gbc_keybeamContentPanel.gridx = 0;
    gbc_keybeamContentPanel.gridy = 11;
    basePanel.add(keybeamContentPanel, gbc_keybeamContentPanel);
    GridBagLayout gbl_keybeamContentPanel = new GridBagLayout();
    gbl_keybeamContentPanel.columnWidths = new int[]{0, 0, 0};
    gbl_keybeamContentPanel.rowHeights = new int[]{0, 0};
    gbl_keybeamContentPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    gbl_keybeamContentPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    keybeamContentPanel.setLayout(gbl_keybeamContentPanel);

    JPanel keybeamItemPanel = new JPanel();
    GridBagConstraints gbc_keybeamItemPanel = new GridBagConstraints();
    gbc_keybeamItemPanel.anchor = GridBagConstraints.WEST;
    gbc_keybeamItemPanel.gridx = 0;
    gbc_keybeamItemPanel.gridy = 0;
    keybeamContentPanel.add(keybeamItemPanel, gbc_keybeamItemPanel);
    GridBagLayout gbl_keybeamItemPanel = new GridBagLayout();
    gbl_keybeamItemPanel.columnWidths = new int[]{140, 110, 0};
    // Two rows: length at row 0 and opacity at row 1. The 5-pixel bottom insets on row 0 space
    // them apart.
    gbl_keybeamItemPanel.rowHeights = new int[]{0, 0, 0};
    gbl_keybeamItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_keybeamItemPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    keybeamItemPanel.setLayout(gbl_keybeamItemPanel);

    JLabel keybeamLengthLabel = new JLabel("*ui.as.keybeamlen.label*");
    GridBagConstraints gbc_keybeamLengthLabel = new GridBagConstraints();
    gbc_keybeamLengthLabel.anchor = GridBagConstraints.WEST;
    gbc_keybeamLengthLabel.insets = new Insets(0, 0, 5, 5);
    gbc_keybeamLengthLabel.gridx = 0;
    gbc_keybeamLengthLabel.gridy = 0;
    keybeamItemPanel.add(keybeamLengthLabel, gbc_keybeamLengthLabel);

    mKeybeamLengthCombo = new JComboBox<>();
    // First index of the Keybeam preview name. Both keybeam combos share one
    // ScreenDesignComboAction-driven refresh path.
    mKeybeamLengthCombo.setModel(createIntCbModel(AppConfig.keybeamLength.max()));
    mKeybeamLengthCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mKeybeamLengthCombo = new GridBagConstraints();
    gbc_mKeybeamLengthCombo.insets = new Insets(0, 0, 5, 5);
    gbc_mKeybeamLengthCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mKeybeamLengthCombo.gridx = 1;
    gbc_mKeybeamLengthCombo.gridy = 0;
    keybeamItemPanel.add(mKeybeamLengthCombo, gbc_mKeybeamLengthCombo);

    JLabel keybeamOpacityLabel = new JLabel("*ui.as.keybeamopacity.label*");
    GridBagConstraints gbc_keybeamOpacityLabel = new GridBagConstraints();
    gbc_keybeamOpacityLabel.anchor = GridBagConstraints.WEST;
    gbc_keybeamOpacityLabel.insets = new Insets(0, 0, 0, 5);
    gbc_keybeamOpacityLabel.gridx = 0;
    gbc_keybeamOpacityLabel.gridy = 1;
    keybeamItemPanel.add(keybeamOpacityLabel, gbc_keybeamOpacityLabel);

    mKeybeamOpacityCombo = new JComboBox<>();
    // Second index of the Keybeam preview name. Its own listener instance refreshes the same
    // Design record as the length combo.
    mKeybeamOpacityCombo.setModel(createIntCbModel(AppConfig.keybeamOpacity.max()));
    mKeybeamOpacityCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mKeybeamOpacityCombo = new GridBagConstraints();
    gbc_mKeybeamOpacityCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mKeybeamOpacityCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mKeybeamOpacityCombo.gridx = 1;
    gbc_mKeybeamOpacityCombo.gridy = 1;
    keybeamItemPanel.add(mKeybeamOpacityCombo, gbc_mKeybeamOpacityCombo);

    // One preview for both keybeam combos. It sits at row 0 of the content panel, beside an item
    // panel two rows tall.
    mKeybeamImage = new JLabel("");
    GridBagConstraints gbc_mKeybeamImage = new GridBagConstraints();
    gbc_mKeybeamImage.gridx = 1;
    gbc_mKeybeamImage.gridy = 0;
    keybeamContentPanel.add(mKeybeamImage, gbc_mKeybeamImage);

    // Bomb settings

    JPanel bombHeaderPanel = new JPanel();
    GridBagConstraints gbc_bombHeaderPanel = new GridBagConstraints();
    gbc_bombHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_bombHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_bombHeaderPanel.gridx = 0;
    gbc_bombHeaderPanel.gridy = 12;
    basePanel.add(bombHeaderPanel, gbc_bombHeaderPanel);
    GridBagLayout gbl_bombHeaderPanel = new GridBagLayout();
    gbl_bombHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_bombHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_bombHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_bombHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    bombHeaderPanel.setLayout(gbl_bombHeaderPanel);

    mBombHeaderLabel = new JLabel("*ui.as.bomb.header.label*");
    GridBagConstraints gbc_mBombHeaderLabel = new GridBagConstraints();
    gbc_mBombHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mBombHeaderLabel.gridx = 0;
    gbc_mBombHeaderLabel.gridy = 0;
    bombHeaderPanel.add(mBombHeaderLabel, gbc_mBombHeaderLabel);

    JSeparator bombHeaderLine = new JSeparator();
    GridBagConstraints gbc_bombHeaderLine = new GridBagConstraints();
    gbc_bombHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_bombHeaderLine.gridx = 1;
    gbc_bombHeaderLine.gridy = 0;
    bombHeaderPanel.add(bombHeaderLine, gbc_bombHeaderLine);

    JPanel bombContentPanel = new JPanel();
    GridBagConstraints gbc_bombContentPanel = new GridBagConstraints();
    gbc_bombContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_bombContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_bombContentPanel.gridx = 0;
    gbc_bombContentPanel.gridy = 13;
    basePanel.add(bombContentPanel, gbc_bombContentPanel);
    GridBagLayout gbl_bombContentPanel = new GridBagLayout();
    gbl_bombContentPanel.columnWidths = new int[]{0, 0, 0};
    gbl_bombContentPanel.rowHeights = new int[]{0, 0};
    gbl_bombContentPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    gbl_bombContentPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    bombContentPanel.setLayout(gbl_bombContentPanel);

    JPanel bombItemPanel = new JPanel();
    GridBagConstraints gbc_bombItemPanel = new GridBagConstraints();
    gbc_bombItemPanel.anchor = GridBagConstraints.WEST;
    gbc_bombItemPanel.gridx = 0;
    gbc_bombItemPanel.gridy = 0;
    bombContentPanel.add(bombItemPanel, gbc_bombItemPanel);
    GridBagLayout gbl_bombItemPanel = new GridBagLayout();
    gbl_bombItemPanel.columnWidths = new int[]{140, 110, 0};
    // Two rows, size above opacity, like the keybeam item panel.
    gbl_bombItemPanel.rowHeights = new int[]{0, 0, 0};
    gbl_bombItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_bombItemPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    bombItemPanel.setLayout(gbl_bombItemPanel);

    JLabel bombSizeLabel = new JLabel("*ui.as.bombsize.label*");
    GridBagConstraints gbc_bombSizeLabel = new GridBagConstraints();
    gbc_bombSizeLabel.insets = new Insets(0, 0, 5, 5);
    gbc_bombSizeLabel.anchor = GridBagConstraints.WEST;
    gbc_bombSizeLabel.gridx = 0;
    gbc_bombSizeLabel.gridy = 0;
    bombItemPanel.add(bombSizeLabel, gbc_bombSizeLabel);

    mBombSizeCombo = new JComboBox<>();
    // First index of the Bomb preview name, sized from bombSize's max.
    mBombSizeCombo.setModel(createIntCbModel(AppConfig.bombSize.max()));
    mBombSizeCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mBombSizeCombo = new GridBagConstraints();
    gbc_mBombSizeCombo.insets = new Insets(0, 0, 5, 5);
    gbc_mBombSizeCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mBombSizeCombo.gridx = 1;
    gbc_mBombSizeCombo.gridy = 0;
    bombItemPanel.add(mBombSizeCombo, gbc_mBombSizeCombo);

    JLabel bombOpacityLabel = new JLabel("*ui.as.bombopacity.label*");
    GridBagConstraints gbc_bombOpacityLabel = new GridBagConstraints();
    gbc_bombOpacityLabel.anchor = GridBagConstraints.WEST;
    gbc_bombOpacityLabel.insets = new Insets(0, 0, 0, 5);
    gbc_bombOpacityLabel.gridx = 0;
    gbc_bombOpacityLabel.gridy = 1;
    bombItemPanel.add(bombOpacityLabel, gbc_bombOpacityLabel);

    mBombOpacityCombo = new JComboBox<>();
    // Second index of the Bomb preview name, sized from bombOpacity's max.
    mBombOpacityCombo.setModel(createIntCbModel(AppConfig.bombOpacity.max()));
    mBombOpacityCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mBombOpacityCombo = new GridBagConstraints();
    gbc_mBombOpacityCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mBombOpacityCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mBombOpacityCombo.gridx = 1;
    gbc_mBombOpacityCombo.gridy = 1;
    bombItemPanel.add(mBombOpacityCombo, gbc_mBombOpacityCombo);

    // One preview for both bomb combos, loaded from a two-index file name.
    mBombImage = new JLabel("");
    GridBagConstraints gbc_mBombImage = new GridBagConstraints();
    gbc_mBombImage.gridx = 1;
    gbc_mBombImage.gridy = 0;
    bombContentPanel.add(mBombImage, gbc_mBombImage);

    // Judgement settings

    JPanel judgementHeaderPanel = new JPanel();
    GridBagConstraints gbc_judgementHeaderPanel = new GridBagConstraints();
    gbc_judgementHeaderPanel.insets = new Insets(15, 0, 10, 0);
    gbc_judgementHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_judgementHeaderPanel.gridx = 0;
    gbc_judgementHeaderPanel.gridy = 14;
    basePanel.add(judgementHeaderPanel, gbc_judgementHeaderPanel);
    GridBagLayout gbl_judgementHeaderPanel = new GridBagLayout();
    gbl_judgementHeaderPanel.columnWidths = new int[]{0, 0, 0};
    gbl_judgementHeaderPanel.rowHeights = new int[]{0, 0};
    gbl_judgementHeaderPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_judgementHeaderPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    judgementHeaderPanel.setLayout(gbl_judgementHeaderPanel);

    mJudgementHeaderLabel = new JLabel("*ui.as.judgement.header.label*");
    GridBagConstraints gbc_mJudgementHeaderLabel = new GridBagConstraints();
    gbc_mJudgementHeaderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_mJudgementHeaderLabel.gridx = 0;
    gbc_mJudgementHeaderLabel.gridy = 0;
    judgementHeaderPanel.add(mJudgementHeaderLabel, gbc_mJudgementHeaderLabel);

    JSeparator judgementHeaderLine = new JSeparator();
    GridBagConstraints gbc_judgementHeaderLine = new GridBagConstraints();
    gbc_judgementHeaderLine.fill = GridBagConstraints.HORIZONTAL;
    gbc_judgementHeaderLine.gridx = 1;
    gbc_judgementHeaderLine.gridy = 0;
    judgementHeaderPanel.add(judgementHeaderLine, gbc_judgementHeaderLine);

    JPanel judgementContentPanel = new JPanel();
    GridBagConstraints gbc_judgementContentPanel = new GridBagConstraints();
    gbc_judgementContentPanel.insets = new Insets(0, 20, 0, 20);
    gbc_judgementContentPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_judgementContentPanel.gridx = 0;
    gbc_judgementContentPanel.gridy = 15;
    basePanel.add(judgementContentPanel, gbc_judgementContentPanel);
    GridBagLayout gbl_judgementContentPanel = new GridBagLayout();
    gbl_judgementContentPanel.columnWidths = new int[]{0, 0, 0};
    gbl_judgementContentPanel.rowHeights = new int[]{0, 0};
    gbl_judgementContentPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    gbl_judgementContentPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    judgementContentPanel.setLayout(gbl_judgementContentPanel);

    JPanel judgementItemPanel = new JPanel();
    GridBagConstraints gbc_judgementItemPanel = new GridBagConstraints();
    gbc_judgementItemPanel.anchor = GridBagConstraints.WEST;
    gbc_judgementItemPanel.gridx = 0;
    gbc_judgementItemPanel.gridy = 0;
    judgementContentPanel.add(judgementItemPanel, gbc_judgementItemPanel);
    GridBagLayout gbl_judgementItemPanel = new GridBagLayout();
    gbl_judgementItemPanel.columnWidths = new int[]{140, 110, 0};
    gbl_judgementItemPanel.rowHeights = new int[]{0, 0};
    gbl_judgementItemPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_judgementItemPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    judgementItemPanel.setLayout(gbl_judgementItemPanel);

    JLabel judgementPositionLabel = new JLabel("*ui.as.judgementpos.label*");
    GridBagConstraints gbc_judgementPositionLabel = new GridBagConstraints();
    gbc_judgementPositionLabel.insets = new Insets(0, 0, 0, 5);
    gbc_judgementPositionLabel.anchor = GridBagConstraints.WEST;
    gbc_judgementPositionLabel.gridx = 0;
    gbc_judgementPositionLabel.gridy = 0;
    judgementItemPanel.add(judgementPositionLabel, gbc_judgementPositionLabel);

    mJudgementPositionCombo = new JComboBox<>();
    // Single-index Judgement preview combo, sized from judgementPosition's max.
    mJudgementPositionCombo.setModel(createIntCbModel(AppConfig.judgementPosition.max()));
    mJudgementPositionCombo.addActionListener(new ScreenDesignComboAction());
    GridBagConstraints gbc_mJudgementPositionCombo = new GridBagConstraints();
    gbc_mJudgementPositionCombo.insets = new Insets(0, 0, 0, 5);
    gbc_mJudgementPositionCombo.fill = GridBagConstraints.HORIZONTAL;
    gbc_mJudgementPositionCombo.gridx = 1;
    gbc_mJudgementPositionCombo.gridy = 0;
    judgementItemPanel.add(mJudgementPositionCombo, gbc_mJudgementPositionCombo);

    mJudgementImage = new JLabel("");
    GridBagConstraints gbc_mJudgementImage = new GridBagConstraints();
    gbc_mJudgementImage.gridx = 1;
    gbc_mJudgementImage.gridy = 0;
    judgementContentPanel.add(mJudgementImage, gbc_mJudgementImage);

    // Save button and cancel button

    JPanel buttonPanel = new JPanel();
    GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
    // The buttons are placed in the content pane's row 1, outside the scroll pane, so they stay
    // visible while the settings scroll.
    gbc_buttonPanel.insets = new Insets(10, 10, 5, 0);
    gbc_buttonPanel.anchor = GridBagConstraints.EAST;
    gbc_buttonPanel.gridx = 0;
    gbc_buttonPanel.gridy = 1;
    contentPane.add(buttonPanel, gbc_buttonPanel);
    GridBagLayout gbl_buttonPanel = new GridBagLayout();
    // Both button columns have a 100-pixel minimum, so Save and Cancel share a width floor.
    gbl_buttonPanel.columnWidths = new int[]{100, 100, 0};
    gbl_buttonPanel.rowHeights = new int[]{0, 0};
    gbl_buttonPanel.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    gbl_buttonPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
    buttonPanel.setLayout(gbl_buttonPanel);

    JButton saveButton = new JButton("*ui.as.save.button*");
    // Writes, notifies the main process and closes. If the file write fails, the window stays
    // open.
    saveButton.addActionListener(new SaveAction());
    GridBagConstraints gbc_saveButton = new GridBagConstraints();
    gbc_saveButton.fill = GridBagConstraints.HORIZONTAL;
    gbc_saveButton.insets = new Insets(0, 0, 0, 10);
    gbc_saveButton.gridx = 0;
    gbc_saveButton.gridy = 0;
    buttonPanel.add(saveButton, gbc_saveButton);

    JButton cancelButton = new JButton("*ui.com.cancel*");
    // Notifies the main process and closes without saving, the same as closing the window.
    cancelButton.addActionListener(new CancelAction());
    GridBagConstraints gbc_cancelButton = new GridBagConstraints();
    gbc_cancelButton.fill = GridBagConstraints.HORIZONTAL;
    gbc_cancelButton.gridx = 1;
    gbc_cancelButton.gridy = 0;
    buttonPanel.add(cancelButton, gbc_cancelButton);

    // Other settings
    initializeUi();
  }

  /**
   * Initialize UI.
   */
  private void initializeUi() {
    // Set font settings of header
    var headerFontStyle = Font.PLAIN;
    // Every section header gets plain style at size 18 through UiUtil.changeFontStyles. The shared
    // values keep all eight headers identical.
    var headerFontSize = 18;
    UiUtil.changeFontStyles(mGenericHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mBgaHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mSpDisplayHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mLaneHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mNotesHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mKeybeamHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mBombHeaderLabel, headerFontStyle, headerFontSize);
    UiUtil.changeFontStyles(mJudgementHeaderLabel, headerFontStyle, headerFontSize);
    // Called on the whole frame after every component is added, with Texts::get as the lookup for
    // the asterisk-wrapped keys set in the constructor.
    UiUtil.localizeComponents(this, Texts::get);
  }

  /**
   * Create combo-box model for integer values.
   * @param count highest index; the model holds the values 1 to count + 1
   * @return combo-box model
   */
  private static DefaultComboBoxModel<Integer> createIntCbModel(long count) {
    // rangeClosed includes count, so the list holds count + 1 values shifted up by one. For count
    // 4 the items are 1, 2, 3, 4, 5 at indexes 0 to 4. The long is cast to int.
    var values = IntStream.rangeClosed(0, (int) count)
        .mapToObj(i -> i + 1)
        .toArray(Integer[]::new);
    // A new model per call, so each combo gets its own model and its own independent selection.
    return new DefaultComboBoxModel<>(values);
  }
}
