/*
 * Draws one chart lane of falling notes into its own 430×700 buffer. Each frame, action() has
 * SharedContext compare the current settings and playback state with the last snapshot, and asks
 * for a redraw only when something changed. draw() then clears the buffer and walks the chart
 * points upward from the current time twice: first for bar lines, then for held long notes and
 * visible notes. DrawContext turns each gap between points into a Y distance from BPM, scroll and
 * the speed setting. A second DrawContext copies the main one to look ahead for long-note tails.
 * The static helpers place flash, key count, keybeam and bomb rectangles using the same per-device
 * X table.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.draw.BasicRegion;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.SpDisplay;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

import java.util.Objects;

/**
 * スクロールする譜面を描画する Sprite クラス。
 *
 */
public class ChartSprite extends BufferedSprite {
    /** 譜面の基準表示範囲 */
    private static final float STANDARD_SHOW_RANGE = 4.0f;

    /** ロングノーツ演奏中アニメーションのフレーム切り替え間隔 (sec) */
    private static final float HOLD_ANIMATION_INTERVAL = 0.125f;

    /** 譜面速度毎のレート値配列 */
    private static final float[] SPEED_RATIOS = {
        1.0f, 1.25f, 1.5f, 1.88f, 2.25f, 2.63f, 3.0f, 3.38f, 3.75f, 4.13f,
        4.5f, 4.88f, 5.38f, 5.88f, 6.63f, 7.63f, 8.88f, 10.63f, 13.13f, 17.13f
    };

    /** Sprite の幅 */
    public static final float WIDTH = 430.0f;

    /** Sprite の高さ */
    public static final float HEIGHT = 700.0f;

    /** 判定ラインの描画範囲 */
    private static final Rectangle RC_JUDGE_LINE = GdxUtil.rect(0.0f, 0.0f, WIDTH, 10.0f);

    /** 白鍵のノーツ画像幅 */
    private static final int W_NOTE_W = 50;

    /** 黒鍵のノーツ画像幅 */
    private static final int W_NOTE_B = 40;

    /** スクラッチのノーツ画像幅 */
    private static final int W_NOTE_S = 90;

    /** 白鍵のスイッチ画像サイズ */
    private static final Vector2 SZ_SWFLASH_W = GdxUtil.size(52.0f, 100.0f);

    /** 黒鍵のスイッチ画像サイズ */
    private static final Vector2 SZ_SWFLASH_B = GdxUtil.size(42.0f, 80.0f);

    /** 白鍵のキーライトサイズ */
    private static final Vector2 SZ_KEYBEAM_W = GdxUtil.size(50.0f, HEIGHT);

    /** 黒鍵のキーライトサイズ */
    private static final Vector2 SZ_KEYBEAM_B = GdxUtil.size(40.0f, HEIGHT);

    /** スクラッチのキーライトサイズ */
    private static final Vector2 SZ_KEYBEAM_S = GdxUtil.size(90.0f, HEIGHT);

    /** 爆発グラフィックスのサイズ */
    private static final Vector2 SZ_BOMB = GdxUtil.size(80.0f, 80.0f);

    /** ノーツ内部の左右余白幅 */
    private static final int W_NOTE_HPADDING = 5;

    /** ノーツ内部の上下余白幅 */
    private static final int H_NOTE_VPADDING = 4;

    /** 通常ノーツの高さ */
    private static final int H_NOTE_BEAT = 12;

    /** ロングノーツの始点・終点部分の高さ */
    private static final int H_NOTE_LONG_TERM = 24;

    /** ロングノーツの胴体部分の高さ */
    private static final int H_NOTE_LONG_HOLD = 12;

    /** ロングノーツの LN/CN 終端部分のクリッピングが開始される最小高さ。
     * なお、{@link #H_NOTE_LONG_HOLD} の3倍の高さ */
    private static final int H_MIN_LONG = H_NOTE_LONG_HOLD * 3;

    /** 各レーンのデバイスのX座標オフセット値テーブル */
    private static final float[][] X_DEVICE_OFFSETS = {
        {
            3.0f,     // 1P Scratch
            95.0f,    // 1P Key1
            147.0f,   // 1P Key2
            189.0f,   // 1P Key3
            241.0f,   // 1P Key4
            283.0f,   // 1P Key5
            335.0f,   // 1P Key6
            377.0f    // 1P Key7
         },
         {
            337.0f,   // 2P Scratch
            3.0f,     // 2P Key1
            55.0f,    // 2P Key2
            97.0f,    // 2P Key3
            149.0f,   // 2P Key4
            191.0f,   // 2P Key5
            243.0f,   // 2P Key6
            285.0f,   // 2P Key7
         }
    };

    /** 描画対象レーン */
    private BeMusicLane mLane;
    /** 小節線画像 */
    private BasicRegion mBar;
    /** ノーツ画像 */
    private Notes mNotes;
    /** 共有コンテキスト */
    private SharedContext mCtxShare = new SharedContext();
    /** メイン描画コンテキスト */
    private DrawContext mCtxMain = new DrawContext();
    /** ロングノーツ終端検索用描画コンテキスト */
    private DrawContext mCtxLn = new DrawContext();

