/*
 * Shows the playback position for the loaded chart: the measure cursor, elapsed and total notes,
 * the current span density against the peak, and two graphs (note density and gimmicks) whose
 * cursors follow the playback time and can be dragged to seek. The caller runs action on each
 * frame. It compares cached previous values with the shared playback state and refreshes only the
 * labels or graphs whose inputs changed. A change in loaded state queues graph generation on a
 * single background thread, which draws with Java2D and converts the result to Pixmaps. These are
 * posted back to the libGDX thread, where generatedGraphs builds the textures. dispose nulls the
 * executor, and generatedGraphs checks for that before touching any GL resource.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.draw.ManagedTexture;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.graph.ChartGraphCreator;
import com.brarivo.app.jbmplay.graph.DensityGraphCreator;
import com.brarivo.app.jbmplay.graph.DensityGraphParam;
import com.brarivo.app.jbmplay.graph.GimmickGraphCreator;
import com.brarivo.app.jbmplay.graph.GimmickGraphParam;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicRatings;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.logger.Log;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * 情報ウィンドウの再生セルを表す。
 */
public class PlaybackCell extends InformationCell {
    /** グラフ幅（px） */
    private static final int CHART_WIDTH = 495;

    /**
     * グラフドラッグリスナ。
     * このクラスはマウスドラッグによる曲位置のシークを実現する。
     */
    private class GraphMouseListener extends InputListener {
        /** Canvas */
        private ChartGraphCanvas mGraphCanvas;

        /**
         * コンストラクタ。
         * @param graphCanvas Canvas
         */
        GraphMouseListener(ChartGraphCanvas graphCanvas) {
            mGraphCanvas = graphCanvas;
        }

        /**
         * Returns true only when a drag actually started. In scene2d, only a listener whose
         * touchDown returned true receives touchDragged and touchUp for that pointer, so the two
         * handlers below need not repeat these checks.
         */
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Log.start("x=%.0f, y=%.0f, button=%d", x, y, button);
            var started = false;
            // A drag can start only with the left button, after a chart has loaded, and while no
            // sub-window is open.
            if (button == Buttons.LEFT && DataProvider.playback().isLoaded() && !DataProvider.window().isShowingSubWindow()) {
                // The Image is stretched by the table (fillX), so local actor coordinates are
                // scaled to canvas pixels. For example, a 495 px canvas shown 990 px wide gives a
                // ratio of 0.5, and x=200 becomes 100.
                var xconv = xRatio(event.getTarget());
                var yconv = yRatio(event.getTarget());
                var cx = x * xconv;
                var cy = y * yconv;
                started = mGraphCanvas.dragStart(cx, cy);
                // Makes the next updateUi redraw the graphs even if the playback time has not
                // changed, so the drag cursor appears at once.
                mDrawGraphsForcibly = started;
                Log.end("Drag started: cx=%.0f, cy=%.0f, started=%s", cx, cy, started);
            } else {
                Log.end("Drag not started");
            }
            return started;
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            var xconv = xRatio(event.getTarget());
            var yconv = yRatio(event.getTarget());
            mGraphCanvas.dragCoord(x * xconv, y * yconv);
            // Each drag step forces a redraw, because the cursor moves while the playback time
            // stays the same.
            mDrawGraphsForcibly = true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            Log.start("x(raw)=%.0f, y(raw)=%.0f, button=%d", x, y, button);
            if (button == Buttons.LEFT) {
                var xconv = xRatio(event.getTarget());
                var yconv = yRatio(event.getTarget());
                // dragEnd turns the release point into a seek position, which goes straight to the
                // player. The player then moves the playback time that later frames read.
                var seekPos = mGraphCanvas.dragEnd(x * xconv, y * yconv);
                var player = DataProvider.window().getBmsPlayer();
                player.seek(seekPos);
                mDrawGraphsForcibly = true;
                Log.end("seekPos=%.2f", seekPos);
            } else {
                Log.end("An other button");
            }
        }

