/*
 * Builds the LAYOUT panel that lets the player rearrange the seven note lanes on each side, either
 * by editing a row of switch buttons or by a background shuffle that rates many candidate patterns
 * and picks one by a chosen strength. The fourteen switch buttons share the mLayoutChars array:
 * indexes 0–6 hold the primary side and 7–13 the secondary side, all stored as digit strings.
 * applyLayout turns that array into a BeMusicNoteLayout and hands it to the BmsPlayer. Load,
 * unload and settings events reset the switches to the regular layout and enable or disable the
 * buttons through updateUi. A shuffle runs on a single worker thread, and mShuffleFuture marks the
 * cell busy until the result or a failure is posted back to the UI thread.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.SpDisplay;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.playback.BmsPlayer;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.bms.bemusic.BeMusicChart;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.bms.bemusic.BeMusicStatisticsBuilder;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.StopWatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 譜面情報セル（Layout）
 */
public class LayoutCell extends InformationCell {
    /** 演奏パターンの数（片方） */
    private static final int NUM_LAYOUT = 7;
    /** 演奏パターンの数（両方） */
    private static final int NUM_LAYOUT_ALL = NUM_LAYOUT * 2;
    /** シャッフルの数 */
    private static final int NUM_SHUFFLE = 5;
    /** シャッフルで拾い上げるパターンの数 */
    private static final int NUM_SHUFFLE_PICKUP = NUM_LAYOUT_ALL * 15;
    /** 位置ラベルの幅 */
    private static final float W_LOCATION = 25.0f;
    /** 位置ラベルのパディング */
    private static final float PAD_LOCATION = 5.0f;
    /** パターンボタンの幅 */
    private static final float W_LAYOUT = 35.0f;
    /** パターンボタンの高さ */
    private static final float H_LAYOUT = 55.0f;
    /** シャッフルラベルのパディング */
    private static final float PAD_SHUFFLE_LABEL = 10.0f;
    /** シャッフルボタンの標準幅 */
    private static final float W_SHUFFLE_S = 28.0f;
    /** シャッフルボタンの幅（広） */
    private static final float W_SHUFFLE_L = W_SHUFFLE_S + 10.0f;
    /** シャッフルボタンの高さ */
    private static final float H_SHUFFLE = 32.0f;
    /** シャッフルボタンのパディング（横軸） */
    private static final float PAD_SHUFFLE_H = 3.0f;

    /**
     * シャッフルデータを保持します。
     */
    private static record ShuffleParam(
        /** ボタンのテキスト */
        String buttonText,
        /** ボタンの幅 */
        float buttonWidth,
        /** パターンを抽出する範囲（始端） */
        int rangeBegin,
        /** パターンを抽出する範囲（終端） */
        int rangeEnd)
    {
        /**
         * パラメータの抽出範囲内のインデックスを返します。
         * @return インデックス
         */
        int pickPosition() {
            // Returns an index in the half-open range [rangeBegin, rangeEnd) of the
            // ascending-sorted rating list. For strength 2 it computes 20 + nextInt(30), giving 20
            // to 49. Every range in SHUFFLE_PARAMS ends at or below 210, which equals
            // NUM_SHUFFLE_PICKUP (14 × 15), so the picked index stays inside the collected
            // results.
            ThreadLocalRandom random = ThreadLocalRandom.current();
            return rangeBegin + random.nextInt(rangeEnd - rangeBegin);
        }
    }

    /** シャッフルのパラメータ */
    private static final Map<Integer, ShuffleParam> SHUFFLE_PARAMS = Map.of(
        1, new ShuffleParam("1", W_SHUFFLE_S, 0, 20),
        2, new ShuffleParam("2", W_SHUFFLE_S, 20, 50),
        3, new ShuffleParam("3", W_SHUFFLE_L, 50, 170),
        4, new ShuffleParam("4", W_SHUFFLE_S, 170, 190),
        5, new ShuffleParam("5", W_SHUFFLE_S, 190, 210));

    /** セカンダリ→プライマリ変換テーブル */
    private static final Map<String, String> TO_PRIMARY_MAP = Map.of(
        "A", "1",
        "B", "2",
        "C", "3",
        "D", "4",
        "E", "5",
        "F", "6",
        "G", "7");

    /** プライマリ→セカンダリ変換テーブル */
    private static final Map<String, String> TO_SECONDARY_MAP = Map.of(
        "1", "A",
        "2", "B",
        "3", "C",
        "4", "D",
        "5", "E",
        "6", "F",
        "7", "G");

