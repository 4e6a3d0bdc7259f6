/*
 * Bomb animation for one device that appears only when that device's last visible note is a BEAT
 * note. It uses the beat bomb image pattern at bomb size and runs a NORMAL animation over 0.24
 * seconds.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.AnimationType;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

public class BeatBombSprite extends BombSprite {
    /**
     * Total animation length in seconds. The base class splits it over 12 frames, so each frame
     * lasts 0.02 seconds.
     */
    private static final float DURATION = 0.24f;

    public BeatBombSprite(MaterialImage material, BeMusicDevice device) {
        super(material, MaterialImage.PT_BOMB_BEAT, MaterialImage.SZ_BOMB, device, AnimationType.NORMAL, DURATION);
    }

    @Override
    protected boolean isShowingBomb(BeMusicNoteType noteType) {
        return (noteType == BeMusicNoteType.BEAT);
    }
}