    /** ロングノーツの押下中ノーツ描画処理 */
    private Runnable mDrawPlayingHolds = this::drawPlayingHolds;
    /** 小節線描画処理 */
    private Runnable mDrawBars = this::drawBars;
    /** ロングノーツ非演奏中描画処理、および通常ノーツ描画処理 */
    private Runnable mDrawVisibles = this::drawVisibles;

    /**
     * 共有コンテキストクラス。
     * <p>クラスは描画毎に値の更新が必要な前提のデータをまとめたものである。</p>
     */
    private class SharedContext {
        /** ノーツ太さ設定値 */
        int noteThickness;
        /** ノーツY方向拡大率。noteThickness から計算した値。 */
        float noteScaleY;
        /** スクラッチ表示設定 */
        SpDisplay spDisplay;
        /** 譜面速度設定値 */
        int chartSpeed;
        /** 現在時間 */
        double currentTime;
        /** レーンの描画範囲高さ */
        float laneHeight;
        /** 表示範囲。
         * BPM120、スクロール1の時の現在位置からの時間で表す。
         * この値はスクロールの影響を受けないため実際の表示位置とは異なる。
         */
        float showRange;
        /** メタデータ */
        AppImplMeta meta;
        /** 譜面データ */
        AppImplChart chart;
        /** 楽曲のユニークなノーツ配置 */
        BeMusicNoteLayout layout;
        /** ロングノーツ種別 */
        BeMusicLongNoteMode lnMode;
        /** 譜面総ポイント数 */
        int numPt;
        /** 描画開始楽譜ポイントインデックス */
        int iStart;
        /** ロングノーツ演奏中アニメーションの表示フレーム (0/1)。
         * {@link #HOLD_ANIMATION_INTERVAL} 間隔で切り替わる */
        int holdAnimationFrame;
        /** 描画先SpriteBatchインスタンス */
        SpriteBatch batch;

        /** 共有コンテキストを初期化する。 */
        void intialize() {
            // Fields start from the settings as they are now; later update() calls refresh
            // everything only once any compared value differs from these.
            SettingsContext settings = DataProvider.settings();
            noteThickness = settings.noteThickness;
            noteScaleY = 1.0f;
            spDisplay = settings.spDisplay;
            chartSpeed = settings.chartSpeed;
            currentTime = 0.0;
            laneHeight = 0.0f;
            showRange = 0.0f;

            meta = null;
            chart = null;
            layout = BeMusicNoteLayout.DP_REGULAR;
            lnMode = BeMusicLongNoteMode.LN;
            numPt = 0;
            // -1 marks "before the first chart point", which DrawContext.initialize() treats as a
            // dummy point at Y 0 using the initial BPM.
            iStart = -1;
            holdAnimationFrame = 0;
        }

        /**
         * 共有コンテキストのデータをアップデートする。
         * @return 描画が必要なら true
         */
        boolean update() {
            // Only the five values compared below decide whether anything is recomputed; derived
            // fields such as laneHeight, showRange and iStart are refreshed only inside that
            // branch.
            var updated = false;    // 変更フラグ
            var pc = DataProvider.playback();
            var settings = DataProvider.settings();

            // ノーツ太さ設定、チャート速度設定、現在時間、および譜面進行中にレイアウトが変更されたかどうかで変更有無を判定
            var noteThickness = settings.noteThickness;
            var spDisplay = settings.spDisplay;
            var chartSpeed = settings.chartSpeed;
            var time = pc.currentTime;
            var layout = pc.layout;
            if (this.noteThickness != noteThickness || this.spDisplay != spDisplay || this.chartSpeed != chartSpeed ||
                    this.currentTime != time || this.layout != layout) {
                this.noteThickness = noteThickness;
                // Maps thickness onto a Y scale of 0.5 plus thickness/max; for example, with a
                // maximum of 10 and a thickness of 5, this gives 0.5 + 0.5 = 1.0.
                this.noteScaleY = 0.5f + (float)noteThickness / AppConfig.noteThickness.max().longValue();

                this.spDisplay = spDisplay;
                this.chartSpeed = chartSpeed;
                this.currentTime = time;
                this.layout = layout;
                // The lane height is taken from the sprite's own height so that calculateY() can
                // convert time to pixels.
                this.laneHeight = ChartSprite.this.getHeight();
                // A higher speed setting shrinks the time window shown; speed 1 gives 4.0 / 1.0 =
                // 4.0, and speed 3 gives 4.0 / 1.5 ≈ 2.67.
                this.showRange = STANDARD_SHOW_RANGE / getSpeedRatio(chartSpeed);

                // ロングノーツ継続演奏中フレーム値を計算
                this.holdAnimationFrame = (int)(time / HOLD_ANIMATION_INTERVAL) % 2;

                // With no chart loaded, meta and chart become null and iStart returns to the
                // "before first point" marker.
                if (pc.isLoaded()) {
                    this.meta = pc.meta;
                    this.chart = pc.chart;
                    this.lnMode = meta.getLnMode();
                    this.numPt = chart.getPointCount();
                    // The point index found for the current time becomes the base from which every
                    // scan in draw() starts.
                    this.iStart = chart.floorPointOf(time);
                } else {
                    this.meta = null;
                    this.chart = null;
                    this.lnMode = BeMusicLongNoteMode.LN;
                    this.iStart = -1;
                }

                updated = true;
            }

            return updated;
        }
    }

