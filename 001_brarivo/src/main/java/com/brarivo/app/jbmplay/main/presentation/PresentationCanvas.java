package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.draw.Canvas;
import com.brarivo.app.jbmplay.draw.Drawable;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.app.jbmplay.draw.TelopSprite;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.draw.TextSprite;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.app.jbmplay.main.RequestCallback;
import com.brarivo.app.jbmplay.main.WindowEvent;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.FontContext;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.main.message.MessageHandler;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * PresentationCanvas organize all sprites for presentation.
 */
public abstract class PresentationCanvas extends BufferedSprite implements MessageHandler, WindowEvent, RequestCallback
{
    /** Projected viewer coordinate width */
    public static final int VIEWER_WIDTH = 1920;
    /** Projected viewer coordinate height */
    public static final int VIEWER_HEIGHT = 1080;
    /** Y-coordinate value of judge sprite. Most bottom of this value. */
    protected static final float Y_JUDGE_BOTTOM = 500f;

    /** Layout properties. */
    private LayoutProperties mLayoutProperties;

    /** Number of buffered drawables. */
    private int mNumBuffered = 0;
    /** Number of drawables. */
    private int mNumDrawables = 0;
    /** List of buffered sprites. */
    private List<Canvas> mBufferedCanvases = new ArrayList<>();
    /** List of drawables. */
    private List<Drawable> mDrawables = new ArrayList<>();
    /** TreeMap for ordering drawables. */
    private Map<Integer, Drawable> mOrderedDrawables = new TreeMap<>();

    /** Number of canvas updates since the last status change. */
    private long mNumUpdatedEachStatus = 0;

    /** Background sprite. */
    protected BasicSprite background;

    /** On-drawing lanes. (Primary / Secondary) */
    protected LaneDrawables primary = new LaneDrawables(), secondary = new LaneDrawables();
    /** List of on-drawing lanes. */
    protected LaneDrawables[] lanes = new LaneDrawables[] { primary, secondary };

    /** BGA sprite. */
    protected BgaSprite bga;
    /** Genre sprite. */
    protected TelopSprite genre;
    /** Title sprite. */
    protected TitleSprite title;
    /** Artist sprite. */
    protected TelopSprite artist;
    /** Current scroll sprite. */
    protected CurrentScrollSprite scroll;
    /** Current bpm sprite. */
    protected CurrentBpmSprite bpm;
    /** Min bpm sprite. */
    protected TextSprite minBpm;
    /** Max bpm sprite. */
    protected TextSprite maxBpm;

    /** Total amount of measure forwarding. */
    private float mForwardAmount = 0f;
    /** Total amount of measure backwarding. */
    private float mBackwardAmount = 0f;

    /** Whether cover is being dragging. */
    private boolean mDragging = false;
    /** Original point of drawing lane dragging. */
    private Vector2 mOrgPtDrag = new Vector2();

    /** Temporary rectangle to get bounds. */
    private Rectangle mTmpBounds = new Rectangle();

    /**
     * Layout properties.
     */
    protected static class LayoutProperties
    {
        /** Whether the layout is for dp viewer. */
        boolean isDp;
        /** Genre size. */
        Vector2 genreSize;
        /** Title size. */
        Vector2 titleSize;
        /** Artist size. */
        Vector2 artistSize;
        /** BGA size. */
        Vector2 bgaSize;
        /** Playlevel size. */
        Vector2 playlevelSize;
        /** Gauge value size. */
        Vector2 gaugeValueSize;
        /** Current scroll size. */
        Vector2 scrollSize;
        /** Current bpm size. */
        Vector2 bpmSize;
        /** Min bpm size. */
        Vector2 minBpmSize;
        /** Max bpm size. */
        Vector2 maxBpmSize;
    }

