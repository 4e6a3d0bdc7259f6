/*
 * Base for per-device bomb animations. On each action it maps the configured device to the one
 * actually displayed and finds that device's last movement in the playback context. The sprite is
 * shown only while a subclass accepts the visible note type and the animation, timed from that
 * movement, is unfinished. Opacity and scale come from the settings, taken relative to their
 * configured maximum.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.draw.AnimationSprite;
import com.brarivo.app.jbmplay.draw.AnimationType;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

import java.util.Objects;

public abstract class BombSprite extends AnimationSprite {
    /** コマ数 */
    private static final int NUM_FRAME = 12;

    /** 表示するデバイス */
    protected BeMusicDevice mDevice;

    /**
     * コンストラクタ
     * @param material マテリアルイメージ
     * @param pos 描画位置
     * @param size 描画サイズ
     * @param device 表示デバイス
     * @param type アニメーション種別
     * @param duration アニメーション期間(秒)
     */
    protected BombSprite(MaterialImage material, Vector2 pos, Vector2 size, BeMusicDevice device, AnimationType type, float duration) {
        // The 12 frames form a single row, and each frame lasts duration/12.
        super(type, duration / (float)NUM_FRAME, material.getTexture(), pos, size, NUM_FRAME, 1);
        mDevice = device;
    }

    @Override
    public void action(float delta) {
        // 演奏キャッシュと設定を取得
        PlaybackContext pc = DataProvider.playback();
        SettingsContext settings = DataProvider.settings();

        // 実際に表示するデバイスを取得する
        BeMusicDevice refDevice = settings.spDisplay.convertDevice(pc.isDp, mDevice);
        // A null device means this device is not shown under the current display setting for the
        // current single or double play mode.
        if (Objects.isNull(refDevice)) {
            setVisible(false);
            return;
        }

        // 対象デバイスの最終移動情報を取得する
        BeMusicDevice device = pc.layout.get(refDevice);
        AppImplPoint last = pc.lastMovement(device);
        if (Objects.isNull(last)) {
            setVisible(false);
            return;
        }

        // 表示ノートが表示オブジェクトに一致するかどうか判別する
        BeMusicNoteType noteType = last.getVisibleNoteType(device);
        if (!isShowingBomb(noteType)) {
            setVisible(false);
            return;
        }

        // アニメーションの時間及びサイズと透明度を設定する
        float timeDelta = (float)(pc.currentTime - last.getTime());
        // Opacity is the setting as a fraction of its maximum: a setting of 50 with a maximum of
        // 100 gives 0.5.
        float opacity = (float)settings.bombOpacity / (float)(AppConfig.bombOpacity.max().longValue());
        // Scale runs from 1 at a setting of 0 up to 3 at the maximum setting.
        float scale = 1 + (float)settings.bombSize / (float)(AppConfig.bombSize.max().longValue()) * 2;
        setCurrentTime(timeDelta);
        setVisible(!isAnimationFinished());
        setOpacity(opacity);
        setScale(scale, scale);
    }

    /**
     * 渡されたノート種別のボムを表示させる判定がONかどうか判定します。
     * @param noteType ノート種別
     * @return trueの場合、ボムを表示させる。
     */
    protected abstract boolean isShowingBomb(BeMusicNoteType noteType);
}