    /**
     * 描画コンテキストクラス。
     */
    private class DrawContext {
        /** 現在の楽曲位置の楽譜ポイントインデックス */
        int iPt;
        /** 現在の楽曲位置の楽譜ポイント */
        AppImplPoint pt;
        /** 現在の楽曲位置に対する楽譜ポイントのY座標位置値。
         * フレームバッファの左下を0とし、Y座標の値は上向きが＋方向。 */
        float ptY;
        /** 現在の楽曲位置に対する前の楽譜ポイントの楽曲位置時刻 */
        double prevPtTime;
        /** 現在の楽曲位置に対する前の楽譜ポイントの停止時間 */
        double prevStopTime;
        /** BPM値 */
        double curBpm;
        /** スクロール値 */
        double curScroll;
        /** 検索終了フラグ */
        boolean finished;

        /**
         * コンテキストを初期化する。
         */
        void initialize() {
            // With no base point, the walk begins at time 0 and Y 0; meta must be non-null here
            // because the initial BPM is read from it.
            if (mCtxShare.iStart == -1) {
                // 譜面開始地点より前の場合は譜面最初の前ダミーポイントとする。
                iPt = -1;
                pt = null;
                ptY = 0.0f;
                prevPtTime = 0.0;
                prevStopTime = 0.0;
                curBpm = mCtxShare.meta.getInitialBpm();
                curScroll = 1.0;
            } else {
                iPt = mCtxShare.iStart;
                pt = (AppImplPoint)mCtxShare.chart.getPoint(iPt);

                // 基準となる楽譜ポイントとその楽曲時刻をセットアップ
                curBpm = pt.getCurrentBpm();
                curScroll = pt.getCurrentScroll();
                prevPtTime = pt.getTime();
                prevStopTime = pt.getStop();
                // While the song is still inside the base point's stop time, the point stays on
                // the judge line; for a point at 10.0 with a stop of 0.5, a current time of 10.3
                // gives 0.3 ≤ 0.5, so Y is 0.
                if (mCtxShare.currentTime - prevPtTime <= prevStopTime) {
                    // 楽曲が基準楽譜ポイントの時点では停止中の場合
                    ptY = 0.0f;
                } else {
                    // 楽曲が基準楽譜ポイントの時点では演奏中の場合
                    var timeDelta = mCtxShare.currentTime - prevPtTime - prevStopTime;
                    // The base point has already passed, so its Y lies below the origin by the
                    // distance the song has moved past it, excluding its stop time.
                    ptY = -calculateY((float)timeDelta);  // 単純にY座標を±逆転するだけ
                }
            }

            // Marks the walk finished at once when no point follows the base point, so advance()
            // returns false on the first call.
            finished = (iPt + 1) >= mCtxShare.numPt;
        }

        /**
         * コンテキストを別のコンテキストの状態で初期化する。
         * @param org 初期化元インスタンス。
         */
        void initialize(DrawContext org) {
            // Copies every field so that a look-ahead search can run from the main walk's position
            // without moving the main walk.
            iPt = org.iPt;
            pt = org.pt;
            ptY = org.ptY;
            prevPtTime = org.prevPtTime;
            prevStopTime = org.prevStopTime;
            curBpm = org.curBpm;
            curScroll = org.curScroll;
            finished = org.finished;
        }

        /**
         * 進行方向に向かって次のポイントへ移動する。
         * @return 次のポイントへ移動できた場合は true。
         * それ以上移動できない場合は false。
         */
        boolean advance() {
            if (finished) {
                // 既に検索終了済みなら nop
                return false;
            }

            // The next Y is computed before the BPM and scroll fields are replaced, so each gap is
            // scaled by the tempo in force at the earlier point.
            int iNext = iPt + 1;
            if (iNext >= mCtxShare.numPt){
                // ポイントを移動すると全ポイント数越えになるのでここで終了
                finished = true;
                return false;
            }

            AppImplPoint ptNext = (AppImplPoint)mCtxShare.chart.getPoint(iNext);
            var timeDelta = ptNext.getTime() - prevPtTime - prevStopTime;
            // The gap excludes the earlier point's stop time, because a stop holds the scroll
            // still; with a 1.0 s gap and a 0.25 s stop, 0.75 s of movement is converted.
            float yNext = ptY + calculateY((float)timeDelta);

            iPt = iNext;
            pt = ptNext;
            ptY = yNext;
            prevPtTime = pt.getTime();
            prevStopTime = pt.getStop();
            curBpm = pt.getCurrentBpm();
            curScroll = pt.getCurrentScroll();

            // The walk ends on the first point at or above the lane top; advance() then returns
            // false, so that point itself is not handed to the draw callbacks.
            finished = (ptY >= mCtxShare.laneHeight);

            return !finished;
        }

