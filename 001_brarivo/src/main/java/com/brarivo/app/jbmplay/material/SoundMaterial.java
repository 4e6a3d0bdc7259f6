package com.brarivo.app.jbmplay.material;

import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.mms.Material;

/**
 * サウンド素材。
 */
public class SoundMaterial extends Material<MaterialKey, SoundBuffer> {
    /** 最後に再生されたサウンドID。 */
    public long lastSoundId = -1;
}
