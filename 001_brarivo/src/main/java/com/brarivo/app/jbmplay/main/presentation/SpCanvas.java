/*
 * Lays out the single-play screen by giving fixed rectangles to the drawables that
 * PresentationCanvas holds. Coordinates follow the diagram below: the origin is at the bottom left
 * and y grows upward. Each two-element array is indexed by lane: 0 for the primary side and 1 for
 * the secondary side. getLayoutProperties reports only sizes taken from these rectangles, and
 * initLayout places each drawable at its rectangle. Per-key rectangles for switch flashes, key
 * counts, keybeams and bombs are not stored here; ChartSprite computes them from the lane's origin
 * and the device.
 */
package com.brarivo.app.jbmplay.main.presentation;

import static com.brarivo.app.jbmplay.util.gdx.GdxUtil.pt;
import static com.brarivo.app.jbmplay.util.gdx.GdxUtil.rect;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * 演奏画面 SP レイアウト
 */
public class SpCanvas extends PresentationCanvas {
    /*
     * new Rectangle(x, y, w, h)
     *
     * |--(x, y+h) --- (x+w, y+h)--|
     * .            *             .
     * .            *             .
     * .            *             .
     * |-- (x, y) --- (x+w, y)----|
     */
    /** ジャンル表示領域 */
    private static final Rectangle RC_GENRE = rect(670, 1050, 580, 30);
    /** タイトル表示領域 */
    private static final Rectangle RC_TITLE = rect(670, 1006, 580, 38);
    /** アーティスト表示領域 */
    private static final Rectangle RC_ARTIST = rect(670, 971, 580, 30);
    /** BGA 表示領域 */
    private static final Rectangle RC_BGA = rect(610, 240, 700, 700);
    /** スクロール速度表示領域 */
    private static final Rectangle RC_SCROLL = rect(870, 100, 180, 20);
    /** BPM 表示領域 */
    private static final Rectangle RC_BPM = rect(870, 60, 180, 50);
    /** 最低 BPM 表示領域 */
    private static final Rectangle RC_MIN_BPM = rect(770, 60, 100, 40);
    /** 最高 BPM 表示領域 */
    private static final Rectangle RC_MAX_BPM = rect(1050, 60, 100, 40);
    /** 難易度表示領域 */
    private static final Rectangle[] RC_DIFFICULTY = new Rectangle[] {
        rect(550, 1030, 100, 30),
        rect(1270, 1030, 100, 30),
    };
    /** レベル表示領域 */
    private static final Rectangle[] RC_PLAYLEVEL = new Rectangle[] {
        rect(550, 1000, 100, 30),
        rect(1270, 1000, 100, 30),
    };
    /** 曲進行区間領域 */
    private static final Rectangle[] RC_LANE = new Rectangle[] {
        rect(90, 380, 430, 700),
        rect(1400, 380, 430, 700),
    };
    /** カバー位置座標 */
    private static final Vector2[] PT_COVER = new Vector2[] {
        pt(90, 1080),
        pt(1400, 1080),
    };
    /** 曲進行履歴フラッシュ領域 */
    private static final Rectangle[] RC_MEASURE_FLASH = new Rectangle[] {
        rect(90, 390, 430, 60),
        rect(1400, 390, 430, 60),
    };
    /** 演奏インジケータ領域 */
    private static final Rectangle[] RC_INDICATOR = new Rectangle[] {
        rect(60, 420, 10, 20),
        rect(1850, 420, 10, 20),
    };
    /** 演奏インジケータ移動範囲 */
    private static final Rectangle[] RC_INDICATOR_RANGE = new Rectangle[] {
        rect(60, 420, 10, 630),
        rect(1850, 420, 10, 630),
    };
    /** 速度設定表示領域 */
    private static final Rectangle[] RC_SPEED_SETTINGS = new Rectangle[] {
        rect(520, 380, 70, 600),
        rect(1330, 380, 70, 600),
    };
    /** 演奏判定表示領域 */
    private static final Rectangle[] RC_JUDGE = new Rectangle[] {
        rect(50, 500, 510, 80),
        rect(1360, 500, 510, 80),
    };
    /** ゲージ表示領域 */
    private static final Rectangle[] RC_GAUGE = new Rectangle[] {
        rect(50, 160, 460, 40),
        rect(1410, 160, 460, 40),
    };
    /** ゲージ数値表示領域 */
    private static final Rectangle[] RC_GAUGE_VALUE = new Rectangle[] {
        rect(360, 200, 120, 40),
        rect(1420, 200, 120, 40),
    };
    /** ターンテーブル描画領域 */
    private static final Rectangle[] RC_TURNTABLE = new Rectangle[] {
        rect(94, 295, 40, 40),
        rect(1786, 295, 40, 40),
    };
    /** スクラッチ数表示領域 */
    private static final Rectangle[] RC_SCRATCH_COUNT = new Rectangle[] {
        rect(44, 255, 140, 45),
        rect(1736, 255, 140, 45),
    };