        /**
         * 楽曲時間値に対するY座標値を計算する。
         * @param timeDelta 楽曲位置からの楽曲時間値
         * @return Y座標値
         */
        private float calculateY(float timeDelta) {
            // 指定された楽曲時間値のY座標移動率を計算し、レーンの高さに掛けて値を求める。
            var yAdvRatio = (float)((curBpm / 120.0) * curScroll);
            // Example: BPM 120, scroll 1, showRange 4 and lane height 700 turn a 1-second gap into
            // 1/4 × 1 × 700 = 175 px, so 4 seconds fill the lane.
            var y = (timeDelta / mCtxShare.showRange) * yAdvRatio * mCtxShare.laneHeight;
            return y;
        }
    }

    /** ノーツ画像クラス */
    private static class Notes {
        /** 白鍵 */
        final NoteParts white;
        /** 黒鍵 */
        final NoteParts black;
        /** スクラッチ */
        final NoteParts scratch;

        /**
         * コンストラクタ
         * @param image 全ノーツリソース画像
         * @param position 左上座標
         */
        Notes(ImageFile image, Vector2 position) {
            // 各パーツを構築
            int srcX = (int)position.x;
            // The three part sets sit side by side in the source image: white at x, black 60 px to
            // the right, and scratch 110 px to the right.
            int srcY = (int)position.y;
            white = new NoteParts(image, srcX + 0, srcY, W_NOTE_W);
            black = new NoteParts(image, srcX + 50 + 10, srcY, W_NOTE_B);
            scratch = new NoteParts(image, srcX + 50 + 50 + 10, srcY, W_NOTE_S);
        }

        /**
         * デバイス種別に適したノーツ画像パーツセットを取得する。
         * @param device デバイス種別
         * @return ノーツ画像パーツセット
         */
        NoteParts getPart(BeMusicDevice device) {
            // Switch 0 uses the scratch parts, switches 2, 4 and 6 use the black parts, and every
            // other number falls through to the white parts.
            switch (device.getSwitchNumber()) {
            case 0:
                return scratch;
            case 2:
            case 4:
            case 6:
                return black;
            default:
                return white;
            }
        }
    }

    /** ノーツ画像パーツクラス */
    private static class NoteParts {
        /** 通常ノーツ */
        final BasicRegion beat;
        /** 地雷ノーツ */
        final BasicRegion mine;
        /** LNタイプロングノーツ部分画像 */
        final LongParts ln;
        /** CNタイプロングノーツ部分画像 */
        final LongParts cn;
        /** HCNタイプロングノーツ部分画像 */
        final LongParts hcn;

        /**
         * コンストラクタ
         * @param image 全ノーツリソース画像
         * @param srcX 左上座標X
         * @param srcY 左上座標Y
         * @param width 幅
         */
        NoteParts(ImageFile image, int srcX, int srcY, int width) {
            // Within each column, a normal note sits at the padded top and a mine 20 px below it.
            // The LN, CN and HCN blocks follow at 40, 160 and 280 px below the column top.
            int x = srcX + W_NOTE_HPADDING;
            int y = srcY + H_NOTE_VPADDING;
            beat = image.region(x, y, width, H_NOTE_BEAT);
            mine = image.region(x, y + 20, width, H_NOTE_BEAT);
            ln = new LongParts(image, srcX, srcY + 40, width);
            cn = new LongParts(image, srcX, srcY + 160, width);
            hcn = new LongParts(image, srcX, srcY + 280, width);
        }

        /**
         * ロングノーツ種別に適したロングノーツ画像パーツセットを取得する。
         * @param lnmode ロングノーツ種別
         * @return ロングノーツ画像パーツセット
         */
        LongParts getLongPart(BeMusicLongNoteMode lnmode) {
            // Any long-note mode other than CN or HCN is drawn with the LN parts.
            switch (lnmode) {
            case LN: return ln;
            case CN: return cn;
            case HCN: return hcn;
            default: return ln;
            }
        }
    }

    /** ロングノーツ画像パーツクラス */
    private static class LongParts {
        /** 始点 */
        final BasicRegion start;
        /** 終点 */
        final BasicRegion end;
        /** 演奏中以外の胴体 */
        final BasicRegion neutral;
        /** 演奏中(A)の胴体 */
        final BasicRegion hold1;
        /** 演奏中(B)の胴体 */
        final BasicRegion hold2;

        /**
         * コンストラクタ
         * @param image 全ノーツリソース画像
         * @param srcX 左上座標X
         * @param srcY 左上座標Y
         * @param width 幅
         */
        LongParts(ImageFile image, int srcX, int srcY, int width) {
            // Start and end caps are 24 px tall and spaced 30 px apart. The three 12-px bodies
            // follow at 60, 80 and 100 px below the padded top.
            int x = srcX + W_NOTE_HPADDING;
            int y = srcY + H_NOTE_VPADDING;
            start = image.region(x, y, width, H_NOTE_LONG_TERM);
            end = image.region(x, y + 30, width, H_NOTE_LONG_TERM);
            neutral = image.region(x, y + 60, width, H_NOTE_LONG_HOLD);
            hold1 = image.region(x, y + 80, width, H_NOTE_LONG_HOLD);
            hold2 = image.region(x, y + 100, width, H_NOTE_LONG_HOLD);
        }