    /**
     * Drawables that are drawn on a lane.
     */
    protected static class LaneDrawables
    {
        /** Play difficulty word sprite. */
        DifficultySprite difficulty;
        /** Play level sprite. */
        PlaylevelSprite playlevel;
        /** Lane background sprite. */
        LaneBackgroundSprite background;
        /** Lane cover sprite. */
        LaneCoverSprite cover;
        /** Judge line sprite. */
        BasicSprite judgeLine;
        /** Chart sprite. */
        ChartSprite chart;
        /** Measure flash effect sprite. */
        MeasureFlashSprite measureFlash;
        /** Dedicated indicator sprite. */
        IndicatorSprite indicator;
        /** Speed settings sprite. */
        SpeedSettingsSprite speedSettings;
        /** Judge result sprite. */
        JudgeSprite judge;
        /** Gauge sprite. */
        GaugeSprite gauge;
        /** Gauge value sprite. */
        GaugeValueSprite gaugeValue;
        /** Turntable sprite. */
        TurntableSprite turntable;
        /** Switch flashing sprite. */
        SwitchFlashSprite[] switchFlashes;
        /** Key count sprite. */
        KeyCountSprite[] keyCounts;
        /** Keybeam sprite. */
        KeybeamSprite[] keybeams;
        /** Beat bomb sprite. */
        BeatBombSprite[] beatBombs;
        /** Long bomb sprite. */
        LongBombSprite[] longBombs;
        /** Hold bomb sprite. */
        HoldBombSprite[] holdBombs;
    }

    /**
     * Z coordinate value definition.
     *
     * The drawable will be drawn on from lower to upper z-order sequentially.
     */
    protected static class Z
    {
        /** Z-order range from 0 to 49999. */
        static final int BACKGROUND  =     0;
        /** Z-order range from 50000 to 99999. */
        static final int PRIMARY     =  50000;
        /** Z-order range from 100000 to 149999. */
        static final int SECONDARY   = 100000;
        /** Z-order range from 150000 to 199999. */
        static final int COMMON      = 150000;
        /** Z-order range from 200000 to 249999. */
        static final int TOP_MOST    = 200000;

        /** Increment step value. */
        private static final int INCREMENT_EACH_ITEM = 100;
        /** Increment step value for same level object. */
        private static final int INCREMENT_EACH_SIBLING = 1;

        /** Current z-order value. */
        int value;

        /**
         * Constructor.
         * @param v Initial z-order value.
         */
        Z(int v) { value = v; }

        /**
         * Increases z-order value and getting.
         * @return Next z-order value.
         */
        int next() { value += INCREMENT_EACH_ITEM; return value; }
        /**
         * Increases z-order value for same level object and getting.
         * @return Next sibling z-order value.
         */
        int nextSibling() { value += INCREMENT_EACH_SIBLING; return value; }
        /**
         * Sets z-order value for next level.
         * @param v Z-order value to set.
         * @return Set z-order value. The value is unchanged (=v).
         */
        int set(int v) { value = v; return value; }
    }

    /**
     * Constructor.
     */
    protected PresentationCanvas()
    {
        // The buffer is fixed at the 1920x1080 viewer size; all touch, wheel and drag coordinates
        // are converted into this space before hit testing.
        super(VIEWER_WIDTH, VIEWER_HEIGHT);

        // ++ 各スプライトの作成 ++
        mLayoutProperties = getLayoutProperties();
        // 共通スプライト
        initCommonDrawables(mLayoutProperties);
        // レーン別スプライト
        initLaneDrawables(mLayoutProperties, primary, BeMusicLane.PRIMARY, Z.PRIMARY);
        // Each lane starts at its own z base, so primary, secondary and common sprites never share
        // a key as long as each range stays under 50000 entries.
        initLaneDrawables(mLayoutProperties, secondary, BeMusicLane.SECONDARY, Z.SECONDARY);
        // 表示タイプ別スプライト
        initCustomDrawables();
        // レイアウト
        initLayout();

        // Z-order順としたDrawableのリストを作成する
        mDrawables = mOrderedDrawables.values().stream().collect(Collectors.toList());
        // バッファリングされるCanvasのリストを作成
        mBufferedCanvases = mDrawables.stream()
                .filter(d -> d instanceof Canvas)
                .map(d -> (Canvas)d)
                .collect(Collectors.toList());
        // Drawablesの数をキャッシュ
        mNumDrawables = mDrawables.size();
        // Counts are cached once here and used as loop bounds; drawables registered after
        // construction are never drawn, updated or disposed.
        mNumBuffered = mBufferedCanvases.size();
        // 整列済みマップは不要なので破棄
        mOrderedDrawables.clear();
    }

