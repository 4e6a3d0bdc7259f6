/*
 * Lays out the double-play presentation screen: two lanes side by side, each with its own cover,
 * flashes, indicator, judge and turntable boxes, plus four background-animation areas.
 * getLayoutProperties gives the base canvas the sizes it needs to build its drawables.
 * initCustomDrawables adds three more background-animation sprites, and initLayout then places
 * every drawable from the fixed pixel rectangles. initLayout reads mBgas, which only
 * initCustomDrawables fills, so it has to run after it.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * ダブルプレイ用のプレゼンテーションキャンバス。
 * <p>DPの小節線カバー・判定ライン・フラッシュ等の位置を移動させるためレイアウトの一部をカスタムしている。</p>
 */
public class DpCanvas extends PresentationCanvas {
    private static final Rectangle RC_GENRE = GdxUtil.rect(1500, 1050, 410, 30);
    private static final Rectangle RC_TITLE = GdxUtil.rect(1500, 1006, 410, 38);
    private static final Rectangle RC_ARTIST = GdxUtil.rect(1510, 971, 390, 30);
    private static final Vector2 SZ_BGA = GdxUtil.size(350, 350);
    /**
     * Four areas, to the left and right of the lanes at two heights, indexed to match mBgas.
     */
    private static final Rectangle[] RC_BGA = {
            GdxUtil.rect(  40, 580, SZ_BGA),
            GdxUtil.rect(1530, 580, SZ_BGA),
            GdxUtil.rect(  40, 200, SZ_BGA),
            GdxUtil.rect(1530, 200, SZ_BGA)
    };
    private static final Rectangle RC_DIFFICULTY = GdxUtil.rect(310, 1030, 100, 30);
    private static final Rectangle RC_PLAYLEVEL = GdxUtil.rect(310, 1000, 100, 30);
    private static final Rectangle RC_GAUGE = GdxUtil.rect(730, 170, 460, 40);
    private static final Rectangle RC_GAUGE_VALUE = GdxUtil.rect(890, 210, 120, 40);
    private static final Rectangle RC_SCROLL = GdxUtil.rect(870, 100, 180, 20);
    private static final Rectangle RC_BPM = GdxUtil.rect(870, 60, 180, 50);
    private static final Rectangle RC_MIN_BPM = GdxUtil.rect(770, 60, 100, 40);
    private static final Rectangle RC_MAX_BPM = GdxUtil.rect(1050, 60, 100, 40);
    private static final Rectangle RC_SPEED_SETTINGS = GdxUtil.rect(920, 380, 80, 600);
    /**
     * Index 0 is used for the primary lane and index 1 for the secondary one, as chosen in
     * initLayout; the other two-element arrays below follow the same order.
     */
    private static final Rectangle[] RC_LANE = {
            GdxUtil.rect( 490, 380, 430, 700),
            GdxUtil.rect(1000, 380, 430, 700)
    };
    private static final Vector2[] PT_COVER = {
            GdxUtil.pt( 490, 1080),
            GdxUtil.pt(1000, 1080)
    };
    private static final Rectangle[] RC_MEASURE_FLASH = {
            GdxUtil.rect( 490, 390, 430, 60),
            GdxUtil.rect(1000, 390, 430, 60)
    };
    private static final Rectangle[] RC_INDICATOR = {
            GdxUtil.rect( 460, 420, 10, 20),
            GdxUtil.rect(1450, 420, 10, 20)
    };
    /**
     * Same origin as RC_INDICATOR; its height of 630 is passed to the indicator as the motion
     * range, and the indicator subtracts its own image height from it.
     */
    private static final Rectangle[] RC_INDICATOR_RANGE = {
            GdxUtil.rect( 460, 420, 10, 630),
            GdxUtil.rect(1450, 420, 10, 630)
    };
    private static final Rectangle[] RC_JUDGE = {
            GdxUtil.rect( 450, 500, 510, 80),
            GdxUtil.rect( 960, 500, 510, 80)
    };
    private static final Rectangle[] RC_TURNTABLE = {
            GdxUtil.rect( 494, 295, 40, 40),
            GdxUtil.rect(1386, 295, 40, 40)
    };
    private static final Rectangle[] RC_SCRATCH_COUNT = {
            GdxUtil.rect( 444, 255, 140, 45),
            GdxUtil.rect(1336, 255, 140, 45)
    };

    /**
     * Slot 0 is the base canvas's bga sprite itself; slots 1 to 3 come from bga.proxy() and are
     * registered next to it in draw order.
     */
    private BasicSprite[] mBgas;

    /**
     * インスタンスを構築する。
     */
    public DpCanvas() {
        // DISPOSE: NOT REQUIRED
    }