        /**
         * ロングノーツの胴体グラフィックを選択取得する。
         * @param playing true を指定すると演奏中を選択
         * @param frame 継続演奏中アニメーションフレーム値
         * @return ロングノーツ胴体グラフィック
         */
        BasicRegion getBody(boolean playing, int frame) {
            if (playing) {
                // Frame 0 selects the first held body and frame 1 the second, so a held note
                // alternates every animation interval.
                return frame == 0 ? hold1 : hold2;
            } else {
                return neutral;
            }
        }
    }

    /**
     * コンストラクタ。
     * @param material 画像リソースクラスインスタンス
     * @param lane 譜面レーン
     */
    public ChartSprite(MaterialImage material, BeMusicLane lane) {
        // The buffer is fixed at the class width and height; laneHeight later comes from
        // getHeight().
        super(WIDTH, HEIGHT);

        mLane = lane;
        mBar = material.region(MaterialImage.RC_BAR);
        mNotes = new Notes(material, MaterialImage.PT_NOTES);
        // The shared context must be primed before the first action() call, since update()
        // compares against these fields.
        mCtxShare.intialize();
    }

    @Override
    public void action(float delta) {
        // 共有コンテキストをアップデートし、再描画フラグをセット
        var updated = mCtxShare.update();
        // The canvas is marked dirty exactly when update() reported a change.
        setDirtyCanvas(updated);
    }

    /**
     * 譜面を描画する。
     * @param batch スプライトバッチ
     */
    @Override
    protected void draw(SpriteBatch batch) {
        // 描画先SpriteBatchインスタンスを共有コンテキストにセットする。
        mCtxShare.batch = batch;

        // 背景クリア
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // Clears to fully transparent, so lanes or notes from the previous frame do not remain.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // レーンを描画しない設定の場合は、なにもせず終了
        var pc = DataProvider.playback();
        // The scratch display setting can suppress this lane for the loaded chart; in that case,
        // the buffer stays cleared.
        if (!mCtxShare.spDisplay.shouldDrawLane(pc.meta, mLane)) {
            return;
        }

        // 小節線の描画、続いてロングノーツ押下中ノーツと各ノーツの描画
        scanLane(null, mDrawBars);
        scanLane(mDrawPlayingHolds, mDrawVisibles);
    }

    /**
     * レーンの楽譜ポイントデータを表示領域の下から順に描画する。
     */
    private void scanLane(Runnable fnPreDraw, Runnable fnDraw) {
        // 描画コンテキストを初期化
        mCtxMain.initialize();

        // 前処理
        if (Objects.nonNull(fnPreDraw)) {
            // The pre-draw step runs while mCtxMain still sits on the base point, before any
            // advance, so held notes start from the point at or below the judge line.
            fnPreDraw.run();
        }

        // 画面上端を超えるまで描画コンテキストを進めて繰り返す。
        while (mCtxMain.advance()) {
            // 前処理が終わっていたら本処理を実行
            fnDraw.run();
        }
    }

    /**
     * 小節線を描画する。
     */
    private void drawBars() {
        // Only points after the base point reach here, each at the Y computed by advance().
        if (mCtxMain.pt.hasBarline()) {
            // 小節線を描画する。
            mCtxShare.batch.draw(mBar.getTextureRegion(), 0.0f, mCtxMain.ptY);
        }
    }

    /**
     * 押下中のロングノーツを描画する。
     */
    private void drawPlayingHolds() {
        var pc = DataProvider.playback();
        // Picks the first of the eight devices for the data lane. The layout then maps each device
        // to the device whose notes it displays.
        var devBaseIndex = BeMusicDevice.getBaseIndex(mCtxShare.spDisplay.getDataLane(pc.isDp, mLane));
        for (int i = 0; i < 8; i++) {
            // レーンのデバイス種別とノーツのデバイス種別を導出
            var device = BeMusicDevice.fromIndex(devBaseIndex + i);
            var layoutedDevice = mCtxShare.layout.get(device);
            // The last movement index is looked up for the laid-out device; -1 means it has not
            // moved yet, so nothing is held.
            var iLast = pc.lastMovementIndex[layoutedDevice.getIndex()];

            // このデバイスの最終楽譜ポイントにロングノーツ始点があるか判定
            if (iLast == -1) { continue; }
            var last = mCtxShare.chart.getPoint(iLast);
            var noteType = last.getVisibleNoteType(layoutedDevice);
            // If the last point passed on that device was a long-note head, the note counts as
            // being held, and its body is drawn from the base point upward.
            if (noteType.isLongNoteHead()) {
                // 該当する場合は押下中ノーツを描画
                drawPlayingLongNote(device);
            }
        }
    }

