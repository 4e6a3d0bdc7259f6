/*
 * Shows a looping hold flash for one device, using the hold-bomb cut of the material image with a
 * 0.24 s animation. isShowingBomb accepts only long-note heads, so other note types do not trigger
 * it.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.AnimationType;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

/**
 * 長押し状態表フラッシュ画像の描画を担当する。
 */
public class HoldBombSprite extends BombSprite {
    private static final float DURATION = 0.24f;

    /**
     * インスタンスを構築する。
     * @param material マテリアル画像
     * @param device 担当デバイス
     */
    public HoldBombSprite(MaterialImage material, BeMusicDevice device) {
        super(
            material,
            MaterialImage.PT_BOMB_HOLD,
            MaterialImage.SZ_BOMB,
            device,
            AnimationType.LOOP,
            DURATION);
    }

    @Override
    protected boolean isShowingBomb(BeMusicNoteType noteType) {
        return noteType.isLongNoteHead();
    }
}
