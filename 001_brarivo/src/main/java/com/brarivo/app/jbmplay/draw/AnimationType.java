package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.Animation;

/**
 * {@link AnimationSprite} のアニメーション種別。
 */
public enum AnimationType {
    /** ループを行わず一連のアニメーションを再生し、その後完了とする */
    NORMAL(Animation.PlayMode.NORMAL),

    /** ループ再生を行う */
    LOOP(Animation.PlayMode.LOOP);

    /* package */ Animation.PlayMode playMode;
    /**
     * Constructor.
     *
     * @param playMode 対応するPlayMode
     */
    private AnimationType(Animation.PlayMode playMode) {
        // Passed to the libgdx Animation by AnimationSprite.initialize.
        this.playMode = playMode;
    }
}