    /** キーコード文字変換テーブル */
    private static final Map<Integer, String> KEYCODE_TO_CHAR_MAP = Map.ofEntries(
        Map.entry(Keys.NUM_1, "1"),
        Map.entry(Keys.NUMPAD_1, "1"),
        Map.entry(Keys.NUM_2, "2"),
        Map.entry(Keys.NUMPAD_2, "2"),
        Map.entry(Keys.NUM_3, "3"),
        Map.entry(Keys.NUMPAD_3, "3"),
        Map.entry(Keys.NUM_4, "4"),
        Map.entry(Keys.NUMPAD_4, "4"),
        Map.entry(Keys.NUM_5, "5"),
        Map.entry(Keys.NUMPAD_5, "5"),
        Map.entry(Keys.NUM_6, "6"),
        Map.entry(Keys.NUMPAD_6, "6"),
        Map.entry(Keys.NUM_7, "7"),
        Map.entry(Keys.NUMPAD_7, "7"));

    /** キーコードシャッフル強度変換テーブル */
    private static final Map<Integer, Integer> KEYCODE_TO_STRENGTH_MAP = Map.of(
        Keys.NUM_1, 1,
        Keys.NUM_2, 2,
        Keys.NUM_3, 3,
        Keys.NUM_4, 4,
        Keys.NUM_5, 5);

    /** BMS読み込み完了フラグの現在の値 */
    private Boolean mCurrentLoaded = null;
    /** レイアウトスイッチのテキストデータ */
    private String[] mLayoutChars = new String[NUM_LAYOUT_ALL];
    /** レイアウトスイッチボタン */
    private TextButton[] mLayoutButtons;
    /** シャッフルボタン */
    private TextButton[] mShuffleButtons;
    /** レイアウトスイッチのボタングループ */
    private ButtonGroup<TextButton> mLayoutGroup;
    /** 位置ラベル [P] */
    private Label mPrimaryLocationLabel;
    /** プライマリテーブル */
    private Table mPrimary;
    /** セカンダリテーブル */
    private Table mSecondary;
    /** セカンダリのセル */
    private Cell<Table> mSecondaryCell;
    /** シャッフルテーブル */
    private Table mShuffle;
    /** シャッフルスレッド */
    private ExecutorService mShuffleExecutor;
    /** シャッフルタスク */
    private Future<?> mShuffleFuture;

    /**
     * コンストラクタ。
     */
    public LayoutCell() {
        // Widgets are created once here and reused for every chart; per-chart state is reset later
        // by initializeByLoadingStatus.
        WindowContext wc = DataProvider.window();
        GdxUiManager uim = wc.getUiManager();

        // レイアウトスイッチボタンを作成
        mLayoutButtons = new TextButton[NUM_LAYOUT_ALL];
        // The first NUM_LAYOUT buttons belong to the primary row and the rest to the secondary
        // row; each one reports check changes through LayoutButtonToggle.
        for(int i = 0; i < NUM_LAYOUT_ALL; i++) {
            mLayoutButtons[i] = uim.newLayoutSwitch("");
            mLayoutButtons[i].addListener(new LayoutButtonToggle());
        }
        // The characters must be filled before updateLayoutButtonStyle runs, because that method
        // parses each mLayoutChars entry as an integer and the array starts out holding nulls.
        clearLayout("1234567");
        updateLayoutButtonStyle();

        // ボタングループを作成（１つだけチェック可能）
        mLayoutGroup = new ButtonGroup<>();
        mLayoutGroup.add(mLayoutButtons);
        // A minimum of zero lets every switch be unchecked, which means no switch is being edited.
        // The maximum of one means a single switch at a time is the target of inputLayout.
        mLayoutGroup.setMinCheckCount(0);
        mLayoutGroup.setMaxCheckCount(1);

        // シャッフルボタンを作成
        mShuffleButtons = new TextButton[NUM_SHUFFLE];
        // Each button's text is the strength number itself; ShuffleButtonClick parses that text
        // back to choose the strength.
        for(int i = 0; i < NUM_SHUFFLE; i++) {
            int strength = i + 1;
            mShuffleButtons[i] = uim.newLayoutShuffleButton(SHUFFLE_PARAMS.get(strength).buttonText);
            mShuffleButtons[i].addListener(new ShuffleButtonClick());
        }

        // シャッフル演算用スレッドのExecutor生成
        mShuffleExecutor = Executors.newFixedThreadPool(1, r -> new Thread(r, "shuffle-layout"));

        // プライマリ部の作成
        mPrimaryLocationLabel = uim.newNormalLabel("L");
        // The first cell of the primary row is the location label, which updateLocationLabel later
        // sets to L or R.
        mPrimary = new Table();
        mPrimary.defaults().pad(0);
        mPrimary.add(mPrimaryLocationLabel).width(W_LOCATION).padRight(PAD_LOCATION).left();
        for(int i = 0; i < NUM_LAYOUT; i++) {
            mPrimary.add(mLayoutButtons[i]).width(W_LAYOUT).height(H_LAYOUT);
        }

        // セカンダリ部の作成
        mSecondary = new Table();
        mSecondary.defaults().pad(0);
        mSecondary.add(uim.newNormalLabel("R")).width(W_LOCATION).padRight(PAD_LOCATION).left();
        for(int i = 0; i < NUM_LAYOUT; i++) {
            // The secondary row shows buttons NUM_LAYOUT to NUM_LAYOUT_ALL-1, matching the
            // secondary half of mLayoutChars.
            mSecondary.add(mLayoutButtons[i + NUM_LAYOUT]).width(W_LAYOUT).height(H_LAYOUT);
        }

        // シャッフル部の作成
        mShuffle = new Table();
        mShuffle.defaults().pad(0);
        mShuffle.add(uim.newNormalLabel(Texts.get("ui.main.info.layout.weak"))).padRight(PAD_SHUFFLE_LABEL);
        // Shuffle buttons sit between the weak and strong labels in strength order 1 to 5;
        // strength 3 uses the wider width.
        for(int i = 0; i < NUM_SHUFFLE; i++) {
            int strength = i + 1;
            float w = SHUFFLE_PARAMS.get(strength).buttonWidth;
            float h = H_SHUFFLE;
            float pad = PAD_SHUFFLE_H;
            mShuffle.add(mShuffleButtons[i]).width(w).height(h).padLeft(pad).padRight(pad);
        }
        mShuffle.add(uim.newNormalLabel(Texts.get("ui.main.info.layout.strong"))).padLeft(PAD_SHUFFLE_LABEL);

        setDebug(false);
        defaults().pad(0.0f).padTop(5.0f);
        add(uim.newNormalLabel("LAYOUT")).left().row();
        add(mPrimary).expandX().center().row();
        // The secondary cell is kept so updateLocationLabel can collapse its height to zero for
        // single-play charts.
        mSecondaryCell = add(mSecondary).expandX().center();
        mSecondaryCell.row();
        add(uim.newNormalLabel("SHUFFLE-LAYOUT")).left().padTop(15.0f).row();
        add(mShuffle).expandX().center();
    }