        /**
         * X座標の変換比率を返す。
         * @param target 操作されているActor（Image）
         * @return 座標の変換比率
         */
        private float xRatio(Actor target) {
            // Canvas width divided by the width the actor is shown at. This is the factor that
            // turns actor-local X into canvas X.
            return (float)mGraphCanvas.getWidth() / target.getWidth();
        }

        /**
         * Y座標の変換比率を返す。
         * @param target 操作されているActor（Image）
         * @return 座標の変換比率
         */
        private float yRatio(Actor target) {
            return (float)mGraphCanvas.getHeight() / target.getHeight();
        }
    }

    /** 前回描画時に譜面読み込み済みだったか */
    private Boolean mCurrentLoaded = null;

    /** 前回描画時の小節カーソル */
    private int mCurrentMeasure = Integer.MIN_VALUE;

    /** 前回描画時のノーツ数 */
    private int mCurrentNotes = Integer.MIN_VALUE;

    /** 前回描画時のスパン */
    private int mCurrentSpanIndex = Integer.MIN_VALUE;

    /** 前回描画時の再生時間 */
    private double mCurrentTime = Double.MIN_VALUE;

    /** グラフ再描画を強制フラグ */
    private boolean mDrawGraphsForcibly = false;

    /** 小節カーソルラベル */
    private Label mMeasureLabel;

    /** 経過ノーツ数ラベル */
    private Label mNotesLabel;

    /** 密度ラベル */
    private Label mDensityLabel;

    /** 密度グラフのジェネレータ */
    private DensityGraphCreator mDensityGraphCreator;

    /** ギミックグラフのジェネレータ */
    private GimmickGraphCreator mGimmickGraphCreator;

    /** 密度グラフ */
    private ChartGraphCanvas mDensityGraph;

    /** ギミックグラフ */
    private ChartGraphCanvas mGimmickGraph;

    /** グラフ生成スレッド */
    private ExecutorService mGraphGenerator;

    /** 密度グラフイメージ */
    private Texture mTexDensityGraph;

    /** ギミックグラフイメージ */
    private Texture mTexGimmickGraph;

    /**
     * コンストラクタ。
     */
    public PlaybackCell() {
        var wc = DataProvider.window();
        var uim = wc.getUiManager();

        // 小節カーソルラベル
        mMeasureLabel = uim.newNumericLabel("");
        mMeasureLabel.setAlignment(Align.right);

        // 経過ノーツ数ラベル
        mNotesLabel = uim.newNumericLabel("");
        mNotesLabel.setAlignment(Align.right);

        // 密度ラベル
        mDensityLabel = uim.newNumericLabel("");
        mDensityLabel.setAlignment(Align.right);

        // グラフジェネレータ
        try {
            mDensityGraphCreator = new DensityGraphCreator();
            mGimmickGraphCreator = new GimmickGraphCreator();
        } catch (IOException e) {
            Log.stackTrace("BUG!! Failed to create graph creators", e);
        }

        // グラフオブジェクト作成
        var densitySpec = mDensityGraphCreator.computeGraphSpec(CHART_WIDTH);
        var gimmickSpec = mGimmickGraphCreator.computeGraphSpec(CHART_WIDTH);
        mDensityGraph = new ChartGraphCanvas(densitySpec);
        mGimmickGraph = new ChartGraphCanvas(gimmickSpec);
        // Each Image wraps the canvas's own texture, so canvas redraws appear without rebuilding
        // the Image; the region is only flipped on the Y axis.
        var rgnDen = new TextureRegion(mDensityGraph.getTexture());
        rgnDen.flip(false, true);
        var rgnGmk = new TextureRegion(mGimmickGraph.getTexture());
        rgnGmk.flip(false, true);

        // コンポーネント初期化
        setDebug(false);
        // The grid has three columns: text rows span two columns plus a right-aligned value
        // column, and the graphs span all three.
        defaults().pad(0.0f).padTop(5.0f);
        add(uim.newNormalLabel("MEASURE")).colspan(2).expandX().left();
        add(mMeasureLabel).right().row();
        add(uim.newNormalLabel("NOTES")).colspan(2).expandX().left();
        add(mNotesLabel).right().row();
        add(uim.newNormalLabel("DENSITY"));
        add(uim.newSmallLabel("(notes/s)")).expandX().left();
        add(mDensityLabel).right().row();
        add(newGraphImage(rgnDen, mDensityGraph)).colspan(3).expandX().fillX().center().row();
        add(uim.newNormalLabel("GIMMICK")).colspan(3).expandX().left().row();
        add(newGraphImage(rgnGmk, mGimmickGraph)).colspan(3).expandX().fillX().center();

        // スレッド
        mGraphGenerator = Executors.newFixedThreadPool(1, r -> new Thread(r, "chart-graph-gen"));

        // グラフテクスチャは未生成
        mTexDensityGraph = null;
        mTexGimmickGraph = null;
    }

    @Override
    public void dispose() {
        // スレッド終了
        mGraphGenerator.shutdown();
        // Setting this to null marks the cell as disposed. shutdown still lets an already-queued
        // job finish and post its result, and generatedGraphs uses this null to skip that late
        // result.
        mGraphGenerator = null;

        // テクスチャ解放
        mTexDensityGraph = GdxUtil.dispose(mTexDensityGraph);
        mTexGimmickGraph = GdxUtil.dispose(mTexGimmickGraph);

        // Gdxオブジェクト破棄
        mDensityGraph = Util.dispose(mDensityGraph);
        mGimmickGraph = Util.dispose(mGimmickGraph);
    }

    @Override
    public void action(float delta) {
        // On the first frame, placeholder graphs are generated whatever the real state is; later
        // frames pass the actual loaded flag.
        if (Objects.isNull(mCurrentLoaded)) {
            // 最初の一回
            updateUi(false);
        } else {
            var isLoaded = DataProvider.playback().isLoaded();
            // Because the loaded flag is polled on every frame, a change in load state is also
            // caught here, besides the load and unload callbacks.
            updateUi(isLoaded);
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
        // A failed load is treated like the unloaded state, so placeholder graphs and labels are
        // shown.
        updateUi(result.isSuccess);
        Log.end();
    }

    @Override
    public void onBmsPlaybackComplete() {
        Log.start();

        // ドラッグ状態をリセットし、グラフ再描画を強制する
        mDensityGraph.dragReset();
        mGimmickGraph.dragReset();
        mDrawGraphsForcibly = true;

        Log.end();
    }

    /**
     * グラフイメージを作成して返す。
     * 作成されたグラフイメージはマウスリスナが設定された状態となる。
     * @param rgn テクスチャリージョン
     * @param graphCanvas Canvas
     * @return 作成されたグラフイメージ
     */
    private Image newGraphImage(TextureRegion rgn, ChartGraphCanvas graphCanvas) {
        var image = new Image(rgn);
        // Each image gets its own listener bound to its canvas, so a drag on one graph moves only
        // that graph's drag state.
        image.addListener(new GraphMouseListener(graphCanvas));
        return image;
    }

    /**
     * 画面の状態を更新する。
     * {@link #mCurrentLoaded}(前回描画時に読み込み済みだったか)とisLoaded引数を比較し、
     * それぞれの状態や一致状況に応じて取るべき動作を判断する。
     * @param isLoaded 譜面読み込み済みか
     */
    private void updateUi(Boolean isLoaded) {
        var pc = DataProvider.playback();
        // This is a reference comparison of Boolean objects. It works because autoboxed booleans
        // are the canonical Boolean.TRUE and Boolean.FALSE, and null differs from both.
        if (mCurrentLoaded != isLoaded) {
            // 譜面がアンロードされたか、新規読み込みされた
            mGraphGenerator.execute(() -> generateGraphsMain(isLoaded, pc.meta, pc.chart, pc.statistics));

            // 前回値をすべて更新
            mCurrentLoaded = isLoaded;
            // After a load-state change, every cached value is taken over and every label and
            // graph is refreshed, whatever the values were before.
            mCurrentMeasure = pc.currentMeasure;
            mCurrentNotes = pc.currentCombo;
            mCurrentSpanIndex = pc.currentSpanIndex;
            mCurrentTime = pc.currentTime;

            updateMeasure();
            updateNotes();
            updateDensity();
            updateGraphs();
        } else {
            // 小節カーソルの変化
            if (mCurrentMeasure != pc.currentMeasure) {
                mCurrentMeasure = pc.currentMeasure;
                updateMeasure();
            }

            // ノーツ数の変化
            if (mCurrentNotes != pc.currentCombo) {
                mCurrentNotes = pc.currentCombo;
                updateNotes();
            }

            // スパンの変化
            if (mCurrentSpanIndex != pc.currentSpanIndex) {
                mCurrentSpanIndex = pc.currentSpanIndex;
                updateDensity();
            }

            // 再生時間の変化、または再描画の強制
            if (mDrawGraphsForcibly || mCurrentTime != pc.currentTime) {
                mDrawGraphsForcibly = false;
                mCurrentTime = pc.currentTime;
                updateGraphs();
            }
        }
    }

    /**
     * 小節カーソルを表示更新する。
     */
    private void updateMeasure() {
        // A negative cursor means nothing is loaded, so a zero placeholder is shown.
        if (mCurrentMeasure < 0) {
            mMeasureLabel.setText("000/000");
        } else {
            var pc = DataProvider.playback();
            // The right side shows the highest measure index. For example, 120 measures and cursor
            // 5 give "005/119".
            var lastMeasure = pc.content.getMeasureCount() - 1;
            var unit = "%03d/%03d";
            mMeasureLabel.setText(unit.formatted(mCurrentMeasure, lastMeasure));
        }
    }

    /**
     * 経過ノーツ数ラベルを表示更新する。
     */
    private void updateNotes() {
        var pc = DataProvider.playback();
        // The loaded flag is checked here instead of a sentinel, because the note count can be
        // zero while a chart is loaded.
        if (!pc.isLoaded()) {
            // 未読み込み
            mNotesLabel.setText("00000/00000");
        } else {
            // Both numbers go through the same display normalization, then are zero-padded to five
            // digits.
            var currentNotes = AppSpec.normalizeDisplayNotes(mCurrentNotes);
            var totalNotes = pc.isLoaded() ? AppSpec.normalizeDisplayNotes(pc.chart.getNoteCount()) : 0;
            var unit = "%05d/%05d";
            mNotesLabel.setText(unit.formatted(currentNotes, totalNotes));
        }
    }

    /**
     * 密度ラベルを表示更新する。
     */
    private void updateDensity() {
        // A negative span index means there is no statistics data to index into, so a placeholder
        // is shown.
        if (mCurrentSpanIndex < 0) {
            // 未読み込み
            mDensityLabel.setText("000.00/000.00");
        } else {
            var pc = DataProvider.playback();
            var peak = AppSpec.normalizeDisplayDensity(pc.statistics.getMaxDensity());
            var span = pc.statistics.getSpan(mCurrentSpanIndex);
            // Density is the note count of the current span divided by the span length. For
            // example, 14 notes in a 0.7 s span give 20.0 notes/s, shown as "020.00".
            var density = AppSpec.normalizeDisplayDensity(span.getNoteCount() / pc.statistics.getSpanLength());
            var unit = "%06.2f/%06.2f";
            mDensityLabel.setText(unit.formatted(density, peak));
        }
    }

    /**
     * グラフを表示更新する。
     */
    private void updateGraphs() {
        // 密度グラフカーソルを更新
        var pc = DataProvider.playback();
        // A play time of 0 is passed when nothing is loaded, so the cursors have no chart length
        // to scale against.
        var playTime = pc.isLoaded() ? pc.chart.getPlayTime() : 0.0;
        mDensityGraph.setTime(mCurrentTime, playTime);
        // The canvas is marked dirty before updateCanvas, so the cursor change is redrawn even if
        // the canvas thinks nothing changed.
        mDensityGraph.setDirtyCanvas(true);
        mDensityGraph.updateCanvas();

        // ギミックグラフカーソルを更新
        mGimmickGraph.setTime(mCurrentTime, playTime);
        mGimmickGraph.setDirtyCanvas(true);
        mGimmickGraph.updateCanvas();
    }

    /**
     * グラフの生成が終了した際に呼び出される関数。
     * 生成されたPixmapからテクスチャを作成し、グラフに設定する。
     * @param densityGraph 密度グラフPixmap
     * @param gimmickGraph ギミックグラフPixmap
     */
    private void generatedGraphs(Pixmap densityGraph, Pixmap gimmickGraph) {
        Log.start();

        // This runs later on the libGDX thread, possibly after dispose. In that case the Pixmaps
        // are left as they are and no textures are created.
        if (Objects.isNull(mGraphGenerator)) {
            Log.end("Do nothing because already disposed");
            return;
        }

        // The old textures are detached before they are disposed, so a canvas never holds a
        // texture that has already been freed.
        mDensityGraph.setGraph(null);
        mGimmickGraph.setGraph(null);

        // テクスチャ解放
        mTexDensityGraph = GdxUtil.dispose(mTexDensityGraph);
        mTexGimmickGraph = GdxUtil.dispose(mTexGimmickGraph);

        // 描画イメージ作成
        mTexDensityGraph = new ManagedTexture(densityGraph, "Density graph");
        mTexDensityGraph.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        mTexGimmickGraph = new ManagedTexture(gimmickGraph, "Gimmick graph");
        mTexGimmickGraph.setFilter(TextureFilter.Linear, TextureFilter.Linear);

        // グラフイメージに設定
        mDensityGraph.setGraph(mTexDensityGraph);
        mGimmickGraph.setGraph(mTexGimmickGraph);

        // 中間イメージ破棄
        GdxUtil.dispose(densityGraph);
        GdxUtil.dispose(gimmickGraph);

        // Redraws both canvases at once so the new graphs appear with the current cursor.
        updateGraphs();
        Log.end("Updated graphs");
    }

    /**
     * グラフを生成する(スレッドメイン処理）。
     * 本処理は非同期に実行される前提で記述されている。
     * 処理の完了はgeneratedGraphsメソッドの呼び出しによって通知される。
     * @param isLoaded 譜面読み込み済みか
     * @param meta メタ情報
     * @param chart 譜面情報
     * @param statistics 統計情報
     */
    private void generateGraphsMain(
        boolean isLoaded, AppImplMeta meta, AppImplChart chart, BeMusicStatistics statistics
    ) {
        Log.start("isLoaded=%s", isLoaded);

        // 密度グラフ生成（生成結果のPixmapをGDXのスレッドに受け渡ししてGraphに設定させる、のを想定）
        Log.debug("Create density graph: Start");
        // Stays empty when nothing is loaded. The gimmick graph below is marked drawable only when
        // this string is non-empty, which needs a loaded chart with at least one span.
        var notes = "";
        if (isLoaded) {
            // スパンあたりノーツ数
            notes = statistics.spans()
                .map(s -> String.valueOf(s.getNoteCount()))
                .collect(Collectors.joining(","));
            mDensityGraphCreator.setParam(new DensityGraphParam.Builder()
                .setNotes(notes)
                .setSpanLength(statistics.getSpanLength())
                .setTime(chart.getPlayTime())
                .setAverage(statistics.getAverageDensity())
                .setPeak(statistics.getMaxDensity())
                .setPower(BeMusicRatings.tendencyAsDouble(statistics.getRating(BeMusicRatingType.POWER)))
                .create());
        } else {
            // 未読み込み
            mDensityGraphCreator.setParam(new DensityGraphParam.Builder()
                .setNotes("")
                .setSpanLength(0.7)
                .setTime(0.0)
                .setAverage(0.0)
                .setPeak(0.0)
                .setPower(0.0)
                .create());
        }

        // 密度グラフPixmap生成
        var denWidth = mDensityGraph.getWidth();
        var denHeight = mDensityGraph.getHeight();
        var denPixmap = createGraphPixmap(mDensityGraphCreator, denWidth, denHeight);
        Log.debug("Create density graph: Done");

        // ギミックグラフ生成
        Log.debug("Create gimmick graph: Start");
        if (isLoaded) {
            // Each BPM change becomes "time:bpm" and the entries are joined by commas, for example
            // "12.5:180.0,40.0:90.0". The string is empty when the chart has no BPM change.
            var bpms = !chart.hasChangeBpm() ? "" : chart.points()
                .filter(p -> p.hasBpm())
                .map(p -> "%s:%s".formatted(p.getTime(), p.getCurrentBpm()))
                .collect(Collectors.joining(","));
            // Stop entries use the same "time:value" format, built only from points that carry a
            // stop.
            var stops = !chart.hasStop() ? "" : chart.points()
                .filter(p -> p.hasStop())
                .map(p -> "%s:%s".formatted(p.getTime(), p.getStop()))
                .collect(Collectors.joining(","));
            // Mines are listed per span as "span begin time:mine count", including spans with zero
            // mines. The string is empty when the chart has no mines.
            var mines = !chart.hasMine() ? "" : statistics.spans()
                .map(s -> "%s:%s".formatted(s.getBeginTime(), s.getMineCount()))
                .collect(Collectors.joining(","));
            mGimmickGraphCreator.setParam(new GimmickGraphParam.Builder()
                    .setDrawableGraph(!notes.isEmpty())
                    .setBpms(bpms)
                    .setStops(stops)
                    .setMines(mines)
                    .setTime(chart.getPlayTime())
                    .setInitialBpm(meta.getInitialBpm())
                    .setSpanLength(statistics.getSpanLength())
                    .setSoflanCount(chart.getChangeBpmCount())
                    .setStopCount(chart.getStopCount())
                    .setMineCount(chart.getMineCount())
                    .setGimmick(BeMusicRatings.tendencyAsDouble(statistics.getRating(BeMusicRatingType.GIMMICK)))
                    .setIsDp(meta.getPlayer().isDoublePlay())
                    .create());
        } else {
            // 未読み込み
            mGimmickGraphCreator.setParam(new GimmickGraphParam.Builder()
                    .setDrawableGraph(false)
                    .setBpms("")
                    .setStops("")
                    .setMines("")
                    .setTime(0.0)
                    .setInitialBpm(0.0)
                    .setSpanLength(0.7)
                    .setSoflanCount(0)
                    .setStopCount(0)
                    .setMineCount(0)
                    .setGimmick(0.0)
                    .setIsDp(false)
                    .create());
        }

        // ギミックグラフPixmap生成
        var gmkWidth = mGimmickGraph.getWidth();
        var gmkHeight = mGimmickGraph.getHeight();
        var gmkPixmap = createGraphPixmap(mGimmickGraphCreator, gmkWidth, gmkHeight);
        Log.debug("Create gimmick graph: Done");

        // グラフ設定はGDXのスレッドに引き渡し
        Gdx.app.postRunnable(() -> generatedGraphs(denPixmap, gmkPixmap));
        Log.end();
    }

    /**
     * 指定したグラフに対してPixmapを作成して返す。
     * @param creator 対象グラフのジェネレータ
     * @param width 描画幅(px)
     * @param height 描画高さ(px)
     * @return 描画されたグラフのPixmap
     */
    private Pixmap createGraphPixmap(ChartGraphCreator creator, int width, int height) {
        // 描画スペック変更（値は表示せず、背景グラデーション）
        creator.setDrawValues(false);
        creator.setGradientBackground(true);

        // 描画
        var graphImg = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        var graphics = (Graphics2D)graphImg.getGraphics();
        creator.draw(CHART_WIDTH, graphics);
        graphics.dispose();

        // Pixmap化
        var pixmap = GdxUtil.bufferedImageToPixmap(graphImg);
        return pixmap;
    }
}
