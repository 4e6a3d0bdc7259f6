/*
 * Fades a fixed image from opaque toward transparent once per beat while a chart plays. Each frame
 * it reads the current BPM point and playback time from the playback context.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

import java.util.Objects;

/**
 * 小節区切りに合わせて点灯する画像です。
 */
public class MeasureFlashSprite extends BasicSprite {
    private BeMusicLane mLane;

    /**
     * コンストラクタ
     * @param material {@link MaterialImage}
     * @param lane {@link BeMusicLane}
     */
    public MeasureFlashSprite(MaterialImage material, BeMusicLane lane) {
        super(material.getTexture(), MaterialImage.RC_MEASURE_FLASH);
        mLane = lane;
    }

    @Override
    public void action(float delta) {
        var pc = DataProvider.playback();

        // このレーンを描画しない場合はこの時点で透明化
        if (!DataProvider.settings().spDisplay.shouldDrawLane(pc.meta, mLane)) {
            setVisible(false);
            return;
        }

        var ptBpm = pc.currentBpmPoint;
        if (Objects.nonNull(ptBpm) && !pc.playbackCompleted()) {
            // 1拍あたりの秒数
            double timePerBeat = 60 / ptBpm.getCurrentBpm();

            // 現在の拍位置
            double timeDelta = pc.currentTime - ptBpm.getTime();
            // Example: at 120 BPM a beat lasts 0.5 s. Being 1.3 s past the BPM point gives 1.3 %
            // 0.5 = 0.3 s, or 0.6 of a beat. Adding a currentBeatRate of 0.25 gives 0.85, which
            // stays under 1.0, so the opacity becomes 0.15.
            var beatRate = (float)((pc.currentBeatRate + ((timeDelta % timePerBeat) / timePerBeat)) % 1.0);

            // 「拍位置」の1拍の中の割合に従って段々と消える
            setVisible(true);
            setOpacity(1f - beatRate);
        } else {
            setVisible(false);
        }
    }
}