    @Override
    protected LayoutProperties getLayoutProperties() {
        // isDp is false because this is the single-play layout. Each size goes into its own new
        // Vector2, because Rectangle.getSize fills and returns the vector it is given, and a
        // shared vector would leave every property with the last size written.
        LayoutProperties p = new LayoutProperties();
        p.isDp = false;
        p.genreSize = RC_GENRE.getSize(new Vector2());
        p.titleSize = RC_TITLE.getSize(new Vector2());
        p.artistSize = RC_ARTIST.getSize(new Vector2());
        p.bgaSize = RC_BGA.getSize(new Vector2());
        // Only index 0 is read for the per-side sizes, which works because both sides use equal
        // sizes (100x30 for playlevel, 120x40 for gauge value). A different secondary size would
        // not be reported here.
        p.playlevelSize = RC_PLAYLEVEL[0].getSize(new Vector2());
        p.gaugeValueSize = RC_GAUGE_VALUE[0].getSize(new Vector2());
        p.scrollSize = RC_SCROLL.getSize(new Vector2());
        p.bpmSize = RC_BPM.getSize(new Vector2());
        p.minBpmSize = RC_MIN_BPM.getSize(new Vector2());
        p.maxBpmSize = RC_MAX_BPM.getSize(new Vector2());

        return p;
    }

    @Override
    protected void initCustomDrawables() {
        // SP 独自のアイテムは無い
    }

    @Override
    protected void initLayout() {
        // 全体に関わる領域
        genre.setBounds(RC_GENRE);
        title.setBounds(RC_TITLE);
        artist.setBounds(RC_ARTIST);
        bga.setBounds(RC_BGA);

        scroll.setBounds(RC_SCROLL);
        bpm.setBounds(RC_BPM);
        minBpm.setBounds(RC_MIN_BPM);
        maxBpm.setBounds(RC_MAX_BPM);

        // 1P/2P それぞれに関わる領域（領域矩形の添え字は BeMusicLane に対応しているものとする）
        final var pt = new Vector2();
        // pt and rc are scratch objects reused for every lane and device. Each ChartSprite
        // calculation is handed rc and is followed at once by the setBounds calls that use it.
        final var rc = new Rectangle();
        // The index i picks the drawable set (0 is primary, any other value is secondary) and the
        // entry of every per-side array, so each array needs at least BeMusicLane.COUNT entries.
        for (int i = 0; i < BeMusicLane.COUNT; i++) {
            final var drawables = (i == 0) ? primary : secondary;
            final var lane = BeMusicLane.fromIndex(i);

            // difficulty, playlevel
            drawables.difficulty.setBounds(RC_DIFFICULTY[i]);
            drawables.playlevel.setBounds(RC_PLAYLEVEL[i]);

            // background, judgeLine, chart
            drawables.background.setBounds(RC_LANE[i]);
            // The judge line takes the lane rectangle through setPosition rather than setBounds.
            drawables.judgeLine.setPosition(RC_LANE[i]);
            drawables.chart.setBounds(RC_LANE[i]);
            // The cover gets only an x and a base y. Its y of 1080 equals the top of the lane
            // rectangle (380 + 700).
            drawables.cover.setX(PT_COVER[i].x);
            drawables.cover.setBaseY(PT_COVER[i].y);
            drawables.measureFlash.setBounds(RC_MEASURE_FLASH[i]);
            // The indicator starts at y 420 and moves within the height of RC_INDICATOR_RANGE,
            // which is 630. The range rectangle shares x, y and width with RC_INDICATOR, but only
            // its height is read.
            drawables.indicator.setBounds(RC_INDICATOR[i]);
            drawables.indicator.setBaseY(RC_INDICATOR[i].y);
            drawables.indicator.setMotionRange(RC_INDICATOR_RANGE[i].height);
            drawables.speedSettings.setBounds(RC_SPEED_SETTINGS[i]);
            drawables.judge.setBounds(RC_JUDGE[i]);
            drawables.gauge.setBounds(RC_GAUGE[i]);
            drawables.gaugeValue.setBounds(RC_GAUGE_VALUE[i]);

            // turntable
            drawables.turntable.setBounds(RC_TURNTABLE[i]).setOriginCenter();

            // device ごとに関わる領域
            for (int j = 0; j < 8; j++) {
                // Devices are taken as the lane's base index plus j, so the loop walks eight
                // consecutive devices of this lane. switchFlashes, keyCounts, keybeams and the
                // three bomb arrays must each hold at least eight entries, indexed the same way.
                final var device = BeMusicDevice.fromIndex(BeMusicDevice.getBaseIndex(lane) + j);

                // switchFlash
                ChartSprite.calculateSwitchFlashBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                drawables.switchFlashes[j].setBounds(rc);

                // keyCount
                ChartSprite.calculateKeyCountBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                // Scratch devices show their key count in the side's fixed RC_SCRATCH_COUNT box
                // instead of the rectangle computed for the lane.
                drawables.keyCounts[j].setBounds(
                        device.isScratch() ? RC_SCRATCH_COUNT[i] : rc);

                // keybeam
                ChartSprite.calculateKeybeamBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                drawables.keybeams[j].setBounds(rc);

                // bomb
                ChartSprite.calculateBombBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                // The beat, long and hold bombs share one rectangle, and each has a centred
                // origin.
                drawables.beatBombs[j].setBounds(rc).setOriginCenter();
                drawables.longBombs[j].setBounds(rc).setOriginCenter();
                drawables.holdBombs[j].setBounds(rc).setOriginCenter();
            }
        }
    }
}
