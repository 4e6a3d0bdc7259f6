/*
 * Builds an information cell that shows a drawn rating chart image, a three-column table of six
 * rating values and a guide-line checkbox. Drawing runs off the GDX thread on a one-thread
 * executor: updateUi and the checkbox listener queue generateRatingChartMain, which draws into a
 * BufferedImage with mRcCreator, converts it to a Pixmap and posts generatedRatingChart back to
 * the GDX thread. That last step swaps the texture behind mRegGraph and refreshes the labels.
 * Unload and load-complete events both simply queue a fresh draw from the current playback state.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.draw.ManagedTexture;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.graph.RatingChartCreator;
import com.brarivo.app.jbmplay.graph.RatingChartParam;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.app.jbmplay.util.gdx.NumericLabel;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicRatings;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.logger.Log;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * レーティングチャートセル
 */
public class RatingChartCell extends InformationCell {
    /**
     * Used as both width and height of the placeholder texture and the BufferedImage, and passed
     * to RatingChartParam as the chart size.
     */
    private static final int W_RATING_CHART = 300;
    /**
     * Three columns of 100 give a 300-wide table, the same width as the chart.
     */
    private static final int W_VALUE_CELL = 100;
    /**
     * Used both as the default top padding of this cell's rows and as the gap above the second
     * header row of the ratings table.
     */
    private static final int PAD_VALUE_ROW = 5;

    /** レーティングチャートジェネレータ */
    private RatingChartCreator mRcCreator;
    /** レーティングチャートテクスチャ */
    private Texture mTexGraph;
    /** レーティングチャートテクスチャリージョンアクセサ */
    private TextureRegion mRegGraph;
    /** 内部値ラベルリスト */
    private Map<BeMusicRatingType, Label> mRatingLabels;
    /** レーティングチャートガイド表示チェックボックス */
    private CheckBox mGuideCheck;
    /** グラフ生成スレッド */
    private ExecutorService mGraphGenerator;

    /**
     * ガイド表示チェック変更イベント
     */
    private class ShowGuideCheckChanged extends ChangeListener {
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            // Read once so the stored setting and the queued draw use the same value.
            var newShowGuide = mGuideCheck.isChecked();
            Log.start("newShowGuide=%s", newShowGuide);

            // 設定を更新
            UserConfig.showRcGuide.set(newShowGuide);
            DataProvider.settings().refreshUserConfig();
            // 別スレッドで描画を要求
            var pc = DataProvider.playback();
            // The lambda's arguments other than newShowGuide are evaluated when the task runs on
            // the generator thread, not at click time.
            mGraphGenerator.execute(() -> generateRatingChartMain(newShowGuide, pc.isLoaded(), pc.meta, pc.chart, pc.statistics));

