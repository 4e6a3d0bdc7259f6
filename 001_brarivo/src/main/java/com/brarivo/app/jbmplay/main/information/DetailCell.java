/*
 * Builds a detail panel of three collapsible categories ("meta", "file" and "analysis"), stacked
 * in the order they are added, each made of a header and a table of name/value rows. On BMS load,
 * unload and cell-load events, updateAllCategories walks every category and row and either fills
 * the values from the PlaybackContext or resets them. Each category's visibility is read from the
 * SettingsContext through a getter and written to UserConfig through a setter. Image rows share
 * their TextureRegionDrawable with setupTexture, which rewrites the region in place and fits the
 * image inside 200x160.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.material.ImageMaterial;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicMeta;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.logger.Log;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class DetailCell extends InformationCell {
    /** カテゴリの表示・非表示切り替えボタンのサイズ */
    private static final float SZ_TOGGLE = 30.0f;

    /** カテゴリ区切り線の太さ */
    private static final float H_CATEGORY_LINE = 2.0f;

    /** カテゴリ区切り線の色 */
    private static final Color C_CATEGORY_LINE = Color.WHITE;

    /** 行上下のパディング幅 */
    private static final float PAD_ROW = 3.0f;

    /** データ名ラベルの幅 */
    private static final float W_NAME = 100.0f;

    /** 行区切り線の太さ */
    private static final float H_ROW_LINE = 1.0f;

    /** 行区切り線の色 */
    private static final Color C_ROW_LINE = Color.GRAY;

    /** インフォメーション内のイメージの最大サイズ[px] */
    private static final float W_MAX_IMAGE = 200.0f;
    /**
     * Together with W_MAX_IMAGE this forms the bounding box RC_MAX_IMAGE that setupTexture fits
     * every image into.
     */
    private static final float H_MAX_IMAGE = 160.0f;

    /** インフォメーション内のイメージの最大サイズ */
    private static final Rectangle RC_MAX_IMAGE = new Rectangle(0.0f, 0.0f, W_MAX_IMAGE, H_MAX_IMAGE);

    /** ステージファイルのイメージ */
    private TextureRegionDrawable mRgnStagefile;

    /** バナーのイメージ */
    private TextureRegionDrawable mRgnBanner;

    /** 背景画像のイメージ */
    private TextureRegionDrawable mRgnBackbmp;

    /** カテゴリコントロールリスト */
    private List<CategoryData> mCategories;

    /**
     * カテゴリの表示・非表示切り替えボタンのクリックに応答するリスナー。
     */
    private class CategoryToggleClick extends ChangeListener {
        /** カテゴリデータ */
        private CategoryData mCategory;

        /**
         * クリックに応答するリスナーを構築する。
         * @param category カテゴリデータ
         */
        CategoryToggleClick(CategoryData category) {
            // Each toggle button gets its own listener bound to exactly one category.
            mCategory = category;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            // Visibility is read fresh from the settings on each click rather than from the button
            // state, so the settings decide what the new value is.
            var settings = DataProvider.settings();
            var curVisible = mCategory.visibleGetter.test(settings);
            // The new value is simply the inverse of the current one: a visible category is hidden
            // and a hidden one is shown.
            var newVisible = !curVisible;
            Log.start("category=%s, visible=%s->%s", mCategory.categoryName, curVisible, newVisible);

            // カテゴリの表示・非表示を更新して反映
            mCategory.visibleSetter.accept(newVisible);
            settings.refreshUserConfig();
            mCategory.applyValueVisible();
            Log.end();
        }
    }

    /**
     * データカテゴリデータクラス。
     */
    private class CategoryData {
        /** カテゴリ名 */
        String categoryName;

        /** カテゴリの表示・非表示切り替えボタン */
        ImageButton toggleButton;

        /** カテゴリの表示・非表示切り替え値のテーブル */
        Table valueTable;

        /** カテゴリの表示・非表示切り替え値のセル */
        Cell<Table> valueCell;

        /** カテゴリに属するデータ */
        List<DataRow<?>> rows;

        /** カテゴリの表示・非表示取得オブジェクト */
        Predicate<SettingsContext> visibleGetter;

        /** カテゴリの表示・非表示設定オブジェクト */
        Consumer<Boolean> visibleSetter;

        /**
         * データカテゴリデータを構築する。
         * @param categoryName カテゴリ名
         * @param visibleGetter カテゴリの表示・非表示取得オブジェクト
         * @param visibleSetter カテゴリの表示・非表示設定オブジェクト
         * @param rows カテゴリ内に含めるデータのリスト
         */
        CategoryData(String categoryName, Predicate<SettingsContext> visibleGetter, Consumer<Boolean> visibleSetter, List<DataRow<?>> rows) {
            // The getter and setter are kept so that both the toggle listener and
            // applyValueVisible can read and write the same setting for this category.
            this.categoryName = categoryName;
            this.visibleGetter = visibleGetter;
            this.visibleSetter = visibleSetter;
            this.rows = rows;

            var wc = DataProvider.window();
            var skin = wc.getUiSkin();
            var uim = wc.getUiManager();

            // カテゴリの表示・非表示切り替えボタンを作成
            toggleButton = uim.newToggleButton();
            // The listener receives this CategoryData, so a click reaches this category's
            // visibleGetter, visibleSetter and applyValueVisible.
            toggleButton.addListener(new CategoryToggleClick(this));

            // カテゴリのキャプションと切り替えボタンを横並びに区切り線で配置
            var caption = Texts.get("ui.main.info.detail.category." + categoryName);
            var categoryLine = new Image(skin.newDrawable("white", C_CATEGORY_LINE));
            var header = new Table();
            header.defaults().pad(0.0f);
            header.add(toggleButton).size(SZ_TOGGLE);
            header.add(uim.newNormalLabel(caption)).padLeft(5.0f);
            // The separator line takes all width left over after the fixed 30-pixel toggle button
            // and the caption.
            header.add(categoryLine).height(H_CATEGORY_LINE).padLeft(5.0f).expandX().fillX();

            // カテゴリの表示・非表示切り替え値のテーブルを作成
            valueTable = new Table();
            valueTable.defaults().pad(0.0f);
            // Each row gets its own two-column table: the name label is fixed at 100 pixels wide,
            // the value actor fills the rest, and a one-pixel line spans both columns underneath.
            // row.table and row.cell are first assigned here, and TextRow.setText depends on both
            // being present.
            for (var row : this.rows) {
                // カテゴリ内の項目を区切り線付きで内側に配置
                var rowLine = new Image(skin.newDrawable("white", C_ROW_LINE));
                row.table = new Table();
                row.table.defaults().pad(0.0f);
                row.table.add(uim.newSmallLabel(row.name)).width(W_NAME).padTop(PAD_ROW).padBottom(PAD_ROW).left();
                row.table.add(row.valueActor).padLeft(5.0f).padTop(PAD_ROW).padBottom(PAD_ROW).expandX().fillX().row();
                row.table.add(rowLine).colspan(2).height(H_ROW_LINE).expandX().fillX();
                // The cell is kept on the row so that TextRow can collapse that row's height to
                // zero without touching its neighbours.
                row.cell = valueTable.add(row.table).expandX().fillX();
                row.cell.row();
            }

            // ヘッダーとテーブルを配置
            add(header).expandX().fillX().row();                         // カテゴリのヘッダー
            // The content cell is kept so that applyValueVisible can collapse its height when the
            // category is hidden.
            valueCell = add(valueTable).padBottom(10.0f).expandX().fillX();  // カテゴリの内容
            valueCell.row();

            // 設定に従って表示・非表示を反映
            applyValueVisible();
        }

        /**
         * このカテゴリをBMSロード完了状態で更新する。
         * @param pc プレイ用コンテキスト
         */
        void loaded(PlaybackContext pc) {
            // Each row in the category is refreshed in list order with the same PlaybackContext.
            var size = rows.size();
            for (var i = 0; i < size; i++) {
                rows.get(i).loaded(pc);
            }
        }

        /**
         * このカテゴリをBMS未ロード状態で更新する。
         */
        void unloaded() {
            // Each row resets its own displayed value; the PlaybackContext is not consulted here.
            var size = rows.size();
            for (var i = 0; i < size; i++) {
                rows.get(i).unloaded();
            }
        }

        /**
         * このカテゴリに含まれる値の表示・非表示を適用する。
         * <p>ボタンの状態も表示・非表示の状態を反映した表示となる。</p>
         */
        void applyValueVisible() {
            // カテゴリの表示・非表示を取得
            var settings = DataProvider.settings();
            // Visibility is always taken from the settings, which makes this method safe to call
            // both at construction and after a toggle.
            var visible = visibleGetter.test(settings);
            Log.start("category=%s, visible=%s", categoryName, visible);

            // カテゴリの表示・非表示ボタンを更新
            DataProvider.window().getUiManager().updateToggleButton(toggleButton, "detailtoggle", visible);

            // カテゴリの内容テーブル自体の表示・非表示を切り替え
            valueTable.setVisible(visible);
            // setVisible alone would only stop drawing while the table still took up space;
            // setting the cell height to zero removes that space, and prefHeight restores it.
            valueCell.height(visible ? Value.prefHeight : Value.zero);

            // インフォメーション全体の再計算を促す
            invalidateHierarchy();
            Log.end();
        }
    }

    /**
     * データ表示行のデータクラス。
     * @param <A> カテゴリごとの値表示アクター
     */
    private static abstract class DataRow<A extends Actor> {
        /** 項目名 */
        String name;

        /** 項目値の表示に使用するアクター */
        A valueActor;

        /** 内容のテーブル */
        Table table;

        /** 内容テーブルのセル */
        Cell<Table> cell;

        /**
         * データ表示行を構築する。
         * @param dataName 項目名のデータ名キー
         * @param valueActor 項目値の表示に使用するアクター
         */
        protected DataRow(String dataName, A valueActor) {
            // The displayed name is looked up from the data key; for example, "title" gives
            // "ui.main.info.detail.data.title".
            this.name = Texts.get("ui.main.info.detail.data." + dataName);
            this.valueActor = valueActor;
        }

        /**
         * この行をBMSロード完了状態で更新する。
         * @param pc プレイ用コンテキスト
         */
        void loaded(PlaybackContext pc) {
            // Subclasses supply the actual value display; this wrapper is the entry point used by
            // CategoryData.
            loadedValue(pc);
        }

        /**
         * この行をBMS未ロード状態で更新する。
         */
        void unloaded() {
            // Delegates to the subclass, which is responsible for resetting its display state.
            unloadedValue();
        }

        /**
         * BMSロード完了状態時の項目値の表示を行う。
         * @param pc プレイ用コンテキスト
         */
        protected abstract void loadedValue(PlaybackContext pc);

        /**
         * BMS未ロード状態時の項目値の表示を行う。
         * <p>このメソッドでデータ表示状態を初期化すること。</p>
         */
        protected abstract void unloadedValue();
    }

    /**
     * 画像表示行。
     */
    private static class ImageRow extends DataRow<Image> {
        /**
         * The same drawable the Image was built with, passed to mSetter so the setter can change
         * its region in place.
         */
        TextureRegionDrawable mDrawable;
        /**
         * Returns false when the image could not be loaded; setupTexture is the implementation
         * used here.
         */
        BiPredicate<PlaybackContext, TextureRegionDrawable> mSetter;

        /**
         * 画像表示行を構築する。
         * @param nameKey データ名を表すキー
         * @param region セットされる画像リージョン
         * @param setter 画像イメージリージョンのセット処理を実施するオブジェクト
         */
        ImageRow(String nameKey, TextureRegionDrawable region, BiPredicate<PlaybackContext, TextureRegionDrawable> setter) {
            super(nameKey, new Image(region));
            this.mDrawable = region;
            this.mSetter = setter;
        }

        /**
         * The setter runs first, and the texture is read afterwards, so the check reflects the
         * region as the setter left it.
         */
        @Override
        protected void loadedValue(PlaybackContext pc) {
            // 画像の可否をセットして取得
            var noError = mSetter.test(pc, mDrawable);

            // リージョンに画像がセットされているかどうか判断
            var texture = mDrawable.getRegion().getTexture();

            // 画像を左に寄せる
            valueActor.setAlign(Align.left);

            // 画像イメージにイメージリージョンを反映
            if (noError) {
                // 画像のセットが可能な場合
                valueActor.setDrawable(Objects.isNull(texture) ? null : mDrawable);
                valueActor.setScaling(Scaling.fit);
            } else {
                // 画像にエラーがあった場合
                var icon = DataProvider.window().getUiManager().getImageErrorIcon();
                // On a load error the UI manager's error icon is shown at its own size, since
                // Scaling.none does not stretch it.
                valueActor.setDrawable(icon);
                valueActor.setScaling(Scaling.none);
            }
        }

        /**
         * Only the Image's drawable is cleared; the region's texture is left as is until the next
         * setupTexture call replaces or clears it.
         */
        @Override
        protected void unloadedValue() {
            // イメージを解除
            valueActor.setDrawable(null);
        }
    }

    /**
     * テキスト表示行。
     */
    private static class TextRow extends DataRow<TextField> {
        /** 表示テキストを取得する処理 */
        private Function<PlaybackContext, String> mGetter;

        /** BMS未ロード時に行を非表示にするかどうか */
        private boolean mHideWhenUnloaded;

        /**
         * テキスト表示行を構築する。
         * <p>BMS未ロード時は空文字を表示する。</p>
         * @param nameKey 項目名を表すキー
         * @param getter 表示テキストを取得する処理
         */
        TextRow(String nameKey, Function<PlaybackContext, String> getter) {
            // By default an unloaded row stays visible with empty text.
            this(nameKey, getter, false);
        }

        /**
         * テキスト表示行を構築する。
         * <p>BMS未ロード時は行自体を非表示にできる。（非表示にする場合、行の定義順は先頭に記述するようにすること）</p>
         * @param nameKey 項目名を表すキー
         * @param getter 表示テキストを取得する処理
         * @param hideWhenUnloaded BMS未ロード時に行を非表示にする場合はtrue
         */
        TextRow(String nameKey, Function<PlaybackContext, String> getter, boolean hideWhenUnloaded) {
            // createTextField must be static because it is called inside the super constructor
            // argument, before the instance exists.
            super(nameKey, createTextField());
            this.mGetter = getter;
            this.mHideWhenUnloaded = hideWhenUnloaded;
        }

        @Override
        protected void loadedValue(PlaybackContext pc) {
            // A getter returning null hides the whole row; makeKeys does this when the chart's
            // play mode does not match the row.
            setText(mGetter.apply(pc));
        }

        @Override
        protected void unloadedValue() {
            // BMS未ロード時はhideWhenUnloadedの値によって行を表示・非表示を決定
            setText(mHideWhenUnloaded ? null : "");
        }

        /**
         * 行にテキストを設定する。
         * @param text テキスト
         */
        private void setText(String text) {
            // フィルタを解除
            valueActor.setTextFieldFilter(null);
            // Both table and cell are set while CategoryData is being constructed, so this must
            // not run before the row has been placed in a category.
            if (Objects.isNull(text)) {
                // nullの場合は行全体を隠す
                valueActor.setText("");
                table.setVisible(false);
                // Zero height together with setVisible(false) removes the row's space entirely;
                // prefHeight in the other branch gives it back.
                cell.height(0);
            } else {
                // テキストのみ表示
                valueActor.setText(text);
                table.setVisible(true);
                cell.height(Value.prefHeight);
            }
            // フィルタを再セット
            valueActor.setTextFieldFilter((t, c) -> false);
            // Invalidating the row table's hierarchy carries the height change up to the category
            // and the panel.
            table.invalidateHierarchy();
        }

        /**
         * 表示テキスト用テキストフィールドを作成する。
         * @return テキストフィールド
         */
        private static TextField createTextField() {
            // The field starts empty; its text is set later by setText.
            var uim = DataProvider.window().getUiManager();
            var textField = uim.newDetailTextField("");
            return textField;
        }
    }

    /**
     * コンストラクタ。
     */
    public DetailCell() {
        // 画像系を初期化
        mRgnStagefile = new TextureRegionDrawable(new TextureRegion());
        // Each drawable starts with an empty TextureRegion that has no texture, so its image row
        // draws nothing until setupTexture puts a texture in it.
        mRgnBanner = new TextureRegionDrawable(new TextureRegion());
        mRgnBackbmp = new TextureRegionDrawable(new TextureRegion());

        // カテゴリデータを作成
        // ※カテゴリを追加する場合はカテゴリごとにDataRowを作成してCategoryDataを追加すること。
        mCategories = new ArrayList<>();

        // カテゴリ "meta"
        List<DataRow<?>> metaRows = List.of(
                image("stagefile", mRgnStagefile, (pc, rgn) -> setupTexture(pc.meta.stagefileImage, pc.meta.stagefileError, rgn)),
                image("banner", mRgnBanner, (pc, rgn) -> setupTexture(pc.meta.bannerImage, pc.meta.bannerError, rgn)),
                image("backbmp", mRgnBackbmp, (pc, rgn) -> setupTexture(pc.meta.backbmpImage, pc.meta.backbmpError, rgn)),
                text("preview", pc -> pc.meta.actualPreview),
                text("genre", pc -> pc.meta.getGenre()),
                text("title", pc -> pc.meta.getTitle()),
                text("subtitle", pc -> pc.meta.getSubTitle()),
                text("artist", pc -> pc.meta.getArtist()),
                text("subartist", pc -> pc.meta.getSubArtist(" / ")),
                text("bpm", pc -> ValueUtil.decimalString(pc.meta.getInitialBpm(), 8)),
                text("playlevel", pc -> makePlaylevel(pc.meta.getPlayLevelRaw())),
                text("difficulty", pc -> makeDifficulty(pc.content, pc.meta)),
                text("base", pc -> String.valueOf(pc.meta.getBase())),
                text("rank", pc -> makeRank(pc.content, pc.meta)),
                text("total", pc -> "%d".formatted((int)pc.meta.getTotal())),
                text("wavxx", pc -> "%d files".formatted(pc.meta.getWavs().size())),
                text("bmpxx", pc -> "%d files".formatted(pc.meta.getBmps().size())),
                text("url", pc -> pc.meta.getUrl()),
                text("email", pc -> pc.meta.getEmail())
        );
        // The getter reads the category's flag from SettingsContext and the setter writes it to
        // UserConfig; the order of mCategories.add decides the on-screen order of categories.
        mCategories.add(new CategoryData("meta", sc -> sc.metaVisible, v -> UserConfig.metaVisible.set(v), metaRows));

        // カテゴリ "file"
        List<DataRow<?>> fileRows = List.of(
                text("size", pc -> "%d bytes".formatted(pc.meta.fileSize)),
                text("lastmodified", pc -> makeLastModified(pc.meta.lastModified)),
                text("bmshash", pc -> pc.meta.hashBms),
                text("audiohash", pc -> pc.meta.hashAudio),
                text("md5", pc -> pc.meta.hashMd5),
                text("sha256", pc -> pc.meta.hashSha256),
                text("charset", pc -> pc.meta.charsetName),
                text("bom", pc -> makeHasOrNot(pc.meta.hasBom))
        );
        // File rows show size, modification time, the four hashes, the charset and whether a BOM
        // is present, all taken from pc.meta.
        mCategories.add(new CategoryData("file", sc -> sc.fileVisible, v -> UserConfig.fileVisible.set(v), fileRows));

        // カテゴリ "analysis"
        List<DataRow<?>> analysisRows = List.of(
                text("key", pc -> makeKeys(pc, BeMusicLane.PRIMARY, false), false),
                text("keyl", pc -> makeKeys(pc, BeMusicLane.PRIMARY, true), true),
                text("keyr", pc -> makeKeys(pc, BeMusicLane.SECONDARY, true), true),
                text("scratch", pc -> makeScratch(pc.chart)),
                text("ln", pc -> makeLn(pc.chart)),
                text("density", pc -> makeDensity(pc.statistics)),
                text("total1", pc -> String.valueOf((int)pc.chart.getRecommendTotal1())),
                text("total2", pc -> String.valueOf((int)pc.chart.getRecommendTotal2())),
                text("nosoundrate", pc -> makeNoSoundRate(pc.meta.numNoSound, pc.meta.numHasSound)),
                text("primarybpm", pc -> makePrimaryBpm(pc.chart.getPrimaryBpm(), pc.meta.primaryBpmOccupancy)),
                text("soflan", pc -> String.valueOf(pc.chart.getChangeBpmCount() + pc.chart.getChangeScrollCount())),
                text("stop", pc -> String.valueOf(pc.chart.getStopCount())),
                text("mine", pc -> String.valueOf(pc.chart.getMineCount())),
                text("visual", pc -> makeVisual(pc)),
                text("flowctrl", pc -> makeHasOrNot(pc.meta.hasCtrlFlow))
        );
        // Only one of the key rows has content for a given chart: "key" for single play, "keyl"
        // and "keyr" for double play; the other rows get null and are hidden. "keyl" and "keyr"
        // are also hidden while unloaded, and "key" stays visible but empty.
        mCategories.add(new CategoryData("analysis", sc -> sc.analysisVisible, v -> UserConfig.analysisVisible.set(v), analysisRows));
    }

    /**
     * データ画像行を作成する。
     * @param nameKey データ名を表すキー
     * @param drawable 画像表示に使用するドローアブル
     * @param setter 画像イメージリージョンのセット処理を実施するオブジェクト
     */
    private DataRow<?> image(String nameKey, TextureRegionDrawable drawable, BiPredicate<PlaybackContext, TextureRegionDrawable> setter) {
        // The returned row is built over the caller's drawable, so the same region is shared
        // between the row and its setter lambda.
        return new ImageRow(nameKey, drawable, setter);
    }

    /**
     * データテキスト行を作成する。
     * <p>BMS未ロード時は空文字を表示する。</p>
     * @param nameKey データ名を表すキー
     * @param getter 表示テキストの取得処理を実施するオブジェクト
     */
    private DataRow<?> text(String nameKey, Function<PlaybackContext, String> getter) {
        // Shorthand that keeps the row visible with empty text while no BMS is loaded.
        return new TextRow(nameKey, getter);
    }

    /**
     * データテキスト行を作成する。
     * <p>BMS未ロード時は行自体を非表示にできる。（非表示にする場合、行の定義順は先頭に記述するようにすること）</p>
     * @param nameKey データ名を表すキー
     * @param getter 表示テキストの取得処理を実施するオブジェクト
     * @param hideWhenUnloaded BMS未ロード時に行を非表示にする場合はtrue
     */
    private DataRow<?> text(String nameKey, Function<PlaybackContext, String> getter, boolean hideWhenUnloaded) {
        // Passes hideWhenUnloaded through so the row can collapse on unload.
        return new TextRow(nameKey, getter, hideWhenUnloaded);
    }

    /**
     * 画像イメージリージョンのセット処理を実施する。
     * @param matImage 画像マテリアル
     * @param matError 画像マテリアルの読み込みエラー有無
     * @param drawable セットするドローアブル
     * @return セットに成功した場合はtrue、セットに失敗した場合（画像のロードにエラーがあった場合）はfalse
     */
    private boolean setupTexture(ImageMaterial matImage, boolean matError, TextureRegionDrawable drawable) {
        // 画像が読み込めなかった場合→画像のリージョンはそのまま
        if (matError) {
            // On a load error the region is left untouched and false makes ImageRow show the error
            // icon instead.
            return false;
        }

        // 画像のサイズを求めて最大表示サイズを超えないようにサイズを決定
        var objImage = Objects.isNull(matImage) ? null : matImage.get();
        // A missing material, a material without an image, or an image without a texture are all
        // treated as "no image".
        var texture = Objects.isNull(objImage) ? null : objImage.getTexture();
        if (Objects.isNull(texture)) {
            // イメージなし→領域解除で戻る
            drawable.getRegion().setTexture(null);
            // The texture is cleared and true is returned, so ImageRow finds a null texture and
            // shows no drawable rather than the error icon.
            return true;
        }

        // イメージあり→画像サイズに合わせたサイズを設定
        var rcImage = new Rectangle(0.0f, 0.0f, texture.getWidth(), texture.getHeight());
        var region = drawable.getRegion();
        // For example, a 256x256 texture is fitted to 160x160, because the 160-pixel height limit
        // is the binding one.
        rcImage.fitInside(RC_MAX_IMAGE);
        region.setTexture(texture);
        // The region always covers the whole texture; only the display size shrinks.
        region.setRegion(0, 0, texture.getWidth(), texture.getHeight());
        // The minimum size is set to the fitted size so that the layout gives the Image the scaled
        // box rather than the texture's full size.
        drawable.setMinSize(rcImage.width, rcImage.height);
        return true;
    }

    /**
     * プレイレベル表示の文字列を加工する。
     * <p>プレイレベルは数値の場合は小数点以下で不要なゼロを除去し、数値に変換できない場合はそのまま使用する。</p>
     * @param raw プレイレベルの生表示テキスト
     * @return プレイレベル表示の文字列
     */
    private static String makePlaylevel(String raw) {
        // Any value that Double.parseDouble rejects, such as plain text, is shown exactly as
        // written.
        try {
            // 数値に変換可能な場合は小数点以下の末尾のゼロを除去
            var lv = Double.parseDouble(raw);
            return ValueUtil.decimalString(lv, 8);
        } catch (NumberFormatException e) {
            // 数値に変換不能の場合はそのまま使用
            return raw;
        }
    }

    /**
     * 難易度情報の表示文字列を生成する。
     * <p>#DIFFICULTY 値を表す数値と、変換後の名称を表示する。</p>
     * @param content BMSコンテンツ
     * @param meta BMSメタ情報
     * @return 難易度情報の表示文字列
     */
    private static String makeDifficulty(BmsContent content, AppImplMeta meta) {
        // The raw #DIFFICULTY value is formatted with %d next to the name from the meta data,
        // giving for example "3 - <name>".
        var actualValue = content.getMeta(BeMusicMeta.DIFFICULTY);
        var actualDifficulty = meta.getDifficulty();
        return "%d - %s".formatted(actualValue, actualDifficulty.getString());
    }

    /**
     * ランク情報の表示文字列を生成する。
     * <p>#RANK 値を表す数値と、変換後の名称を表示する。</p>
     * @param content BMSコンテンツ
     * @param meta BMSメタ情報
     * @return ランク情報の表示文字列
     */
    private static String makeRank(BmsContent content, AppImplMeta meta) {
        // Same "value - name" layout as makeDifficulty, built from #RANK.
        var actualValue = content.getMeta(BeMusicMeta.RANK);
        var actualRank = meta.getRank();
        return "%d - %s".formatted(actualValue, actualRank.getString());
    }

    /**
     * 最終更新日時の表示文字列を生成する。
     * @param lastModified 最終更新日時
     * @return 最終更新日時の表示文字列
     */
    private static String makeLastModified(long lastModified) {
        // The milliseconds since the epoch are shown in the system's default time zone to the
        // minute; seconds are dropped.
        return Instant.ofEpochMilli(lastModified).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /**
     * 存在有無をメッセージ出力する。
     * @param has 存在する場合はtrue
     * @return 存在有無の生ラベル
     */
    private static String makeHasOrNot(boolean has) {
        // The label comes from the text table, so it follows the UI language.
        return Texts.get(has ? "ui.com.exist" : "ui.com.notexist");
    }

    /**
     * キー数の表示文字列を生成する。
     * @param pc プレイ用コンテキスト
     * @param lane レーン
     * @param requireDp ダブルプレイ用の場合はtrue
     * @return キー数の表示文字列、キー数を表示しない場合はnull
     */
    private static String makeKeys(PlaybackContext pc, BeMusicLane lane, boolean requireDp) {
        // ダブルプレイの指定が合わない場合はnull
        if (pc.meta.getPlayer().isDoublePlay() != requireDp) {
            // Returning null hides the row through TextRow.setText.
            return null;
        }

        // レーンに属するスイッチを走査し、ノート数を列挙
        var switches = BeMusicDevice.getSwitches(lane);
        // Counts are listed in the order BeMusicDevice.getSwitches returns the switches; for
        // example, counts 5, 8 and 3 give "5 / 8 / 3".
        var numSwitch = switches.size();
        var sb = new StringBuilder(256);
        for (var i = 0; i < numSwitch; i++) {
            // The separator goes before every entry except the first, so there is neither a
            // leading nor a trailing separator.
            sb.append(i == 0 ? "" : " / ");
            sb.append(pc.chart.getNoteCount(switches.get(i)));
        }

        return sb.toString();
    }

    /**
     * スクラッチの表示文字列を生成する。
     * <p>{ [numNote] (00.00%) } の書式。</p>
     * @param chart BMS譜面
     * @return スクラッチの表示文字列
     */
    private static String makeScratch(AppImplChart chart) {
        // ノート数ゼロの場合は percent を強制的にゼロ化
        var numNote = chart.getNoteCount();
        // Without this guard the division below would give NaN for a chart with no notes.
        if (numNote == 0) {
            return "0 (0.00%)";
        }

        // スクラッチのノート数を求めてパーセントを計算
        var numScratch = chart.getNoteCount(BeMusicDevice.SCRATCH1) + chart.getNoteCount(BeMusicDevice.SCRATCH2);
        var percent = (double)numScratch / numNote * 100.0;
        return "%d (%.2f%%)".formatted(numScratch, percent);
    }

    /**
     * ロングノートの表示文字列を生成する。
     * <p>{ [numNote] (00.00%) } の書式。</p>
     * @param chart BMS譜面
     * @return ロングノートの表示文字列
     */
    private static String makeLn(AppImplChart chart) {
        // ノート数ゼロの場合は percent を強制的にゼロ化
        var numNote = chart.getNoteCount();
        // Guards against dividing by zero, in the same way as makeScratch.
        if (numNote == 0) {
            return "0 (0.00%)";
        }

        // ロングノート数を求めてパーセントを計算
        var numScratch = chart.getLongNoteCount();
        // The long-note count is divided by the total note count; for example, 50 out of 400 gives
        // "50 (12.50%)".
        var percent = (double)numScratch / numNote * 100.0;
        return "%d (%.2f%%)".formatted(numScratch, percent);
    }

    /**
     * 密度の表示文字列を生成する。
     * <p>{ [average] / [peak] notes/s } の書式。</p>
     * @param stat BMS譜面の統計情報
     * @return 密度の表示文字列
     */
    private static String makeDensity(BeMusicStatistics stat) {
        // Both densities are shown with two decimals, average first, then peak.
        return "%.2f / %.2f notes/s".formatted(stat.getAverageDensity(), stat.getMaxDensity());
    }

    /**
     * 無音ノートの割合表示文字列を生成する。
     * <p>{ [numNoSound] / [numHasSound] (00.00%) } の書式。</p>
     * @param numNoSound 無音ノート数
     * @param numHasSound 有音ノート数
     * @return 無音ノートの割合表示文字列
     */
    private static String makeNoSoundRate(int numNoSound, int numHasSound) {
        // This is a ratio of no-sound to has-sound notes, for example 50 and 200 give "50 / 200
        // (25.00%)"; with zero has-sound notes the rate is forced to 0.
        var rate = numHasSound == 0 ? 0.0 : (double)numNoSound / numHasSound;
        return "%d / %d (%.2f%%)".formatted(numNoSound, numHasSound, rate * 100.0);
    }

    /**
     * 支配的BPMの表示文字列を生成する。
     * <p>{ [primaryBpm] (00.00%) } の書式。</p>
     * @param primaryBpm 支配的BPM
     * @param occupancy 支配的BPMの時間占有率
     * @return 支配的BPMの表示文字列
     */
    private static String makePrimaryBpm(double primaryBpm, double occupancy) {
        // The "0.##" pattern prints at most two decimals and no trailing zeros: 150.0 becomes
        // "150" and 155.50 becomes "155.5". An occupancy of 0.875 shows as "87.50%".
        var decFmt = new DecimalFormat("0.##");
        return "%s (%.2f%%)".formatted(decFmt.format(primaryBpm), occupancy * 100.0);
    }

    /**
     * 視覚効果の表示文字列を生成する。
     * @param pc プレイ用コンテキスト
     * @return 視覚効果の表示文字列
     */
    private static String makeVisual(PlaybackContext pc) {
        // A non-zero video index wins over everything else, then BGA or the miss layer counts as
        // animation, and otherwise "none" is shown.
        return pc.meta.videoIndex != 0 ? Texts.get("data.visual.video") :
               pc.chart.hasBga() || pc.chart.hasMiss ? Texts.get("data.visual.animation") :
               Texts.get("data.visual.none");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBmsUnloaded() {
        // 未ロード状態で更新
        Log.start();
        // Every row is reset, so no values from the previous chart remain on screen.
        updateAllCategories(false);
        Log.end();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
        // ロード結果に応じた状態で更新
        Log.start();
        // A failed load is shown the same way as an unloaded one: all rows are reset.
        updateAllCategories(result.isSuccess);
        Log.end();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCellLoaded() {
        // A newly loaded cell always starts out in the unloaded display state.
        Log.start();
        updateAllCategories(false);
        Log.end();
    }

    /**
     * 全カテゴリのBMSロード状態を更新する。
     * @param isLoaded BMSロード状態
     */
    private void updateAllCategories(boolean isLoaded) {
        // The context is fetched once and shared by every category in this pass.
        var pc = DataProvider.playback();
        var numCategory = mCategories.size();
        for (var i = 0; i < numCategory; i++) {
            if (isLoaded) {
                mCategories.get(i).loaded(pc);
            } else {
                mCategories.get(i).unloaded();
            }
        }
        // Relayout happens once after all categories have been refreshed, in addition to the
        // per-row invalidations.
        invalidateHierarchy();
    }
}
