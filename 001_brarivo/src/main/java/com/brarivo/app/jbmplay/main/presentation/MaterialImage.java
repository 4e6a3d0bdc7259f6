/*
 * Holds the play screen's material image and hands out sprites built on it. The static constants
 * give fixed rectangles, points and sizes for each part, laid out side by side with 10-unit gaps.
 * Most factory methods pass this object to the new sprite so it can reach the shared texture
 * through getTexture, as MeasureFlashSprite does with RC_MEASURE_FLASH. A single instance can
 * therefore back every sprite created from it.
 */
package com.brarivo.app.jbmplay.main.presentation;

import static com.brarivo.app.jbmplay.util.gdx.GdxUtil.pt;
import static com.brarivo.app.jbmplay.util.gdx.GdxUtil.rect;
import static com.brarivo.app.jbmplay.util.gdx.GdxUtil.size;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * プレイ画面に関わる画像素材です。
 */
public class MaterialImage extends ImageFile {
    //----------------------------------------------------------------
    // 譜面
    //

    public static final Rectangle RC_PRIMARY = rect(10f, 10f, 430f, 700f);
    /**
     * Starts at x 450, which is 10 past the end of RC_PRIMARY (10 + 430), and has the same 430 by
     * 700 size.
     */
    public static final Rectangle RC_SECONDARY = rect(450f, 10f, 430f, 700f);

    /**
     * The three key beam rectangles sit in one row at 890 to 940, 950 to 990 and 1000 to 1090,
     * each 10 apart, with widths of 50, 40 and 90 under the _W, _B and _S suffixes.
     */
    public static final Rectangle RC_KEYBEAM_W = rect(890f, 10f, 50f, 700f);
    public static final Rectangle RC_KEYBEAM_B = rect(950f, 10f, 40f, 700f);
    public static final Rectangle RC_KEYBEAM_S = rect(1000f, 10f, 90f, 700f);
    /**
     * The speed strips continue the same 10-unit rhythm from x 1100: 1100 to 1170, 1180 to 1250,
     * then the DP strip at 1260 to 1340. All are 600 high, which leaves room for the cursors at y
     * 620 below.
     */
    public static final Rectangle RC_SPEED_SP1 = rect(1100f, 10f, 70f, 600f);
    public static final Rectangle RC_SPEED_SP2 = rect(1180f, 10f, 70f, 600f);
    public static final Rectangle RC_SPEED_DP = rect(1260f, 10f, 80f, 600f);
    /**
     * The SP cursor starts at x 1100 and is 60 wide, narrower than the 70-wide SP strips. The DP
     * cursor matches the DP strip's x of 1260 and its width of 80.
     */
    public static final Rectangle RC_SPEED_CURSOR_SP = rect(1100f, 620f, 60f, 27f);
    public static final Rectangle RC_SPEED_CURSOR_DP = rect(1260f, 620f, 80f, 27f);
    /**
     * Only a start point is given for notes, with no size alongside it here.
     */
    public static final Vector2 PT_NOTES = pt(1360f, 10f);
    /**
     * Its width of 430 matches RC_PRIMARY's width, as do the widths of RC_MEASURE_FLASH,
     * RC_JUDGE_LINE and SZ_COVER.
     */
    public static final Rectangle RC_BAR = rect(1580f, 360f, 430f, 10f);

    public static final Rectangle RC_MEASURE_FLASH = rect(1580f, 380f, 430f, 60f);

    /**
     * There are seven cells of 100 by 30 in two rows. x steps by 110 (100 wide plus a 10 gap),
     * with four cells at y 450 and three at y 490. The rows are 40 apart (30 high plus 10).
     */
    public static final Vector2[] PT_DIFFICULTIES = {
            pt(1580f, 450f), pt(1690f, 450f), pt(1800f, 450f), pt(1910f, 450f),
            pt(1580f, 490f), pt(1690f, 490f), pt(1800f, 490f) };
    public static final Vector2 SZ_DIFFICULTY = size(100f, 30f);