    @Override
    public void action(float delta)
    {
        for (int i = 0; i < mNumDrawables; i++) {
            mDrawables.get(i).action(delta);
        }
    }

    @Override
    public void dispose()
    {
        for (int i = 0; i < mNumDrawables; i++) {
            mDrawables.get(i).dispose();
        }
        mDrawables.clear();
        mBufferedCanvases.clear();
    }

    @Override
    public void updateCanvas()
    {
        for (int i = 0; i < mNumBuffered; i++) {
            mBufferedCanvases.get(i).updateCanvas();
        }
        PlaybackContext pc = DataProvider.playback();
        // The canvas is redrawn every frame while a chart is loaded, and otherwise only on the
        // first update after a status or settings change, when the counter is 0.
        if (pc.isLoaded() || mNumUpdatedEachStatus == 0) {
            setDirtyCanvas(true);
        }

        // The counter only grows; at one update per frame, long overflow is not a practical
        // concern.
        mNumUpdatedEachStatus++;

        // Child canvases are updated first so their buffers are current before this canvas redraws
        // from them.
        super.updateCanvas();
    }

    @Override
    public void onProcessWindowMessage(WindowMessage what, Object who, Object... params)
    {
        // NOP
    }

    @Override
    public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus)
    {
        PlaybackContext pc = DataProvider.playback();
        BmsContent content = pc.content;
        AppImplMeta meta = pc.meta;
        AppImplChart chart = pc.chart;

        // ++ 共通スプライト ++
        // This call comes a frame late, so the chart may have been closed since; then nothing is read.
        boolean commonVisible = newStatus.isLoaded && pc.isLoaded();
        genre.setVisible(commonVisible);
        artist.setVisible(commonVisible);
        minBpm.setVisible(commonVisible && chart.showMinMaxBpm);
        maxBpm.setVisible(commonVisible && chart.showMinMaxBpm);
        // The texts are set only when loaded, because meta, chart and content may not be valid
        // before that; the visibility flags above are still applied in both states.
        if (commonVisible) {
            String artist = meta.getArtist();
            String subArtist = meta.getSubArtist(" / ");
            // The separator passed to getSubArtist is the same " / " used to join the artist, e.g.
            // "A" plus "B / C" becomes "A / B / C".
            String fullArtist = subArtist.isEmpty() ? artist : "%s / %s".formatted(artist, subArtist);
            this.genre.setText(meta.getGenre());
            this.artist.setText(fullArtist);
            this.minBpm.setText(PresentationUtil.makeShowableBpmString(content.getMinBpm()));
            this.maxBpm.setText(PresentationUtil.makeShowableBpmString(content.getMaxBpm()));
        }

        // 初回の updateCanvas で dirty にするためのカウンタをリセット
        mNumUpdatedEachStatus = 0;
    }

    @Override
    public void onShowScreen(ShowScreenPacket request)
    {
        Log.start();
        Log.end();
    }

    @Override
    public void onRequestPlay(RequestPlayPacket request)
    {
        Log.start();
        Log.end();
    }

    @Override
    public void onModifiedSettings(ModifiedSettingsPacket request)
    {
        Log.start();

        // 初回の updateCanvas で dirty にするためのカウンタをリセット
        mNumUpdatedEachStatus = 0;

        Log.end();
    }

    @Override
    public void onPlaybackControl(PlaybackControlPacket request)
    {
        Log.start();
        Log.end();
    }

    /**
     * Whether this canvas is for dp.
     * @return This canvas is for dp.
     */
    public boolean isDpCanvas()
    {
        return mLayoutProperties.isDp;
    }

    /**
     * Processes touch down event.
     * @param lx X-coordinate on logical coord where the touch down is occurred.
     * @param ly Y-coordinate on logical coord where the touch down is occurred.
     * @param button Mouse button that was touched.
     */
    public void touchDown(float lx, float ly, int button)
    {
         // To real coord.
        float rx = ValueUtil.realCoord(lx, this.getWidth());
        float ry = ValueUtil.realCoord(ly, this.getHeight());
        // The real coordinates are truncated to int only for logging; hit tests use the float
        // values.
        Log.start("lx=%.4f(real=%d), ly=%.4f(real=%d), button=%d", lx, (int)rx, ly, (int)ry, button);

        // Speed settings take priority; a press that hits a speed settings sprite never starts a
        // cover drag.
        if (processTouchSpeedSettings(rx, ry, button)) {
            Log.end("Handled speed settings");
        }
        else if (processStartDragWithinLane(rx, ry, button)) {
            Log.end("Handled start drag within lane");
        }
        else {
            Log.end("Not processed");
        }
    }

    /**
     * Processes touch up event.
     * @param lx X-coordinate on logical coord where the touch up is occurred.
     * @param ly Y-coordinate on logical coord where the touch up is occurred.
     * @param button Mouse button that was touched.
     */
    public void touchUp(float lx, float ly, int button)
    {
        Log.start("lx=%.4f, ly=%.4f, button=%d", lx, ly, button);

        // Settings are stored once at release rather than on every drag step; a touch up without a
        // drag does nothing.
        if (mDragging) {
            // レーンカバーのドラッグ終了
            processCoverComplete();
            mDragging = false;
            mOrgPtDrag.set(0f, 0f);
        }

        Log.end();
    }

    /**
     * Processes drag touched.
     * @param lx X-coordinate of logical coord where is now dragging.
     * @param ly Y-coordinate of logical coord where is now dragging.
     */
    public void touchDragged(float lx, float ly)
    {
        if (mDragging) {
             // To real coord.
            float rx = ValueUtil.realCoord(lx, getWidth());
            float ry = ValueUtil.realCoord(ly, getHeight());

            // レーンカバーのドラッグ処理
            processCoverDragging(rx, ry);
            // The origin moves to the current point after each step, so every call applies only
            // the movement since the previous event.
            mOrgPtDrag.set(rx, ry);
        }
    }

    /**
     * Processes mouse wheel.
     * @param lx X-coordinate on logical coord where is mouse position over.
     * @param ly Y-coordinate on logical coord where is mouse position over.
     * @param amountX Amount of X scrolled.
     * @param amountY Amount of Y scrolled.
     */
    public void mouseWheel(float lx, float ly, float amountX, float amountY)
    {
         // To real coord.
        float rx = ValueUtil.realCoord(lx, getWidth());
        float ry = ValueUtil.realCoord(ly, getHeight());

        // Process scroll.
        processMeasureProgression(rx, ry, amountY);
    }

    @Override
    protected void draw(SpriteBatch batch)
    {
        for (int i = 0; i < mNumDrawables; i++) {
            try {
                mDrawables.get(i).render(batch);
            }
            catch (Exception e) {
                String clazz = mDrawables.get(i).getClass().getSimpleName();
                String msg = "Thrown exception by the drawable[%d] '%s'".formatted(i, clazz);
                Log.error(msg);
                Log.error("Playback dump: %s", DataProvider.playback());
                // Rethrown after logging so a failing drawable still aborts the frame; the index
                // and class identify which sprite failed.
                throw e;
            }
        }
    }

    /**
     * Registers a drawable.
     * @param <D> Drawable type.
     * @param z Z-order to register a drawable.
     * @param drawable Drawable object.
     * @return The registered drawable.
     */
    protected <D extends Drawable> D register(int z, D drawable)
    {
        // Keys must be unique: a second put on the same z replaces the earlier drawable, which is
        // then never drawn or disposed.
        mOrderedDrawables.put(z, drawable);
        return drawable;
    }

    /**
     * Gets Z-order of instantiated drawable.
     * @param drawable Drawable to be gotten z-order.
     * @return Z-order value.
     */
    protected <D extends Drawable> int getZ(D drawable)
    {
        // This is a linear search by identity and only works before the constructor clears the
        // map, i.e. during initCustomDrawables or initLayout.
        for (Map.Entry<Integer, Drawable> entry : mOrderedDrawables.entrySet()) {
            if (entry.getValue() == drawable) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("BUG!! Specified invalid drawable");
    }

    /**
     * Initializes common drawables.
     * @param p Layout properties.
     */
    private void initCommonDrawables(LayoutProperties p)
    {
        WindowContext wc = DataProvider.window();

        // 背景は固定サイズとする
        ImageFile bgImage = wc.getViewerBackgroundImage(p.isDp);
        // The background is registered at exactly Z.BACKGROUND, so subclass drawables in that
        // range must avoid key 0.
        background = register(Z.BACKGROUND, bgImage.sprite(0f, 0f, 1920f, 1080f));

        Z z = new Z(Z.COMMON);
        // Common sprites step by 100 from 150000, leaving room for sibling z values in between.
        bga = register(z.next(), new BgaSprite(p.bgaSize));

        FontContext fc = DataProvider.font();
        genre = register(z.next(), fc.genre.telop(p.genreSize));
        title = register(z.next(), new TitleSprite(p.titleSize, fc.title));
        artist = register(z.next(), fc.artist.telop(p.artistSize));

        scroll = register(z.next(), new CurrentScrollSprite(p.scrollSize));
        bpm = register(z.next(), new CurrentBpmSprite(p.bpmSize));
        minBpm = register(z.next(), fc.presNumericM.text(p.minBpmSize, TextAlign.CENTER));
        maxBpm = register(z.next(), fc.presNumericM.text(p.maxBpmSize, TextAlign.CENTER));
    }

    /**
     * Initializes drawables that are defined the each lane.
     * @param p Layout properties.
     * @param ld Lane drawables object to initialize.
     * @param lane Initialized lane.
     * @param zValue Start z-order value of the lane.
     */
    private void initLaneDrawables(
            LayoutProperties p, LaneDrawables ld,
            BeMusicLane lane, int zValue)
    {
        // デバイスインデックス定数
        final int numDevice = 8;
        // デバイスインデックスの先頭番号を求める
        final int baseIndex = BeMusicDevice.getBaseIndex(lane);

        WindowContext wc = DataProvider.window();
        // 部品画像オブジェクトを取得する
        MaterialImage material = wc.getMaterialImage();

        // ++ スプライトの作成 ++
        Z z = new Z(zValue);
        // Registration order is draw order within a lane: background parts first, then key
        // effects, chart, cover, bombs and finally judge on top.
        ld.difficulty = register(z.next(), material.difficulty(lane));
        ld.playlevel = register(z.next(), new PlaylevelSprite(lane, p.playlevelSize));
        ld.background = register(z.next(), material.laneBackground(lane));
        ld.judgeLine = register(z.next(), material.judgeLine());
        ld.measureFlash = register(z.next(), material.measureFlash(lane));
        ld.indicator = register(z.next(), material.indicator(lane));
        ld.speedSettings = register(z.next(), material.speedSettings(p.isDp, lane));
        ld.gauge = register(z.next(), material.gauge(lane));
        ld.gaugeValue = register(z.next(), new GaugeValueSprite(lane, p.gaugeValueSize));
        ld.turntable = register(z.next(), material.turntable(lane));

        // 3 x 8 sprites plus 10 before them is 34 steps of 100 = 3400 before the chart, well
        // inside the 50000 lane range.
        ld.switchFlashes = new SwitchFlashSprite[numDevice];
        ld.keyCounts = new KeyCountSprite[numDevice];
        ld.keybeams = new KeybeamSprite[numDevice];
        for (int i = 0; i < numDevice; i++) {
            // The device index is the lane's base index plus 0..7, so each lane gets its own 8
            // devices.
            BeMusicDevice device = BeMusicDevice.fromIndex(baseIndex + i);
            ld.switchFlashes[i] = register(z.next(), material.switchFlash(device));
            ld.keyCounts[i] = register(z.next(), material.keyCount(device));
            ld.keybeams[i] = register(z.next(), material.keybeam(device));
        }

        ld.chart = register(z.next(), material.chart(lane));
        // The cover comes after the chart so it hides notes, while the bombs below still show
        // above the cover.
        ld.cover = register(z.next(), material.cover(lane));

        ld.beatBombs = new BeatBombSprite[numDevice];
        ld.longBombs = new LongBombSprite[numDevice];
        ld.holdBombs = new HoldBombSprite[numDevice];
        for (int i = 0; i < numDevice; i++) {
            BeMusicDevice device = BeMusicDevice.fromIndex(baseIndex + i);
            ld.beatBombs[i] = register(z.next(), material.beatBomb(device));
            ld.longBombs[i] = register(z.next(), material.longBomb(device));
            ld.holdBombs[i] = register(z.next(), material.holdBomb(device));
        }

        // The whole lane uses 36 next() steps, ending at base + 3600.
        ld.judge = register(z.next(), material.judge(lane, Y_JUDGE_BOTTOM));
    }

    /**
     * Processes left mouse touch down for change speed settings.
     * @param rx X-coordinate on real coord where the touch down occurred.
     * @param ry Y-coordinate on real coord where the touch down occurred.
     * @param btn Button index that was touched down.
     * @return true if processed.
     */
    private boolean processTouchSpeedSettings(float rx, float ry, int btn)
    {
        // 0 = 左ボタン
        if (btn != Input.Buttons.LEFT) {
            Log.debug("No process: Not left button");
            return false;
        }

        WindowContext wc = DataProvider.window();
        if (wc.isShowingSubWindow()) {
            Log.debug("No process: Showing any sub window");
            return false;
        }

        // Lanes are tested in order, so if bounds overlap, the primary lane takes the touch.
        for (int i = 0; i < lanes.length; i++) {
            SpeedSettingsSprite spd = lanes[i].speedSettings;
            if (!spd.isVisible())
                continue;

            // スプライト範囲内か判定する
            if (spd.getSpriteBounds(mTmpBounds).contains(rx, ry)) {
                // SpeedSettingsSprite 座標位置を調整
                float slx = ValueUtil.logicalCoord(rx - mTmpBounds.x, mTmpBounds.width);
                float sly = ValueUtil.logicalCoord(ry - mTmpBounds.y, mTmpBounds.height);
                // 処理
                spd.touched(slx, sly);
                // The lane is derived from the loop index, so the order of lanes must match
                // BeMusicLane index order.
                Log.debug("Processed: lane=%s", BeMusicLane.fromIndex(i));
                return true;
            }
        }

        Log.debug("No process: Out of coord");
        return false;
    }

    /**
     * Processes left mouse touch down for start drag within lane.
     * @param rx X-coordinate on real coord where the touch down occurred.
     * @param ry Y-coordinate on real coord where the touch down occurred.
     * @param btn Button index that was touched down.
     * @return true if processed.
     */
    private boolean processStartDragWithinLane(float rx, float ry, int btn)
    {
        // 0 = 左ボタン
        if (btn != Input.Buttons.LEFT) {
            Log.debug("No process: Not left button");
            return false;
        }

        WindowContext wc = DataProvider.window();
        if (wc.isShowingSubWindow()) {
            Log.debug("No process: Showing any sub window");
            return false;
        }

        if (isContainDrawingLane(rx, ry)) {
            // ドラッグ開始
            Log.debug("Processed:");
            mDragging = true;
            mOrgPtDrag.set(rx, ry);
            return true;
        }
        else {
            Log.debug("No process: Out of coord");
            return false;
        }
    }

    /**
     * Processes measure progression.
     * @param rx X-coordinate on real coord where mouse position over.
     * @param ry Y-coordinate on real coord where mouse position over.
     * @param amountY Amount of Y scrolled.
     */
    private void processMeasureProgression(float rx, float ry, float amountY)
    {
        Log.start("amountY=%.3f", amountY);

        // This early return skips Log.end, unlike the other exits.
        WindowContext wc = DataProvider.window();
        if (wc.isShowingSubWindow()) {
            Log.debug("No process: Showing any sub window");
            return;
        }

        if (!isContainDrawingLane(rx, ry)) {
            Log.end("No process: Out of coord");
            return;
        }

        // Scrolling in one direction resets the other accumulator, so a change of direction starts
        // counting from zero.
        if (amountY < 0f) {
            // 小節頭送り
            mBackwardAmount = 0f;
            mForwardAmount += Math.abs(amountY);
            // One request is sent per whole unit of wheel travel and the remainder is kept, e.g.
            // 0.4 + 0.7 = 1.1 posts once and leaves 0.1 (approximately, in float).
            if (mForwardAmount >= 1f) {
                mForwardAmount %= 1f;
                wc.postWindowMessage(WindowMessage.REQUEST_FORWARD, this);
            }
        }
        else if (amountY > 0f) {
            // 小節末戻り
            mForwardAmount = 0f;
            mBackwardAmount += Math.abs(amountY);
            if (mBackwardAmount >= 1f) {
                mBackwardAmount %= 1f;
                wc.postWindowMessage(WindowMessage.REQUEST_BACKWARD, this);
            }
        }

        Log.end("Processed");
    }

    /**
     * Processes dragging to move LaneCoverSprite.
     * @param rx X-coordinate on real coord where is now dragging.
     * @param ry Y-coordinate on real coord where is now dragging.
     */
    private void processCoverDragging(float rx, float ry)
    {
        // LaneCoverSprite のドラッグ移動
        // Y軸反転した値を取得
        float yDelta = -(ry - mOrgPtDrag.y);
        // レーンの可視範囲比
        final float exposureOffset = yDelta / MaterialImage.SZ_COVER.y;
        // 差分だけレーンカバーを移動
        offsetCoverExposure(exposureOffset);
    }

    /**
     * Processes LaneCoverSprite move completion.
     */
    private void processCoverComplete()
    {
        // レーンカバーの最終状態（座標値）を保存
        applyCoverExposure();
    }

    /**
     * Processes LaneCoverSprite move by keyboard.
     * @param exposureOffset Offset value of cover exposure.
     */
    public void processCoverByKey(float exposureOffset)
    {
        // ドラッグ中またはサブウィンドウ表示中は処理しない
        if (mDragging || DataProvider.window().isShowingSubWindow())
            return;

        // 譜面がロードされていない場合処理しない
        if (!DataProvider.playback().isLoaded())
            return;

        // exposureOffset は可視範囲比の差分値
        offsetCoverExposure(exposureOffset);
        // Keyboard changes have no release event, so the value is stored at once.
        applyCoverExposure();
    }

    /**
     * Offsetting cover exposure.
     * @param offset Offset value of cover exposure.
     */
    private void offsetCoverExposure(float offset)
    {
        SettingsContext sc = DataProvider.settings();
        float min = UserConfig.coverExposure.min().floatValue();
        float max = UserConfig.coverExposure.max().floatValue();
        // The value is clamped to the configured range, so repeated offsets can never push it
        // outside min and max.
        float value = Math.min(max, Math.max(min, sc.coverExposure + offset));
        sc.coverExposure = value;
    }

    /**
     * Applying cover exposure to settings.
     */
    private void applyCoverExposure()
    {
        float newValue = DataProvider.settings().coverExposure;
        UserConfig.coverExposure.set((double)newValue);
        Log.debug("coverExposure=%.4f", newValue);
    }

    /**
     * Judges whether the real coord is contained by any of the owning drawing lanes or not.
     * @param rx Judging value of real coord.
     * @param ry Judging value of real coord.
     * @return true if judged real coord is contained by any of the owning drawing lanes.<br>
     *         otherwise false.
     */
    private boolean isContainDrawingLane(float rx, float ry)
    {
        boolean result = false;
        // The loop stops at the first lane that contains the point.
        for (int i = 0; i < lanes.length && !result; i++) {
            result = isContainDrawingLane(rx, ry, i);
        }
        return result;
    }

    /**
     * Judges whether the real coord is contain owning drawing lane or not.
     * @param rx Judging value of real coord.
     * @param ry Judging value of real coord.
     * @param iLane Lane index to judged whether it includes specified real coord.
     * @return true if judged real coord is contained by the owning drawing lane.<br>
     *         otherwise false.
     */
    private boolean isContainDrawingLane(float rx, float ry, int iLane)
    {
        PlaybackContext pc = DataProvider.playback();
        SettingsContext sc = DataProvider.settings();
        // Lanes hidden by the SP display setting are excluded, even if their chart bounds contain
        // the point.
        return sc.spDisplay.shouldDrawLane(pc.meta, BeMusicLane.fromIndex(iLane)) &&
                lanes[iLane].chart.getSpriteBounds(mTmpBounds).contains(rx, ry);
    }

    /**
     * Gets layout properties.
     * @return Layout properties object.
     */
    protected abstract LayoutProperties getLayoutProperties();
    /** Initializes presentation-type unique drawables. */
    protected abstract void initCustomDrawables();
    /** Initializes drawable layout. */
    protected abstract void initLayout();
}