            Log.end();
        }
    }

    /**
     * インスタンスを構築する。
     */
    public RatingChartCell() {
        // グラフィックス作成
        try {
            // An IOException here is only logged and construction carries on.
            mRcCreator = new RatingChartCreator();
        } catch (IOException e) {
            Log.stackTrace("BUG!! Failed to create graph creators", e);
        }

        // 生成完了までは空のテクスチャを表示する
        mTexGraph = new ManagedTexture(W_RATING_CHART, W_RATING_CHART, Pixmap.Format.RGBA8888, "Dummy rating chart");
        // The Image below is bound to this region rather than to a texture. generatedRatingChart
        // can then swap the texture inside it and the same Image shows the new chart.
        mRegGraph = new TextureRegion(mTexGraph);

        // ゲームウィンドウマネージャ取得
        var wc = DataProvider.window();
        var uim = wc.getUiManager();
        var skin = DataProvider.window().getUiSkin();

        // レーティング表内部値ラベルを初期化
        mRatingLabels = new LinkedHashMap<>();
        // generatedRatingChart calls get for every type from BeMusicRatingType.tendencies(), so
        // each of those types needs an entry here.
        mRatingLabels.put(BeMusicRatingType.COMPLEX, numericLabel());
        mRatingLabels.put(BeMusicRatingType.POWER, numericLabel());
        mRatingLabels.put(BeMusicRatingType.RHYTHM, numericLabel());
        mRatingLabels.put(BeMusicRatingType.HOLDING, numericLabel());
        mRatingLabels.put(BeMusicRatingType.GIMMICK, numericLabel());
        mRatingLabels.put(BeMusicRatingType.SCRATCH, numericLabel());

        // レーティングチャートガイド表示チェックを構築
        var settings = DataProvider.settings();
        mGuideCheck = uim.newRatingChartGuideCheckBox(Texts.get("ui.main.info.rc.guide"));
        // The listener is attached only after this call, so setting the initial state does not
        // write the config or queue a draw.
        mGuideCheck.setChecked(settings.showRcGuide);
        mGuideCheck.addListener(new ShowGuideCheckChanged());

        // レーティングの表を構築
        var ratingsTable = new Table(skin);
        // The layout is a header row, a value row, a padded header row and a value row, three
        // cells each.
        ratingsTable.add(centerLabel("COMPLEX")).width(W_VALUE_CELL);
        ratingsTable.add(centerLabel("POWER")).width(W_VALUE_CELL);
        ratingsTable.add(centerLabel("RHYTHM")).width(W_VALUE_CELL).row();
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.COMPLEX)).width(W_VALUE_CELL);
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.POWER)).width(W_VALUE_CELL);
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.RHYTHM)).width(W_VALUE_CELL).row();
        ratingsTable.add(centerLabel("HOLDING")).width(W_VALUE_CELL).padTop(PAD_VALUE_ROW);
        ratingsTable.add(centerLabel("GIMMICK")).width(W_VALUE_CELL).padTop(PAD_VALUE_ROW);
        ratingsTable.add(centerLabel("SCRATCH")).width(W_VALUE_CELL).padTop(PAD_VALUE_ROW).row();
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.HOLDING)).width(W_VALUE_CELL);
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.GIMMICK)).width(W_VALUE_CELL);
        ratingsTable.add(mRatingLabels.get(BeMusicRatingType.SCRATCH)).width(W_VALUE_CELL);

        // 自身の設定を更新
        setDebug(false);
        // These defaults apply only to cells added after this call: the chart image, the ratings
        // table and the checkbox.
        defaults().pad(0).padTop(PAD_VALUE_ROW);
        add(new Image(mRegGraph)).expandX().center().row();
        add(ratingsTable).expandX().center().row();
        add(mGuideCheck).expandX().left();

        // グラフ生成スレッドの初期化
        mGraphGenerator = Executors.newFixedThreadPool(1, (r) -> new Thread(r, "rating-chart-gen"));

        // UI更新
        updateUi();
    }

    @Override
    public void dispose() {
        // shutdown rejects new draw requests but lets already queued ones run.
        mGraphGenerator.shutdown();
        mTexGraph = GdxUtil.dispose(mTexGraph);
    }

    @Override
    public void onBmsUnloaded() {
        Log.start();
        // Reloading state is not needed here because generateRatingChartMain reads isLoaded and
        // the chart data itself.
        updateUi();
        Log.end();
    }

    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
        Log.start();
        // result and thrown are ignored; whether a chart or a blank is drawn depends only on
        // pc.isLoaded() at submit time.
        updateUi();
        Log.end();
    }

    /**
     * UI更新
     */
    private void updateUi() {
        var pc = DataProvider.playback();
        // isLoaded and showGuide are fixed now on the calling thread, while meta, chart and
        // statistics are read when the task runs.
        var isLoaded = pc.isLoaded();
        var showGuide = mGuideCheck.isChecked();
        mGraphGenerator.execute(() -> generateRatingChartMain(showGuide, isLoaded, pc.meta, pc.chart, pc.statistics));
    }

    /**
     * レーティングチャートの生成完了を反映する。
     *
     * @param stat 譜面の統計情報
     * @param graphPixmap レーティングチャートのPixmap
     */
    private void generatedRatingChart(BeMusicStatistics stat, Pixmap graphPixmap) {
        Log.start();

        // 古いグラフィックリソースを解放
        mRegGraph.setTexture(null);
        // The region is detached first so it never points at a disposed texture.
        mTexGraph = GdxUtil.dispose(mTexGraph);

        // 新しいグラフィックを構築
        mTexGraph = new ManagedTexture(graphPixmap, "Rating chart");
        mTexGraph.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The pixmap is released once the texture is built from it and is not used afterwards.
        graphPixmap = GdxUtil.dispose(graphPixmap);
        mRegGraph.setTexture(mTexGraph);
        // The region is reset to the full size of the new texture, e.g. 0,0 to 300x300.
        mRegGraph.setRegion(0, 0, mTexGraph.getWidth(), mTexGraph.getHeight());

        // レーティングラベル更新
        for (BeMusicRatingType ratingType : BeMusicRatingType.tendencies()) {
            // "-" stays when stat is null, as with the blank chart, or when the rating is 0 or
            // below.
            var text = "-";
            if (Objects.nonNull(stat)) {
                int value = stat.getRating(ratingType);
                if (value > 0) {
                    var doubleValue = BeMusicRatings.tendencyAsDouble(value);
                    // The value is zero-padded to six characters with two decimals, e.g. 7.5
                    // becomes "007.50".
                    text = "%06.2f".formatted(doubleValue);
                }
            }
            mRatingLabels.get(ratingType).setText(text);
        }

        Log.end();
    }

    /**
     * レーティングチャート生成
     *
     * @param showGuide ガイド線を表示するか否か
     * @param isLoaded BMSがロードされたか否か
     * @param meta APIメタ情報
     * @param chart APIノーツ情報
     * @param stat 統計情報
     */
    private void generateRatingChartMain(boolean showGuide, boolean isLoaded, AppImplMeta meta, AppImplChart chart, BeMusicStatistics stat) {
        Log.start();

        RatingChartParam param = null;
        // When isLoaded is true, stat, meta and chart are dereferenced without checks.
        if (isLoaded) {
            // レーティングチャート作成コンテキスト
            param = new RatingChartParam(
                    W_RATING_CHART, "", "",
                    stat.getRating(BeMusicRatingType.COMPLEX),
                    stat.getRating(BeMusicRatingType.POWER),
                    stat.getRating(BeMusicRatingType.RHYTHM),
                    stat.getRating(BeMusicRatingType.SCRATCH),
                    stat.getRating(BeMusicRatingType.HOLDING),
                    stat.getRating(BeMusicRatingType.GIMMICK),
                    stat.getPrimaryTendency(),
                    stat.getSecondaryTendency(),
                    meta.getLnMode(),
                    chart.getScratchMode(),
                    chart.hasChangeSpeed(),
                    chart.hasStop(),
                    chart.hasMine(),
                    showGuide);
        } else {
            // BMSロード前はブランク状態に切り替える
            param = new RatingChartParam(
                    W_RATING_CHART, "", "",
                    0, 0, 0, 0, 0, 0,
                    null, null, null, null, false, false, false,
                    showGuide);
        }

        // BufferedImageにレーティングチャートを描画
        var graphImg = new BufferedImage(W_RATING_CHART, W_RATING_CHART, BufferedImage.TYPE_4BYTE_ABGR);
        var graphics = (Graphics2D)graphImg.getGraphics();
        mRcCreator.draw(param, graphics);
        // The graphics context is released before the image is read for conversion.
        graphics.dispose();

        // GDX Pixmapに変換
        var pixmap = GdxUtil.bufferedImageToPixmap(graphImg);

        // The posted step uses the same stat the chart was drawn from, so the labels always match
        // the image they accompany.
        Log.end();

        // GL処理が必要なので生成完了の反映はGDXスレッドで行う
        Gdx.app.postRunnable(() -> generatedRatingChart(stat, pixmap));
    }

    /**
     * 中央揃えラベルの作成を支援する。
     *
     * @param text ラベルテキスト
     * @return ラベル
     */
    private static Label centerLabel(String text) {
        // Static, so each call looks up the UI manager through DataProvider again.
        var label = DataProvider.window().getUiManager().newNormalLabel(text);
        label.setAlignment(Align.center);
        return label;
    }

    /**
     * 中央揃え数値ラベルの作成を支援する。
     *
     * @return 数値ラベル
     */
    private static NumericLabel numericLabel() {
        // The label starts empty and first shows text when the first chart result is applied.
        var label = DataProvider.window().getUiManager().newNumericLabel("");
        label.setAlignment(Align.center);
        return label;
    }
}