    public static final Vector2 SZ_SW_FLASH_W = size(52f, 100f);
    public static final Vector2 SZ_SW_FLASH_B = size(42f, 80f);
    /**
     * The white flash spans x 1580 to 1632 and the black one spans 1650 to 1692. The turntable
     * region then starts at 1710.
     */
    public static final Rectangle RC_SW_FLASH_W = rect(1580f, 530f, SZ_SW_FLASH_W);
    public static final Rectangle RC_SW_FLASH_B = rect(1650f, 530f, SZ_SW_FLASH_B);
    public static final Rectangle RC_JUDGE_LINE = rect(1580f, 640f, 430f, 10f);
    public static final Rectangle RC_TURNTABLE = rect(1710f, 530f, 40f, 40f);

    /**
     * These refer to the very same Vector2 objects as the switch flash sizes, not copies, so
     * mutating the vector through either name changes both.
     */
    public static final Vector2 SZ_KEY_COUNT_W = SZ_SW_FLASH_W;
    public static final Vector2 SZ_KEY_COUNT_B = SZ_SW_FLASH_B;
    public static final Vector2 SZ_KEY_COUNT_S = size(140f, 45f);

    /**
     * The four gauge points are 20 apart on x and each gauge is 9 wide, so the last one ends at
     * 1869, before the indicator at 1910.
     */
    public static final Vector2[] PT_GAUGES = {
            pt(1800f, 530f), pt(1820f, 530f), pt(1840f, 530f), pt(1860f, 530f) };
    public static final Vector2 SZ_GAUGE = size(9f, 40f);

    public static final Rectangle RC_INDICATOR = rect(1910f, 530f, 10f, 20f);

    //----------------------------------------------------------------
    // ジャッジ表示
    //

    public static final Vector2 PT_BOMB_BEAT = pt(10f, 720f);
    /**
     * Bomb rows stack from y 720 in steps of 90, which is the 80 bomb height plus a 10 gap. The
     * judge text and digit rows reuse the same three y values.
     */
    public static final Vector2 PT_BOMB_LONG = pt(10f, 810f);
    public static final Vector2 PT_BOMB_HOLD = pt(10f, 900f);
    public static final Vector2 SZ_BOMB = size(80f, 80f);

    public static final Vector2[] PT_JUDGE_GREATS = {
            pt(1100f, 720f), pt(1100f, 810f), pt(1100f, 900f) };
    public static final Vector2 SZ_JUDGE_GREAT = size(230f, 80f);

    /**
     * Digits start at x 1340, right after the 230-wide judge text at 1100 plus a 10 gap.
     */
    public static final Vector2[] PT_JUDGE_DIGITS = {
            pt(1340f, 720f), pt(1340f, 810f), pt(1340f, 900f) };
    public static final Vector2 SZ_JUDGE_DIGIT = size(60f, 80f);

    //----------------------------------------------------------------
    // その他
    //

    public static final Vector2 SZ_COVER = size(430f, 690f);
    /**
     * The cover sits at y 1050, past the 980 lower edge of the bomb and judge rows. It is 430 wide
     * like RC_PRIMARY but 10 shorter.
     */
    public static final Rectangle RC_COVER = rect(10f, 1050f, SZ_COVER);

    //----------------------------------------------------------------
    // コンストラクタ
    //

    public MaterialImage(FileHandle imageFile) {
        // The file goes to ImageFile, which supplies the getTexture used by the factories below.
        super(imageFile);
    }

    //----------------------------------------------------------------
    // 各種スプライト作成
    //

    /**
     * レーン背景を作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link LaneBackgroundSprite}
     */
    public LaneBackgroundSprite laneBackground(BeMusicLane lane) {
        // Each factory below returns a fresh sprite on every call and nothing is cached, so two
        // calls give two independent objects.
        return new LaneBackgroundSprite(this, lane);
    }

