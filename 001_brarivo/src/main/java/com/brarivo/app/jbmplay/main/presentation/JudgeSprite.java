/*
 * Draws one lane's GREAT judgement animation followed by its combo count into an off-screen
 * canvas, redrawing only when the shown combo or animation frame changes. Each frame, action reads
 * playback and settings, hides the sprite if the lane is not drawn, maps the display lane to its
 * data lane and passes that lane's combo to updateSourceData. updateSourceData caps the combo and
 * picks the animation frame from the time elapsed since the lane's last judged note, which
 * getReferencePoint supplies. draw then centres the judgement image and digits, reading
 * mFrameIndex and mCurrentCombo as the state shared with the update path.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.draw.BasicRegion;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.SpDisplay;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

import java.util.Objects;

/**
 * 演奏エリア内レーンのジャッジ表示と同レーンのコンボ数表示を行うためのスプライトクラスです。<br>
 */
public class JudgeSprite extends BufferedSprite {
    /**
     * このスプライトの幅[px]
     */
    private static final float WIDTH = 510f;

    /**
     * コンボ数の桁数配列
     */
    private static final int[] FOR_DIGIT_ARRAY = new int[] {
            10, 100, 1000, 10_000, 100_000
    };

    /**
     * コンボ数の最大桁数
     */
    private static final int MAX_COMBO_DIGITS = FOR_DIGIT_ARRAY.length;

    /**
     * コンボ数の最大表示数
     */
    private static final int MAX_COMBO = 99_999;

    /**
     * ジャッジ表示の上昇距離[px]
     */
    private static final float MAX_LIFT = 450f;

    /**
     * 数字素材の種類数
     */
    private static final int NUM_DIGIT = 10;

    /**
     * アニメーションのフレーム数
     */
    private static final int NUM_FRAME = MaterialImage.PT_JUDGE_GREATS.length;

    /**
     * アニメーションの1フレーム分の時間[秒]
     */
    private static final float FRAME_DURATION = 0.03334f;

    /**
     * ジャッジ表示のアニメーション時間[秒]
     */
    private static final float ANIMATION_DURATION = NUM_FRAME * FRAME_DURATION;

    /**
     * ジャッジ表示の表示時間[秒]
     */
    private static final float TIME_KEEP_SHOWING = 0.75f;

    /**
     * JudgeとDigitsのギャップ（コンボ数が最大桁数未満の場合）[px]
     */
    private static final float SPACE_NORMAL = 30f;

    /**
     * JudgeとDigitsのギャップ（コンボ数が最大桁数以上の場合）[px]
     */
    private static final float SPACE_SMALL = 20f;

    /**
     * 対象のレーン
     */
    private BeMusicLane mLane;

    /**
     * ジャッジ表示のy座標位置[px]
     */
    private float mBottomY;

    /**
     * 現在表示中のコンボ数
     */
    private int mCurrentCombo;

    /**
     * ジャッジ表示のフレーム番号
     */
    private int mFrameIndex;

    /**
     * ジャッジ表示素材
     */
    private BasicRegion[] mGreats;

    /**
     * ジャッジ表示コンボ数素材
     */
    private BasicRegion[][] mDigits;

