/*
 * Sets up BombSprite for the end of a long note, using the long-bomb material, normal animation
 * playback and a 0.3s duration per bomb.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.AnimationType;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

/**
 * ロングノート終端の処理時に表示されるボムスプライトのクラスです。<br>
 */
public class LongBombSprite extends BombSprite {
    /**
     * ボム1回分の表示時間[秒]
     */
    private static final float DURATION = 0.3f;

    /**
     * コンストラクタ
     * @param material マテリアル画像
     * @param device 対象入力デバイス
     */
    public LongBombSprite(MaterialImage material, BeMusicDevice device) {
        super(material,
                MaterialImage.PT_BOMB_LONG,
                MaterialImage.SZ_BOMB,
                device,
                AnimationType.NORMAL,
                DURATION);
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.main.presentation.BombSprite#isShowingBomb(com.brarivo.lib.bms.bemusic.BeMusicNoteType)
     */
    @Override
    protected boolean isShowingBomb(BeMusicNoteType noteType) {
        // The bomb is shown only for long-note tail types, so heads and plain notes never show it
        // here.
        return noteType.isLongNoteTail();
    }
}