    /**
     * 可視ノーツを画面下から順に描画する。
     * <p>ロングノーツ始点がある場合は、非押下時の描画を行う。</p>
     */
    private void drawVisibles() {
        var pc = DataProvider.playback();
        var devBaseIndex = BeMusicDevice.getBaseIndex(mCtxShare.spDisplay.getDataLane(pc.isDp, mLane));
        for (int i = 0; i < 8; i++) {
            // 該当する可視ノーツを判定
            var device = BeMusicDevice.fromIndex(devBaseIndex + i);
            // The note type is read for the laid-out device, but drawing uses the lane's own
            // device for its X position and part images.
            var noteType = mCtxMain.pt.getVisibleNoteType(mCtxShare.layout.get(device));

            if (noteType == BeMusicNoteType.BEAT) {
                // 1:通常ノーツを描画
                var devX = getDeviceXOffset(mLane, device);
                var region = mNotes.getPart(device).beat;
                drawBeatVisible(region.getTextureRegion(), devX, mCtxMain.ptY);
            } else if (noteType == BeMusicNoteType.MINE) {
                // 2:地雷ノーツを描画
                var devX = getDeviceXOffset(mLane, device);
                var region = mNotes.getPart(device).mine;
                drawBeatVisible(region.getTextureRegion(), devX, mCtxMain.ptY);
            } else if (noteType.isLongNoteHead()) {
                // 3:ロングノーツ始点ノーツを描画
                drawNeutralLongNote(device);
            }
        }
    }

    /**
     * 通常ノーツを描画します。
     * @param region ノーツグラフィック
     * @param x 対象デバイスのレーンX座標
     * @param y 現在の楽曲位置に対する楽譜ポイントのY座標
     */
    private void drawBeatVisible(TextureRegion region, float x, float y) {
        // ノーツY軸方向の拡大率が低くても細さが残るように中央を基準とする。
        int width = region.getRegionWidth();
        int height = region.getRegionHeight();
        // Integer division gives the centre: a 12-px-tall note has origin Y 6, so scaling by
        // noteScaleY shrinks it toward its middle rather than toward its bottom.
        float originX = width / 2;
        float originY = height / 2;
        float scaleY = mCtxShare.noteScaleY;

        // ノーツ画像を描画する。
        mCtxShare.batch.draw(region, x, y, originX, originY, width, height, 1.0f, scaleY, 0.0f);
    }

    /**
     * 非演奏中のロングノーツを描画する。
     * @param device ロングノーツ始点のデバイス種別
     */
    private void drawNeutralLongNote(BeMusicDevice device) {
        // 各ノーツの位置計算に必要な情報を取得
        var longParts = mNotes.getPart(device).getLongPart(mCtxShare.lnMode);
        var regionStart = longParts.start.getTextureRegion();
        var devX = getDeviceXOffset(mLane, device);
        // The body begins just above the start cap.
        var holdStartY = mCtxMain.ptY + regionStart.getRegionHeight();
        // After this call, mCtxLn tells whether a tail was found below the lane top (not finished)
        // or whether the search ran off the top (finished).
        var holdEndY = calculateHoldEndY(device, mCtxMain, mCtxLn);
        var drawEnd = !mCtxLn.finished;
        if (drawEnd) {
            // 対応する LN終点ノーツが画面内にある場合
            var regionEnd = longParts.end.getTextureRegion();
            var distance = mCtxLn.ptY - mCtxMain.ptY;
            // When the tail is at most 36 px above the head, both caps are squeezed to fit. At a
            // distance of 18, the ratio is 0.5, so each 24-px cap is drawn 12 px tall, stacked
            // start then end.
            if (distance <= H_MIN_LONG) {
                // 1:LN終点が始点の直近にある場合："始点部分+終端部分"のサイズを距離に合わせる
                float shrinkRatio = distance / H_MIN_LONG;
                float devWidth = regionStart.getRegionWidth();
                float termHeight = shrinkRatio * regionStart.getRegionHeight();
                mCtxShare.batch.draw(regionStart, devX, mCtxMain.ptY, devWidth, termHeight);
                mCtxShare.batch.draw(regionEnd, devX, mCtxMain.ptY + termHeight, devWidth, termHeight);
            } else {
                // 2:LN終点が始点から離れている場合：始点 + 縦に拡大した胴体 + 終端部分
                float holdHeight = holdEndY - holdStartY + 1.0f;
                var regionHold = longParts.getBody(false, mCtxShare.holdAnimationFrame).getTextureRegion();
                mCtxShare.batch.draw(regionStart, devX, mCtxMain.ptY);
                mCtxShare.batch.draw(regionHold, devX, holdStartY, regionHold.getRegionWidth(), holdHeight);
                mCtxShare.batch.draw(regionEnd, devX, holdEndY);
            }
        } else {
            // LN終点が画面範囲外の場合

            // LN始点ノーツを描画
            mCtxShare.batch.draw(regionStart, devX, mCtxMain.ptY);

            // 始点から描画範囲上端までの胴体を縦に拡大して描画
            if (holdEndY > holdStartY) {
                // With no tail on screen, holdEndY is the lane height, so the neutral body runs
                // from the start cap to the top.
                var regionHold = longParts.getBody(false, mCtxShare.holdAnimationFrame).getTextureRegion();
                var holdHeight = holdEndY - holdStartY + 1.0f;
                mCtxShare.batch.draw(regionHold, devX, holdStartY, regionHold.getRegionWidth(), holdHeight);
            }
        }
    }