    @Override
    public void dispose() {
        Log.start();
        // Blocks until a running shuffle completes, so the executor is not shut down mid-task. Any
        // exception from the task is ignored here.
        if (Objects.nonNull(mShuffleFuture)) {
            Log.debug("Waiting until shuffle is finished...");
            try {
                mShuffleFuture.get();
            } catch (Exception e) { }
            Log.debug("Finished shuffle");
        }
        // shutdown lets already submitted work finish but accepts no new shuffles; the worker
        // thread ends after that.
        mShuffleExecutor.shutdown();
        Log.end();
    }

    @Override
    public void action(float delta) {
        // 読み込みステータス未設定の場合の初期化を行う
        if (Objects.isNull(mCurrentLoaded)) {
            // mCurrentLoaded is null until the first frame or load event, so this sets the
            // unloaded state once. After that, only load and unload events change it.
            updateUi(false);
        }
    }

    @Override
    public void onBmsUnloaded() {
        Log.start();
        updateUi(false);
        Log.end();
    }

    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
        Log.start();
        // A failed load is treated like an unloaded chart, so the switches are disabled and reset.
        updateUi(result.isSuccess);
        Log.end();
    }

    /**
     * BMS読み込みステータスによるUIデータをセットアップします。
     * @param isLoaded 読み込み完了フラグ
     */
    private void updateUi(boolean isLoaded) {
        // The flag must be stored first, because initializeByLoadingStatus and the helpers it
        // calls read it through isLoaded.
        mCurrentLoaded = isLoaded;
        initializeByLoadingStatus();
    }

    @Override
    public void onModifiedSettings(ModifiedSettingsPacket request) {
        Log.start();
        // Only the location label and the secondary row visibility depend on settings, so the
        // current layout is kept.
        updateLocationLabel();
        Log.end();
    }

    /**
     * レイアウトスイッチ入力時の処理です。
     * @param keycode 入力キーコード
     * @return 処理完了（入力を消費）したらtrue
     */
    public boolean inputLayout(int keycode) {
        Log.start("keycode=%s", Keys.toString(keycode));

        // Every rejection still returns true, so the key is consumed whether or not a swap
        // happens.
        if (!isLoaded()) {
            // BMSロードされていない場合は処理しない
            Log.end("Not loaded");
            return true;
        }

        if (isBusy()) {
            // ビジー時は処理しない
            Log.end("Busy");
            return true;
        }

        if (isShowingSubWindow()) {
            // サブウィンドウ表示時は処理しない
            Log.end("Showing sub window");
            return true;
        }

        if (!isFocusedLayout()) {
            // レイアウトスイッチがフォーカスされていない場合は処理しない
            Log.end("Not selected switch");
            return true;
        }

        // 選択中のレイアウトスイッチとその番号を入れ替え
        int focusedIndex = mLayoutGroup.getCheckedIndex();
        // Maps both number-row and numpad keys 1–7 to the same switch digit.
        String inputSwitch = KEYCODE_TO_CHAR_MAP.get(keycode);

        // 同じプレイ側で同じスイッチのためのパターンを検索
        int indexBegin = (focusedIndex >= NUM_LAYOUT) ? NUM_LAYOUT : 0;
        // The search covers only the side of the focused switch. Focus at index 9 searches 7–13;
        // focus at 3 searches 0–6.
        int indexEnd = indexBegin + NUM_LAYOUT;
        int foundIndex = -1;
        for (int i = indexBegin; i < indexEnd; i++) {
            if (inputSwitch.equals(mLayoutChars[i])) {
                foundIndex = i;
                break;
            }
        }

        // Swaps the two entries so each side stays a permutation of 1–7. From 1234567 with focus
        // at index 0 and key 3, the match is index 2 and the row becomes 3214567.
        String tmpChar = mLayoutChars[focusedIndex];
        mLayoutChars[focusedIndex] = inputSwitch;
        mLayoutButtons[focusedIndex].setText(inputSwitch);
        mLayoutChars[foundIndex] = tmpChar;
        mLayoutButtons[foundIndex].setText(tmpChar);

        // 現在選択中のスイッチを取り消す
        mLayoutGroup.uncheckAll();

        // 次にフォーカスさせるスイッチを選択できる状態にする。
        int nextFocused = focusedIndex + 1;
        // Focus moves to the next switch, but not past index 6 on a single-play chart or index 13
        // on a double-play chart, so editing can run straight across both rows.
        int indexTerm = NUM_LAYOUT + (isDoublePlayLoaded() ? NUM_LAYOUT : 0);
        if (nextFocused < indexTerm) {
            mLayoutButtons[nextFocused].setChecked(true);
        }

        // ボタンスタイルを更新
        updateLayoutButtonStyle();

        // レイアウト更新
        applyLayout();

        Log.end("Applied");
        return true;
    }

    /**
     * シャッフルレイアウト入力時の処理です。
     * @param keycode 入力キーコード
     * @return 処理完了（入力を消費）したらtrue
     */
    public boolean shuffleLayout(int keycode) {
        Log.start("keycode=%s", Keys.toString(keycode));

        if (!isLoaded()) {
            // BMSロードされていない場合は処理しない
            Log.end("Not loaded");
            return true;
        }

        if (isBusy()) {
            // ビジー時は処理しない
            Log.end("Busy");
            return true;
        }

        if (isShowingSubWindow()) {
            // サブウィンドウ表示時は処理しない
            Log.end("Showing sub window");
            return true;
        }

        // シャッフル強度
        Integer strength = KEYCODE_TO_STRENGTH_MAP.get(keycode);

        // シャッフルセットアップ
        shuffleLayoutSetup(strength);

        Log.end("Setup shuffle");
        return true;
    }

    /**
     * レギュラーレイアウトにリセットします。
     * @param keycode 入力キーコード
     * @return 処理完了（入力を消費）したらtrue
     */
    public boolean resetToRegular(int keycode) {
        Log.start();
        // Regular layout puts every lane in its own position on both sides.
        clearAndApplyLayout("1234567");
        Log.end();
        return true;
    }

    /**
     * ミラーレイアウトにリセットします。
     * @param keycode 入力キーコード
     * @return 処理完了（入力を消費）したらtrue
     */
    public boolean resetToMirror(int keycode) {
        Log.start();
        // clearLayout repeats this pattern for the secondary side too, so both rows are mirrored.
        clearAndApplyLayout("7654321");
        Log.end();
        return true;
    }

    /**
     * BMSの読み込み状態によるUI更新処理を行います。
     */
    private void initializeByLoadingStatus() {
        Log.start();

        // ボタンは必ず非選択状態に戻る
        mLayoutGroup.uncheckAll();

        // 共通ボタンの更新
        clearLayout("1234567");
        // Style and label are refreshed because the characters were just reset and the chart type
        // may have changed.
        updateLayoutButtonStyle();
        updateLocationLabel();
        // Both button sets are enabled only when a chart loaded successfully.
        setLayoutEnable(mCurrentLoaded);
        setShuffleLayoutEnable(mCurrentLoaded);

        // レイアウトの更新
        applyLayout();

        Log.end();
    }

    /**
     * 位置ラベルのテキストを更新します。
     */
    private void updateLocationLabel() {
        SpDisplay spDisp = DataProvider.settings().spDisplay;

        // プライマリ位置を設定
        boolean isDp = isDoublePlayLoaded();
        // On single play the label follows the RIGHT display setting; double play always shows L
        // for the primary row.
        String primaryLocation = !isDp && (spDisp == SpDisplay.RIGHT) ? "R" : "L";
        mPrimaryLocationLabel.setText(primaryLocation);

        // セカンダリは両プレイの場合のみ表示
        boolean visibleSecondary = isDp;
        mSecondary.setVisible(visibleSecondary);
        // Hiding alone would keep the row's space, so the cell height is also set to zero while
        // the row is invisible.
        mSecondaryCell.height(visibleSecondary ? Value.prefHeight : Value.zero);
        // Invalidation forces the parent tables to lay out again with the new cell height.
        invalidateHierarchy();
    }

    /***
     * BMSが読み込み完了しているかを返します。
     * @return 読み込み済みの場合にtrue
     */
    private boolean isLoaded() {
        // A null flag, meaning no status has been set yet, counts as not loaded.
        return Objects.nonNull(mCurrentLoaded) && mCurrentLoaded;
    }

    /**
     * 処理中かどうかを返します。
     * @return 処理中の場合にtrue
     */
    private boolean isBusy() {
        // シャッフルタスクが存在する → 処理中
        return Objects.nonNull(mShuffleFuture);
    }

    /**
     * サブウィンドウを表示しているかどうかを返します。
     * @return サブウィンドウを表示中の場合にtrue
     */
    private boolean isShowingSubWindow() {
        return DataProvider.window().isShowingSubWindow();
    }

    /**
     * レイアウトボタンをフォーカスしているかを返します。
     * @return レイアウトボタンをフォーカスしている場合にtrue
     */
    private boolean isFocusedLayout() {
        // どれかのレイアウトボタンをフォーカスしている
        return mLayoutGroup.getCheckedIndex() >= 0;
    }

    /**
     * ダブルプレイのBMSかどうかを返します。
     * @return ダブルプレイの場合にtrue
     */
    private boolean isDoublePlayLoaded() {
        // The player type is read from the playback context only after a successful load.
        return isLoaded() ? DataProvider.playback().meta.getPlayer().isDoublePlay() : false;
    }

    /**
     * レイアウトスイッチのボタン有効化を設定します。
     * @param enable 設定値
     */
    private void setLayoutEnable(boolean enable) {
        for (int i = 0; i < NUM_LAYOUT_ALL; i++) {
            mLayoutButtons[i].setDisabled(!enable);
        }
    }

    /**
     * シャッフルのボタン有効化を設定します。
     * @param enable 設定値
     */
    private void setShuffleLayoutEnable(boolean enable) {
        for (int i = 0; i < NUM_SHUFFLE; i++) {
            mShuffleButtons[i].setDisabled(!enable);
        }
    }

    /**
     * レイアウトボタンの表示スタイルを更新します。
     */
    private void updateLayoutButtonStyle() {
        GdxUiManager uim = DataProvider.window().getUiManager();

        // ボタンのスタイルを奇数と偶数で分ける
        for (int i = 0; i < NUM_LAYOUT_ALL; i++) {
            // Odd digits (1, 3, 5, 7) get one style and even digits another, so the chosen style
            // follows the lane number on the button, not the button's position.
            int switchNumber = Integer.parseInt(mLayoutChars[i]);
            uim.updateLayoutSwitch(mLayoutButtons[i], (switchNumber % 2) != 0);
        }
    }

    /**
     * クリアと同時にプレイヤーのノートパターンを適用します。
     * @param layout レイアウトパターン
     */
    private void clearAndApplyLayout(String layout) {
        Log.start("layout=%s", layout);

        // Same guards as inputLayout: no chart, a running shuffle, or an open sub window leaves
        // the layout unchanged.
        if (!isLoaded()) {
            // BMSロードされていない場合は処理しない
            Log.end("Not loaded");
            return;
        }

        if (isBusy()) {
            // ビジー時は処理しない
            Log.end("Busy");
            return;
        }

        if (isShowingSubWindow()) {
            // サブウィンドウ表示時は処理しない
            Log.end("Showing sub window");
            return;
        }

        // チェックを外し、ノート配置をリセット
        mLayoutGroup.uncheckAll();
        clearLayout(layout);
        updateLayoutButtonStyle();

        // レイアウト更新
        applyLayout();

        Log.end("Applied");
    }

    /**
     * ノートパターンをクリアします。
     * 渡したパターンが繰り返し適用されます。
     * @param layout レイアウトパターン
     */
    private void clearLayout(String layout) {
        for (int i = 0; i < NUM_LAYOUT_ALL; i++) {
            // The seven-character pattern is applied to both sides, so index 10 takes
            // layout.charAt(3).
            mLayoutChars[i] = String.valueOf(layout.charAt(i % NUM_LAYOUT));
            mLayoutButtons[i].setText(mLayoutChars[i]);
        }
    }

    /**
     * プレイヤーのノートパターンを適用します。
     */
    private void applyLayout() {
        Log.start();

        // プライマリパターンを作成
        StringBuilder sb = new StringBuilder();
        // The primary pattern is built from the digit strings of indexes 0–6.
        for (int i = 0; i < NUM_LAYOUT; i++) {
            sb.append(mLayoutChars[i]);
        }
        String primaryLayout = sb.toString();

        // セカンダリレイアウトを作成
        String secondaryLayout = null;
        // The secondary side is stored as digits but sent as letters, for example 1234567 becomes
        // ABCDEFG. On single play it stays null.
        if (isDoublePlayLoaded()) {
            sb.setLength(0);
            for (int i = NUM_LAYOUT; i < NUM_LAYOUT_ALL; i++) {
                sb.append(TO_SECONDARY_MAP.get(mLayoutChars[i]));
            }
            secondaryLayout = sb.toString();
        }

        // レイアウトを適用
        BeMusicNoteLayout noteLayout = new BeMusicNoteLayout(primaryLayout, secondaryLayout);
        BmsPlayer bmsPlayer = DataProvider.window().getBmsPlayer();
        bmsPlayer.setNoteLayout(noteLayout);

        Log.end("newLayout=%s", noteLayout);
    }

    /**
     * シャッフルレイアウトを反映します。
     * @param shuffledLayout シャッフルされたレイアウト
     */
    private void createdShuffledLayout(BeMusicNoteLayout shuffledLayout) {
        Log.start("shuffledLayout=%s", shuffledLayout);

        PlaybackContext pc = DataProvider.playback();
        // The task finished after the chart was unloaded. The busy marker is cleared so new input
        // is accepted, and the result is dropped.
        if (!pc.isLoaded()) {
            // 処理中にBMSアンロードされた場合は何もしない
            mShuffleFuture = null;
            mLayoutGroup.uncheckAll();
            Log.end("Unloaded during shuffling");
            return;
        }

        // レイアウトスイッチのボタン表示を更新
        String primary = shuffledLayout.getPrimaryPattern();
        for (int i = 0; i < NUM_LAYOUT; i++) {
            mLayoutChars[i] = Character.toString(primary.charAt(i));
            mLayoutButtons[i].setText(mLayoutChars[i]);
        }
        String secondary = shuffledLayout.getSecondaryPattern();
        // A single-play result has no secondary pattern, so the secondary buttons show the regular
        // order.
        secondary = Objects.isNull(secondary) ? "ABCDEFG" : secondary;
        for (int i = 0; i < NUM_LAYOUT; i++) {
            int n = i + NUM_LAYOUT;
            // Letters are turned back into digits so mLayoutChars holds digit strings on both
            // sides, as updateLayoutButtonStyle and applyLayout expect.
            mLayoutChars[n] = TO_PRIMARY_MAP.get(Character.toString(secondary.charAt(i)));
            mLayoutButtons[n].setText(mLayoutChars[n]);
        }

        // レイアウトを適用
        BmsPlayer bmsPlayer = DataProvider.window().getBmsPlayer();
        bmsPlayer.setNoteLayout(shuffledLayout);

        // シャッフルボタンを有効化
        setShuffleLayoutEnable(true);

        // レイアウト設定のボタンスタイルを更新
        updateLayoutButtonStyle();

        // データを初期化
        mShuffleFuture = null;
        // Clearing the future here, on the UI thread, ends the busy state that isBusy reports to
        // every input handler.
        mLayoutGroup.uncheckAll();

        Log.end("Applied");
    }

    /**
     * シャッフルレイアウトのセットアップをします。
     * 別スレッドで処理を実行し、完了後にUI部でのレイアウト更新処理 {@link #createdShuffledLayout(BeMusicNoteLayout)} が呼び出されます。
     * @param strength シャッフルの強度
     */
    private void shuffleLayoutSetup(int strength) {
        Log.start("strength=%d", strength);

        // 処理中の場合は処理しない
        if (Objects.nonNull(mShuffleFuture)) {
            // A second request while one is pending is dropped rather than queued.
            Log.end("Abort because running shuffle layout");
            return;
        }

        // ボタンを無効化
        setShuffleLayoutEnable(false);

        // シャッフル演算
        PlaybackContext pc = DataProvider.playback();
        // The meta, chart and statistics are read from the playback context when the task runs on
        // the worker thread. The future stays set until the UI thread clears it.
        mShuffleFuture = mShuffleExecutor.submit(() -> {
            try {
                shuffleLayoutMain(strength, pc.meta, pc.chart, pc.statistics);
            } catch (RuntimeException e) {
                Log.debug("Shuffle failed: %s", e);
                // On a runtime failure the UI thread clears the busy state and re-enables the
                // shuffle buttons only if a chart is still loaded.
                Gdx.app.postRunnable(() -> {
                    mShuffleFuture = null;
                    setShuffleLayoutEnable(isLoaded());
                });
            }
        });

        Log.end("Started");
    }

    /**
     * シャッフルレイアウトの計算をします。
     * @param strength シャッフルの強度
     * @param meta BMSの対象プレイに対応したメタ情報
     * @param regular レギュラーレイアウトのステータス
     */
    private void shuffleLayoutMain(int strength, AppImplMeta meta, AppImplChart chart, BeMusicStatistics regular) {
        Log.start("strength=%d", strength);
        StopWatch sw = new StopWatch();
        sw.start();

        // 指定されたサイドのランダムレイアウトを算出する
        boolean isDp = meta.getPlayer().isDoublePlay();
        // Each side is picked independently with the same strength.
        RatingResult primaryPickedUp = pickupLayout(strength, isDp, BeMusicLane.PRIMARY, meta, chart);
        String primaryPattern = primaryPickedUp.layout.getPrimaryPattern();
        String secondaryPattern = null;
        if (isDp) {
            // For double play the secondary pick is rated with the primary side fixed at 1234567.
            // Only its secondary pattern is then combined with the primary pick.
            RatingResult secondaryPickedUp = pickupLayout(strength, isDp, BeMusicLane.SECONDARY, meta, chart);
            secondaryPattern = secondaryPickedUp.layout.getSecondaryPattern();
        }
        BeMusicNoteLayout pickedUpLayout = new BeMusicNoteLayout(primaryPattern, secondaryPattern);

        Log.end("pickedUpLayout=%s", pickedUpLayout);

        // The combined layout is rated again only for the log output below; the choice was already
        // made per side.
        BeMusicStatistics shuffled = rating(meta, chart, pickedUpLayout);

        // 経過時間とレーティングをログに出力
        InfoLog.out("Shuffled Layout",
            "strength", strength,
            "layout", pickedUpLayout,
            "timeSec", ValueUtil.nanosToSec(sw.stop()),
            "regular", "{",
            "complex", regular.getRating(BeMusicRatingType.COMPLEX),
            "power", regular.getRating(BeMusicRatingType.POWER),
            "rhythm", regular.getRating(BeMusicRatingType.RHYTHM),
            "scratch", regular.getRating(BeMusicRatingType.SCRATCH),
            "holding", regular.getRating(BeMusicRatingType.HOLDING),
            "gimmick", regular.getRating(BeMusicRatingType.GIMMICK),
            "}",
            "shuffled", "{",
            "complex", shuffled.getRating(BeMusicRatingType.COMPLEX),
            "power", shuffled.getRating(BeMusicRatingType.POWER),
            "rhythm", shuffled.getRating(BeMusicRatingType.RHYTHM),
            "scratch", shuffled.getRating(BeMusicRatingType.SCRATCH),
            "holding", shuffled.getRating(BeMusicRatingType.HOLDING),
            "gimmick", shuffled.getRating(BeMusicRatingType.GIMMICK),
            "}",
            "delta", "{",
            "complex", ratingDelta(regular, shuffled, BeMusicRatingType.COMPLEX),
            "power", ratingDelta(regular, shuffled, BeMusicRatingType.POWER),
            "rhythm", ratingDelta(regular, shuffled, BeMusicRatingType.RHYTHM),
            "scratch", ratingDelta(regular, shuffled, BeMusicRatingType.SCRATCH),
            "holding", ratingDelta(regular, shuffled, BeMusicRatingType.HOLDING),
            "gimmick", ratingDelta(regular, shuffled, BeMusicRatingType.GIMMICK),
            "}");

        // シャッフルされたレイアウトを反映
        Gdx.app.postRunnable(() -> createdShuffledLayout(pickedUpLayout));
    }

    /**
     * ランダムに算出したレイアウトのうちいずれかを拾い上げます。
     * @param strength シャッフルの強度
     * @param meta BMSの対象プレイに対応したメタ情報
     * @param lane プレイ側
     * @return 算出結果
     */
    private static RatingResult pickupLayout(int strength, boolean isDp, BeMusicLane lane, AppImplMeta meta, AppImplChart chart) {
        // 全パターンからシャッフルするパターンNUM_SHUFFLE_PICKUP件を収集
        List<String> allLayouts = BeMusicNoteLayout.generateAllPatterns(lane);
        int numAllLayout = allLayouts.size();
        // The pattern list is split into NUM_SHUFFLE_PICKUP equal strides. With 5040 patterns,
        // each stride is 24 entries wide.
        int numArea = numAllLayout / NUM_SHUFFLE_PICKUP;
        // One random offset within a stride is shared by all samples, so the candidates are evenly
        // spaced across the list.
        int indexOffset = ThreadLocalRandom.current().nextInt(numArea);

        // レーティング実行
        ArrayList<RatingResult> ratingResults = new ArrayList<>(NUM_SHUFFLE_PICKUP);
        for (int i = 0; i < NUM_SHUFFLE_PICKUP; i++) {
            // With stride 24 and offset 5, the samples are indexes 5, 29, 53 and so on up to 209 ×
            // 24 + 5 = 5021.
            int index = (i * numArea) + indexOffset;
            String pattern = allLayouts.get(index);
            BeMusicNoteLayout layout = null;
            // On double play the other side is held at the regular order, so the rating reflects
            // only the lane being shuffled.
            if (isDp) {
                if (lane == BeMusicLane.PRIMARY) {
                    layout = new BeMusicNoteLayout(pattern, "ABCDEFG");
                } else {
                    layout = new BeMusicNoteLayout("1234567", pattern);
                }
            } else {
                layout = new BeMusicNoteLayout(pattern);
            }
            BeMusicStatistics stat = rating(meta, chart, layout);
            ratingResults.add(new RatingResult(stat));
        }

        // シャッフル強度に応じたパターンを選択
        Collections.sort(ratingResults);
        // The results are sorted ascending by total rating, so strength 1 draws from the 20
        // lowest-rated candidates and strength 5 from the 20 highest.
        ShuffleParam shuffleParam = SHUFFLE_PARAMS.get(strength);
        int pickedIndex = shuffleParam.pickPosition();
        RatingResult pickedUp = ratingResults.get(pickedIndex);

        Log.debug("pickedUp: strength=%d, lane=%s, layout=%s, score=%d", strength, lane, pickedUp.layout, pickedUp.ratingScore);
        return pickedUp;
    }

    /**
     * BMSのレーティングを行います。
     * @param meta BMSの対象プレイに対応したメタ情報
     * @param chart BMSの対象プレイに対応したチャート情報
     * @param layout 適用するレイアウト
     * @return ステータス
     */
    private static BeMusicStatistics rating(BeMusicHeader meta, BeMusicChart chart, BeMusicNoteLayout layout) {
        // Computes the tendency ratings of the chart under the given layout, with a span length of
        // 0.7.
        return new BeMusicStatisticsBuilder(meta, chart)
            .setSpanLength(0.7)
            .setNoteLayout(layout)
            .addRating(BeMusicRatingType.tendencies())
            .statistics();
    }

    /**
     * 差分レーティングの値を返します。
     * @param regular レギュラーレイアウトのステータス
     * @param shuffled シャッフルされたレイアウトのステータス
     * @param type レーティングタイプ
     * @return 差分値（int）
     */
    private static int ratingDelta(BeMusicStatistics regular, BeMusicStatistics shuffled, BeMusicRatingType type) {
        // Positive means the shuffled layout rates higher. A regular 500 against a shuffled 620
        // gives 120.
        return shuffled.getRating(type) - regular.getRating(type);
    }

    /**
     * レイアウトスイッチのボタン押下イベント。
     */
    private class LayoutButtonToggle extends ChangeListener {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            // Runs on any check change of a switch, including unchecks made in code. It tells the
            // window whether a switch is currently selected for editing.
            boolean layoutEditting = isFocusedLayout();
            Log.start("layoutEditting=%s", layoutEditting);

            DataProvider.window().setEdittingLayout(layoutEditting);
            Log.end();
        }
    }

    /**
     * シャッフルボタンの押下イベント。
     */
    private class ShuffleButtonClick extends ChangeListener {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            TextButton button = (TextButton)actor;
            Log.start("button=%s", button.getText());

            // The button text holds the strength digit set in the constructor, so "3" requests
            // strength 3.
            shuffleLayoutSetup(Integer.parseInt(button.getText().toString()));
            Log.end();
        }
    }

    /**
     * レーティング結果を格納します。
     */
    private static class RatingResult implements Comparable<RatingResult> {
        /** レイアウト */
        BeMusicNoteLayout layout;
        /** 相対スコア */
        int ratingScore;

        /**
         * コンストラクタ。
         */
        public RatingResult(BeMusicStatistics stat) {
            this.layout = stat.getNoteLayout();
            // The score is the sum of every tendency rating, truncated from the long sum to an
            // int.
            this.ratingScore = (int)BeMusicRatingType.tendencies().stream().mapToInt(t -> stat.getRating(t)).summaryStatistics().getSum();
        }

        @Override
        public int compareTo(RatingResult o) {
            // Ascending order, so lower total ratings sort first, as the shuffle ranges require.
            return Integer.compare(ratingScore, o.ratingScore);
        }
    }
}