    @Override
    protected LayoutProperties getLayoutProperties() {
        // Only sizes are set here, each copied by getSize into a fresh vector; positions are
        // applied later in initLayout.
        var p = new LayoutProperties();
        p.isDp = true;
        p.genreSize = RC_GENRE.getSize(new Vector2());
        p.titleSize = RC_TITLE.getSize(new Vector2());
        p.artistSize = RC_ARTIST.getSize(new Vector2());
        p.bgaSize = SZ_BGA;
        p.playlevelSize = RC_PLAYLEVEL.getSize(new Vector2());
        p.gaugeValueSize = RC_GAUGE_VALUE.getSize(new Vector2());
        p.scrollSize = RC_SCROLL.getSize(new Vector2());
        p.bpmSize = RC_BPM.getSize(new Vector2());
        p.minBpmSize = RC_MIN_BPM.getSize(new Vector2());
        p.maxBpmSize = RC_MAX_BPM.getSize(new Vector2());
        return p;
    }

    @Override
    protected void initCustomDrawables() {
        // The three proxies are registered at z values taken in turn from nextSibling, starting
        // from the bga sprite's own z.
        var z = new Z(getZ(bga));
        mBgas = new BasicSprite[4];
        mBgas[0] = bga;
        mBgas[1] = register(z.nextSibling(), bga.proxy());
        mBgas[2] = register(z.nextSibling(), bga.proxy());
        mBgas[3] = register(z.nextSibling(), bga.proxy());
    }

    @Override
    protected void initLayout() {
        genre.setBounds(RC_GENRE);
        title.setBounds(RC_TITLE);
        artist.setBounds(RC_ARTIST);
        scroll.setBounds(RC_SCROLL);
        bpm.setBounds(RC_BPM);
        minBpm.setBounds(RC_MIN_BPM);
        maxBpm.setBounds(RC_MAX_BPM);

        // Only the primary lane's difficulty, level, gauge value, gauge and speed settings are
        // placed; DifficultySprite and GaugeSprite hide their non-primary instances themselves on
        // a DP canvas.
        primary.difficulty.setBounds(RC_DIFFICULTY);
        primary.playlevel.setBounds(RC_PLAYLEVEL);
        primary.gaugeValue.setBounds(RC_GAUGE_VALUE);
        primary.gauge.setBounds(RC_GAUGE);
        primary.speedSettings.setBounds(RC_SPEED_SETTINGS);

        for (int i = 0; i < mBgas.length; i++) {
            mBgas[i].setBounds(RC_BGA[i]);
        }

        var pt = new Vector2();
        var rc = new Rectangle();
        for (int i = 0; i < BeMusicLane.COUNT; i++) {
            var drawables = (i == 0) ? primary : secondary;
            var lane = BeMusicLane.fromIndex(i);
            drawables.background.setBounds(RC_LANE[i]);
            drawables.judgeLine.setPosition(RC_LANE[i]);
            drawables.chart.setBounds(RC_LANE[i]);
            drawables.cover.setX(PT_COVER[i].x);
            drawables.cover.setBaseY(PT_COVER[i].y);
            drawables.measureFlash.setBounds(RC_MEASURE_FLASH[i]);
            drawables.indicator.setBounds(RC_INDICATOR[i]);
            drawables.indicator.setBaseY(RC_INDICATOR[i].y);
            drawables.indicator.setMotionRange(RC_INDICATOR_RANGE[i].height);
            drawables.judge.setBounds(RC_JUDGE[i]);
            drawables.turntable.setBounds(RC_TURNTABLE[i]).setOriginCenter();
            // Eight devices per lane, starting at the lane's base device index; each bounds helper
            // writes into the shared rc, so its result is applied before the next call overwrites
            // it.
            for (int j = 0; j < 8; j++) {
                var device = BeMusicDevice.fromIndex(BeMusicDevice.getBaseIndex(lane) + j);
                // getPosition writes the lane origin into the reused pt on every call.
                ChartSprite.calculateSwitchFlashBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                drawables.switchFlashes[j].setBounds(rc);
                ChartSprite.calculateKeyCountBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                // A scratch device's key count uses the fixed RC_SCRATCH_COUNT area near the
                // turntable instead of the computed rc.
                drawables.keyCounts[j].setBounds(device.isScratch() ? RC_SCRATCH_COUNT[i] : rc);
                ChartSprite.calculateKeybeamBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                drawables.keybeams[j].setBounds(rc);
                ChartSprite.calculateBombBounds(RC_LANE[i].getPosition(pt), lane, device, rc);
                // The three bomb kinds share one box, each with its origin at the box centre.
                drawables.beatBombs[j].setBounds(rc).setOriginCenter();
                drawables.longBombs[j].setBounds(rc).setOriginCenter();
                drawables.holdBombs[j].setBounds(rc).setOriginCenter();
            }
        }
    }
}