    /**
     * 演奏中のロングノーツを描画する。
     * <p>ロングノーツの終点が描画範囲外にある場合も考慮する。</p>
     * @param device ロングノーツ始点のデバイス種別
     */
    private void drawPlayingLongNote(BeMusicDevice device) {
        // 各ノーツの位置計算に必要な情報を取得。演奏中なので LN始点画像は無視する。
        var longParts = mNotes.getPart(device).getLongPart(mCtxShare.lnMode);
        // A held note draws no start cap. Its body starts at the base point's Y, which may be
        // below the judge line.
        var holdStartY = mCtxMain.ptY;
        var holdEndY = calculateHoldEndY(device, mCtxMain, mCtxLn);
        var drawEnd = !mCtxLn.finished;
        var devX = getDeviceXOffset(mLane, device);

        // 始点とその次の終点の間を縦に拡大した画像を描画
        if (holdEndY > holdStartY) {
            // The held body alternates between two images using the shared animation frame.
            var regionHold = longParts.getBody(true, mCtxShare.holdAnimationFrame).getTextureRegion();
            var holdHeight = holdEndY - holdStartY + 1.0f;
            mCtxShare.batch.draw(regionHold, devX, holdStartY, regionHold.getRegionWidth(), holdHeight);
        }

        // ロングノーツの終点が画面範囲にある場合、それを描画
        if (drawEnd) {
            var regionEnd = longParts.end.getTextureRegion();
            mCtxShare.batch.draw(regionEnd, devX, holdEndY);
        }
    }

    /**
     * ロングノーツの終端Y座標値を計算する。
     * <p>デバイス種別と検索開始点を指定すると、対応するロングノーツ終点ノーツの時点を検索して、
     * そのノーツ位置から胴体描画部分で重なるように調整した Y座標値を返す。<br>
     * 終点位置が最大描画範囲より先にある場合は最大描画範囲の Y座標値を返す。</p>
     * <p>ロングノーツ終点位置とは調整前のコンテキストオブジェクトの状態である。<br>
     * 引数 ctxLnTail に渡したオブジェクトの状態は変更される。</p>
     * @param device ロングノーツ始点のデバイス種別
     * @param ctxCur ロングノーツ始点の楽譜ポイント検索位置
     * @param ctxLnTail ロングノーツ終端検索に使用するコンテキストオブジェクト
     * @return ロングノーツ終端Y座標値
     */
    private float calculateHoldEndY(BeMusicDevice device, DrawContext ctxCur, DrawContext ctxLnTail) {
        // ロングノーツ終点の楽譜ポイントを検索
        ctxLnTail.initialize(ctxCur);
        // Walks forward from a copy of the current position until a point shows a long-note tail
        // on the laid-out device, or the walk passes the lane top. The walk falls back to
        // laneHeight when it finishes. Otherwise, it lowers the tail Y by (end cap height − 12); a
        // 24-px cap drops 12 px and is centred on the tail.
        while (ctxLnTail.advance()) {
            if (ctxLnTail.pt.getVisibleNoteType(mCtxShare.layout.get(device)).isLongNoteTail()) {
                break;
            }
        }

        // 終端位置がない場合は最大描画 Y座標値を返す。
        if (ctxLnTail.finished) { return mCtxShare.laneHeight; }

        // 終点ノーツの実際の画像サイズを取得
        var regionEnd = mNotes.getPart(device).getLongPart(mCtxShare.lnMode).end.getTextureRegion();

        // Y座標値を調整して返す
        return ctxLnTail.ptY - (regionEnd.getRegionHeight() - H_NOTE_LONG_HOLD);
     }

    /**
     * 指定したスイッチの燃えるライン矩形を算出する。
     * @param offset 譜面座標オフセット値
     * @param lane 対象レーン
     * @param device スイッチデバイス
     * @param outBounds 計算結果を格納する矩形インスタンス
     * @return outBounds
     */
    public static Rectangle calculateSwitchFlashBounds(Vector2 offset, BeMusicLane lane,
            BeMusicDevice device, Rectangle outBounds) {
        // スイッチ種別からサイズを取得
        var size = switch (device.getSwitchNumber()) {
            // Black keys use the smaller flash, and the scratch shares the white-key size.
            case 2, 4, 6 -> SZ_SWFLASH_B;
            default -> SZ_SWFLASH_W;
        };

        // X座標、Y座標を計算
        var x = offset.x + getDeviceXOffset(lane, device);
        // The flash rectangle extends downward from the offset line by its own height.
        var y = offset.y - size.y;
        return outBounds.set(x, y, size.x, size.y);
    }

