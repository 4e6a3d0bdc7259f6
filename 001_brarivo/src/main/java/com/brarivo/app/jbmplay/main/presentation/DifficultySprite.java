/*
 * Shows one lane's chart difficulty as a fixed-size cut of the material texture. Each frame,
 * action decides visibility from the canvas mode and the lane display setting. It then passes the
 * chart's difficulty, or null when the lane is not drawn, to setDifficulty. setDifficulty picks a
 * new texture region only when the value differs from the last one, or on its first call.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.bms.bemusic.BeMusicDifficulty;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * 選択譜面の難易度の描画を担当する。
 */
public class DifficultySprite extends BasicSprite {
    private BeMusicLane mLane;
    private BeMusicDifficulty mDifficulty;
    /**
     * False until the first setDifficulty call, so that call sets a region even when the
     * difficulty is null and mDifficulty is still null.
     */
    private boolean mInitialized;

    /**
     * インスタンスを構築する。
     * @param material マテリアル画像
     * @param lane 担当レーン
     */
    public DifficultySprite(MaterialImage material, BeMusicLane lane) {
        mInitialized = false;
        mLane = lane;
        mSprite.setTexture(material.getTexture());
        mSprite.setSize(MaterialImage.SZ_DIFFICULTY.x, MaterialImage.SZ_DIFFICULTY.y);
    }

    /**
     * 表示対象難易度を設定する。
     * @param difficulty 表示対象難易度 (nullの場合は難易度なしの表示)
     */
    public void setDifficulty(BeMusicDifficulty difficulty) {
        if ((difficulty == mDifficulty) && mInitialized) {
            return;
        }

        Vector2 size = MaterialImage.SZ_DIFFICULTY;
        // A null difficulty and any constant not listed share slot 0 of PT_DIFFICULTIES, and each
        // listed one has its own slot from 1 to 6; for example, HYPER picks slot 3.
        Vector2 pt = switch (difficulty) {
            case null -> MaterialImage.PT_DIFFICULTIES[0];
            case INSANE -> MaterialImage.PT_DIFFICULTIES[5];
            case ANOTHER -> MaterialImage.PT_DIFFICULTIES[4];
            case HYPER -> MaterialImage.PT_DIFFICULTIES[3];
            case NORMAL -> MaterialImage.PT_DIFFICULTIES[2];
            case BEGINNER -> MaterialImage.PT_DIFFICULTIES[1];
            case OTHER -> MaterialImage.PT_DIFFICULTIES[6];
            default -> MaterialImage.PT_DIFFICULTIES[0];
        };
        mSprite.setRegion((int)pt.x, (int)pt.y, (int)size.x, (int)size.y);
        mDifficulty = difficulty;
        mInitialized = true;
    }

    @Override
    public void action(float delta) {
        // ビューがDPで、このクラスがPRIMARY以外の場合は不可視とする
        WindowContext wc = DataProvider.window();
        if (wc.isDpCanvas() && (mLane != BeMusicLane.PRIMARY)) {
            setVisible(false);
            return;
        }

        // レーン設定に応じて描画のON/OFFを制御する
        var pc = DataProvider.playback();
        boolean shouldDraw = DataProvider.settings().spDisplay.shouldDrawLane(pc.meta, mLane);
        // When the lane is not drawn, null is passed, so the sprite stays visible but shows the
        // no-difficulty image instead of being hidden.
        BeMusicDifficulty difficulty = shouldDraw ? Util.nonNullGetObj(pc.meta, meta -> meta.getDifficulty()) : null;
        setVisible(true);
        setDifficulty(difficulty);
    }
}