    /**
     * ノート着地点を作成します。
     * @return スプライト
     */
    public BasicSprite judgeLine() {
        // Unlike the other factories, this one builds a plain BasicSprite directly from the
        // texture and RC_JUDGE_LINE.
        return new BasicSprite(getTexture(), RC_JUDGE_LINE);
    }

    /**
     * BMS譜面を作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link ChartSprite}
     */
    public ChartSprite chart(BeMusicLane lane) {
        return new ChartSprite(this, lane);
    }

    /**
     * レーンカバーを作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link LaneCoverSprite}
     */
    public LaneCoverSprite cover(BeMusicLane lane) {
        return new LaneCoverSprite(this, lane);
    }

    /**
     * 譜面の難易度を表すバーを作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link DifficultySprite}
     */
    public DifficultySprite difficulty(BeMusicLane lane) {
        return new DifficultySprite(this, lane);
    }

    /**
     * キービームを作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link KeybeamSprite}
     */
    public KeybeamSprite keybeam(BeMusicDevice device) {
        return new KeybeamSprite(this, device);
    }

    /**
     * スイッチ光を作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link SwitchFlashSprite}
     */
    public SwitchFlashSprite switchFlash(BeMusicDevice device) {
        return new SwitchFlashSprite(this, device);
    }

    /**
     * 鍵盤キースイッチの通過カウントを作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link KeyCountSprite}
     */
    public KeyCountSprite keyCount(BeMusicDevice device) {
        // This is the only factory that does not pass this material to the sprite; the sprite
        // receives just the device.
        return new KeyCountSprite(device);
    }

    /**
     * ジャッジ表示を作成します。
     * @param lane {@link BeMusicLane}
     * @param bottomY Y座標（下端）
     * @return {@link JudgeSprite}
     */
    public JudgeSprite judge(BeMusicLane lane, float bottomY) {
        // bottomY is forwarded unchanged to JudgeSprite.
        return new JudgeSprite(this, lane, bottomY);
    }

    /**
     * ゲージ表示を作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link GaugeSprite}
     */
    public GaugeSprite gauge(BeMusicLane lane) {
        return new GaugeSprite(this, lane);
    }

    /**
     * 小節区切りに合わせて点灯させる画像を作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link MeasureFlashSprite}
     */
    public MeasureFlashSprite measureFlash(BeMusicLane lane) {
        return new MeasureFlashSprite(this, lane);
    }

    /**
     * ターンテーブルを作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link TurntableSprite}
     */
    public TurntableSprite turntable(BeMusicLane lane) {
        return new TurntableSprite(this, lane);
    }

    /**
     * EX SCORE＋RATE表示を作成します。
     * @param lane {@link BeMusicLane}
     * @return {@link IndicatorSprite}
     */
    public IndicatorSprite indicator(BeMusicLane lane) {
        return new IndicatorSprite(this, lane);
    }

    /**
     * スピード設定表示を作成します。
     * @param isDp DP譜面の場合 {@code true}
     * @param lane レーン
     * @return {@link SpeedSettingsSprite}
     */
    public SpeedSettingsSprite speedSettings(boolean isDp, BeMusicLane lane) {
        // isDp is passed through as given; this method does not derive it from the lane.
        return new SpeedSettingsSprite(this, isDp, lane);
    }

    /**
     * ビート音ノート評価のピックアップ表示画像を作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link BeatBombSprite}
     */
    public BeatBombSprite beatBomb(BeMusicDevice device) {
        return new BeatBombSprite(this, device);
    }

    /**
     * ロングノート評価のピックアップ表示画像を作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link LongBombSprite}
     */
    public LongBombSprite longBomb(BeMusicDevice device) {
        return new LongBombSprite(this, device);
    }

    /**
     * ホールドノート評価のピックアップ表示画像を作成します。
     * @param device {@link BeMusicDevice}
     * @return {@link HoldBombSprite}
     */
    public HoldBombSprite holdBomb(BeMusicDevice device) {
        return new HoldBombSprite(this, device);
    }
}