    /**
     * 指定したスイッチのキーカウント矩形を算出する。
     * @param offset 譜面座標オフセット値
     * @param lane 対象レーン
     * @param device スイッチデバイス
     * @param outBounds 計算結果を格納する矩形インスタンス
     * @return outBounds
     */
    public static Rectangle calculateKeyCountBounds(Vector2 offset, BeMusicLane lane,
            BeMusicDevice device, Rectangle outBounds) {
        // スイッチデバイスの燃えるラインと同じ位置を基準にする
        calculateSwitchFlashBounds(offset, lane, device, outBounds);
        var x = outBounds.x;
        var y = outBounds.y;

        // スイッチ種別を参照して X座標、Y座標を微調整
        switch (device.getSwitchNumber()) {
        case 1:   // fall-thru
        case 3:   // fall-thru
        case 5:   // fall-thru
        case 7:
            // Odd (white) keys move 1 px left and 6 px down, even (black) keys 1 px left and 4 px
            // up. The scratch (switch 0) keeps the flash position.
            outBounds.setPosition(x - 1.0f, y - 6.0f);
            break;
        case 2:   // fall-thru
        case 4:   // fall-thru
        case 6:
            outBounds.setPosition(x - 1.0f, y + 4.0f);
            break;
        }
        return outBounds;
    }

    /**
     * 指定したスイッチのキーライト矩形を算出する。
     * @param offset 譜面座標オフセット値
     * @param lane 対象レーン
     * @param device スイッチデバイス
     * @param outBounds 計算結果を格納する矩形インスタンス
     * @return outBounds
     */
    public static Rectangle calculateKeybeamBounds(Vector2 offset, BeMusicLane lane,
            BeMusicDevice device, Rectangle outBounds) {
        // 幅を計算
        var width = switch (device.getSwitchNumber()) {
            // White, black and scratch beams are 50, 40 and 90 px wide, matching the note widths.
            // Each beam spans the full sprite height upward from the offset.
            case 1, 3, 5, 7 -> SZ_KEYBEAM_W.x;
            case 2, 4, 6 -> SZ_KEYBEAM_B.x;
            default -> SZ_KEYBEAM_S.x;
        };

        // 矩形プロパティを設定
        var x = offset.x + getDeviceXOffset(lane, device);
        var y = offset.y;
        return outBounds.set(x, y, width, HEIGHT);
    }

    /**
     * 爆発グラフィクスの矩形を算出する。
     * @param offset 譜面座標オフセット値
     * @param lane 対象レーン
     * @param device スイッチデバイス
     * @param outBounds 計算結果を格納する矩形インスタンス
     * @return outBounds
     */
    public static Rectangle calculateBombBounds(Vector2 offset, BeMusicLane lane,
            BeMusicDevice device, Rectangle outBounds) {
        // スイッチの幅を計算
        var deviceWidth = switch (device.getSwitchNumber()) {
            case 1, 3, 5, 7 -> W_NOTE_W;
            case 2, 4, 6 -> W_NOTE_B;
            default -> W_NOTE_S;
        };

        // 爆発グラフィクスをスイッチの中央座標に合わせる。
        var x = offset.x + getDeviceXOffset(lane, device) + (deviceWidth - SZ_BOMB.x) / 2.0f;
        // With a 10-px judge line and an 80-px bomb, y = offset.y + 5 − 40, which centres the bomb
        // vertically on the judge line.
        var y = offset.y + RC_JUDGE_LINE.height / 2.0f - SZ_BOMB.y / 2.0f;
        return outBounds.set(x, y, SZ_BOMB.x, SZ_BOMB.y);
    }

    /**
     * 譜面の現在表示可能な時間範囲を求める。
     * @param chartSpeed 譜面速度設定値
     * @param bpm 現在のBPM値
     * @param scroll 現在のスクロール値
     * @param coverExposure カバー露出範囲(0～1)
     * @return 譜面の現在表示可能な時間範囲値
     */
    public static double calculateShowableRange(int chartSpeed, double bpm, double scroll, float coverExposure) {
        var showableRange = STANDARD_SHOW_RANGE / getSpeedRatio(chartSpeed);
        // A BPM or scroll of zero yields a range of 0 instead of dividing by zero. For example,
        // speed 1, BPM 240, scroll 1 and exposure 0.25 give 4 × 0.5 × 1 × 0.75 = 1.5.
        var bpmRatio = bpm == 0.0 ? 0.0 : (120.0 / bpm);
        var scrollRatio = scroll == 0.0 ? 0.0 : (1.0 / scroll);
        return showableRange * bpmRatio * scrollRatio * (1.0 - coverExposure);
    }

    /**
     * 譜面速度値に対応する倍率を取得する。
     * @param chartSpeed 譜面速度設定値
     * @return 譜面速度値倍率
     */
    private static float getSpeedRatio(int chartSpeed) {
        // Speed settings 1 to 20 map to table entries 0 to 19; any other value throws
        // ArrayIndexOutOfBoundsException.
        return SPEED_RATIOS[chartSpeed - 1];
    }

    /**
     * 各デバイスのX座標オフセット値を得る。
     * @param lane デバイスのレーン種別
     * @param device デバイスのデバイス種別
     * @return X座標オフセット値
     */
    private static float getDeviceXOffset(BeMusicLane lane, BeMusicDevice device) {
        // The row comes from the lane index (rows labelled 1P and 2P) and the column from the
        // switch number 0 to 7; the scratch column sits left on 1P and right on 2P.
        return X_DEVICE_OFFSETS[lane.getIndex()][device.getSwitchNumber()];
    }
}