    /**
     * コンストラクタ
     * @param material マテリアル画像
     * @param lane 対象のレーン
     * @param bottomY ジャッジ表示のy座標位置[px]
     */
    public JudgeSprite(MaterialImage material, BeMusicLane lane, float bottomY) {
        // 基本クラスコンストラクタ
        super(WIDTH, MaterialImage.SZ_JUDGE_GREAT.y);
        // Each animation frame gets one judgement image and its own set of ten digit images, so
        // the digits animate in step with the judgement.
        mGreats = new BasicRegion[NUM_FRAME];
        mDigits = new BasicRegion[NUM_FRAME][];

        // GREATフレームとコンボ数素材を作成する
        Vector2 digitSize = MaterialImage.SZ_JUDGE_DIGIT;
        for (int i = 0; i < NUM_FRAME; i++) {
            // コンボ数の素材の作成
            final Vector2 ptDigit = MaterialImage.PT_JUDGE_DIGITS[i];
            BasicRegion[] digits = new BasicRegion[NUM_DIGIT];
            for (int j = 0; j < NUM_DIGIT; j++) {
                // Digits 0 to 9 sit in one row in the material with a 10px gap between cells, so
                // digit j starts at ptDigit.x + j * (width + 10).
                float x = ptDigit.x + j * (digitSize.x + 10);
                digits[j] = material.region(x, ptDigit.y, digitSize.x, digitSize.y);
            }
            mDigits[i] = digits;

            // GREATスプライトの作成
            mGreats[i] = material.region(MaterialImage.PT_JUDGE_GREATS[i], MaterialImage.SZ_JUDGE_GREAT);
        }

        // その他の作成
        mLane = lane;
        mBottomY = bottomY;
        // Starting at -1 means the first updateSourceData call sees a change and marks the canvas
        // dirty; a frame index of -1 means nothing is shown.
        mCurrentCombo = -1;
        mFrameIndex = -1;
        // The initial update stores a combo of 0 and dirties the canvas; because a combo of 0
        // makes getReferencePoint return null, the frame index stays -1 and draw outputs only a
        // cleared canvas.
        updateSourceData(BeMusicLane.PRIMARY, 0);
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.content.AbstractScene.ActionRunnable#action(float)
     */
    @Override
    public void action(float delta) {
        // コンボ数とジャッジ表示を更新する
        PlaybackContext pc = DataProvider.playback();
        SettingsContext settings = DataProvider.settings();
        SpDisplay display = settings.spDisplay;

        // このレーンを描画対象にするべきか調べる
        if (!display.shouldDrawLane(pc.meta, mLane)) {
            // 描画対象でない場合は処理終了
            this.setVisible(false);
            // Returning early leaves mCurrentCombo and mFrameIndex as they were; they are
            // refreshed once the lane is drawn again.
            return;
        }

        // コンボ数とy座標を更新して開始する
        BeMusicLane dataLane = display.getDataLane(pc.isDp, mLane);
        // The combo array is indexed by the data lane, which can differ from this sprite's display
        // lane under the single-play display setting.
        int currentCombo = pc.currentLaneCombo[dataLane.getIndex()];
        // The judgement position setting lifts the sprite linearly from mBottomY up to MAX_LIFT px
        // above it; a setting at half its maximum gives mBottomY + 225.
        float y = mBottomY + (float) (settings.judgementPosition) / AppConfig.judgementPosition.max() * MAX_LIFT;
        updateSourceData(dataLane, currentCombo);
        // Visibility follows the frame index, so the sprite shows only while a reference note
        // yields a frame.
        this.setVisible(mFrameIndex >= 0);
        this.setY(y);
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.draw.BufferedSprite#draw(com.badlogic.gdx.graphics.g2d.SpriteBatch)
     */
    @Override
    protected void draw(SpriteBatch batch) {
        // 画像バッファをクリアする
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        // The canvas is cleared to transparent before every redraw, so digits from a longer
        // earlier combo do not remain.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // 表示対象でなければここまで
        if (mFrameIndex < 0) {
            return;
        }

        // 表示するコンボ数の桁数を取得する
        int digitCount = getDigitCount();

        // ジャッジ素材とコンボ数素材を連結して表示する
        boolean small = (digitCount >= MAX_COMBO_DIGITS);
        // At five digits (combo 10,000 or more) the gap shrinks from 30px to 20px and each digit
        // is drawn 10px narrower than its source cell.
        float space = small ? SPACE_SMALL : SPACE_NORMAL;
        float digitWidth = MaterialImage.SZ_JUDGE_DIGIT.x - (small ? 10 : 0);
        float totalWidth = MaterialImage.SZ_JUDGE_GREAT.x + space + digitCount * digitWidth;
        // The row of judgement image, gap and digits is centred horizontally within the 510px
        // width.
        float x = (getWidth() - totalWidth) / 2f;
        batch.draw(mGreats[mFrameIndex].getTextureRegion(), x, 0f);
        float digitHeight = MaterialImage.SZ_JUDGE_DIGIT.y;
        float baseX = x + MaterialImage.SZ_JUDGE_GREAT.x + space;
        int combo = mCurrentCombo;
        for (int i = 0; i < digitCount; i++) {
            // 表示する順番を反転させて1桁分の表示を行う
            int digitIndex = combo % 10;
            BasicRegion digitRegion = mDigits[mFrameIndex][digitIndex];
            float drawX = baseX + (digitCount - i - 1) * digitWidth;
            // Width and height are passed explicitly so the narrower digitWidth scales the digit
            // image in five-digit mode.
            batch.draw(digitRegion.getTextureRegion(), drawX, 0f, digitWidth, digitHeight);

            // 次の桁へ
            combo /= 10;
        }
    }

    /**
     * スプライトの表示素材とデータを更新します。
     * @param dataLane 更新対象とするデータレーン
     * @param currentCombo 更新するコンボ数
     */
    private void updateSourceData(BeMusicLane dataLane, int currentCombo) {
        // コンボ数を更新して表示用のレーンのコンボ数と比較する
        currentCombo = Math.min(MAX_COMBO, currentCombo);
        // Only a change in the capped value dirties the canvas, so combos beyond 99,999 cause no
        // further redraws.
        if (mCurrentCombo != currentCombo) {
            // コンボ数に変更があるので再描画フラグを設定する
            mCurrentCombo = currentCombo;
            this.setDirtyCanvas(true);
        }

        // ジャッジ表示のフレーム番号を設定する
        AppImplPoint refPt = getReferencePoint(dataLane);
        int newFrameIndex = -1;
        if (Objects.nonNull(refPt)) {
            // 現在の再生時間を利用して、現在時刻に対応するフレーム番号を求める
            double currentTime = DataProvider.playback().currentTime;
            // The modulo makes the animation loop while the same note stays referenced, as during
            // a held long note; 0.1s after the note gives 0.1 / 0.03334 = 2.99, so frame 2, and
            // min clamps any result that reaches NUM_FRAME.
            double animationTime = (currentTime - refPt.getTime()) % ANIMATION_DURATION;
            newFrameIndex = Math.min(NUM_FRAME - 1, (int) (animationTime / FRAME_DURATION));
        }

        // フレーム番号を更新して表示用のフレーム番号と比較する
        if (mFrameIndex != newFrameIndex) {
            // フレーム番号に変更があるので再描画フラグを設定する
            mFrameIndex = newFrameIndex;
            this.setDirtyCanvas(true);
        }
    }

    /**
     * ジャッジ表示用の判定が行われたノート（表示するフレームの基準とするノート）を取得します。<br>
     * {@link #TIME_KEEP_SHOWING}が過ぎている場合には、表示対象の判定履歴ではないとみなし{@code null}を返します。
     * @param dataLane 更新対象とするデータレーン
     * @return 判定が行われたノートの{@link AppImplPoint}。対象なしの場合は{@code null}
     */
    private AppImplPoint getReferencePoint(BeMusicLane dataLane) {
        // アニメーションの基準とするノートを特定する
        WindowContext wc = DataProvider.window();
        // mCurrentCombo has already been updated by the caller, so a combo that has just dropped
        // to 0 hides the judgement immediately.
        if (!wc.getStatus().isLoaded || mCurrentCombo == 0) {
            // 再生中ではない場合や、コンボが発生していない場合には処理終了
            return null;
        }

        // 基準とする判定履歴を取得する
        PlaybackContext pc = DataProvider.playback();
        // -1 in lastJudgeIndex means this data lane has no judgement yet.
        int ptIndex = pc.lastJudgeIndex[dataLane.getIndex()];
        if (ptIndex == -1) {
            // データレーンに対する判定履歴がない場合は処理終了
            return null;
        }

        // 判定履歴がロングノートのタイミング情報の場合は、
        // そのCNのロングノートを処理しているか判定する
        boolean foundCnOn = false;
        // Outside LN mode the loop scans the lane's 8 device indices and stops at the first device
        // whose last movement shows a long-note head, which counts as a long note being held.
        if (pc.meta.getLnMode() != BeMusicLongNoteMode.LN) {
            // レーン内の入力デバイスのいずれかでロングノートを押下中か確認する
            final int indexBase = BeMusicDevice.getBaseIndex(dataLane);
            final int indexEnd = indexBase + 8;
            for (int i = indexBase; i < indexEnd && !foundCnOn; i++) {
                final BeMusicDevice device = BeMusicDevice.fromIndex(i);
                final AppImplPoint last = pc.lastMovement(device);
                if (Objects.nonNull(last)) {
                    final BeMusicNoteType noteType = last.getVisibleNoteType(device);
                    foundCnOn = noteType.isLongNoteHead();
                }
            }
        }

        // ロングノート処理中でない場合は、
        // 判定経過時間が閾値を超えていないことを条件とする
        final AppImplPoint refPt = (AppImplPoint) pc.chart.getPoint(ptIndex);
        // While a long note is held, its note is returned however old it is, so the judgement
        // keeps looping; otherwise it is dropped TIME_KEEP_SHOWING after the note's time.
        if (foundCnOn) {
            // ロングノート処理中の場合はそのまま返す
            return refPt;
        } else {
            final double timeDelta = pc.currentTime - refPt.getTime();
            // For example, 0.5s after the note it is still returned, and 0.8s after it the result
            // is null.
            return (timeDelta <= TIME_KEEP_SHOWING ? refPt : null);
        }
    }

    /**
     * 表示するコンボ数の桁数を取得します。
     * @return コンボ数の桁数
     */
    private int getDigitCount() {
        // ループで現在のコンボ数の桁数を求める
        for (int i = 0; i < MAX_COMBO_DIGITS; i++) {
            // 現在のコンボ数が指定桁数に対する最大数未満かどうか
            if (mCurrentCombo < FOR_DIGIT_ARRAY[i]) {
                // Combo 999 fails the checks against 10 and 100 and passes the check against 1000
                // at i=2, giving 3 digits; combo 0 gives 1 digit.
                return i + 1;
            }
        }
        // Only values of 100,000 or more reach this line, and the cap in updateSourceData keeps
        // mCurrentCombo below that.
        return MAX_COMBO_DIGITS;
    }

}
