/*
 * Shows one key's switch-flash image for 0.05 seconds after a press. The image is chosen once in
 * the constructor from the device's switch number. Each action maps the configured device through
 * the display settings and the chart layout, then hides the sprite at the first failed check: no
 * mapped device, a scratch device, no recorded movement, or a note type without a down action.
 * Otherwise the sprite is visible only while the time since that movement is within the limit.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Rectangle;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

import java.util.Objects;

/**
 * スイッチフラッシュ描画
 *
 */
public class SwitchFlashSprite extends BasicSprite {
    /** 可視時間（秒） */
    private static final float VISIBLE_TIME_SEC = 0.05f;

    /** デバイス */
    private BeMusicDevice mDevice;

    /**
     * コンストラクタ
     * @param material マテリアル画像セット
     * @param device デバイス
     */
    public SwitchFlashSprite(MaterialImage material, BeMusicDevice device) {
        super(material.getTexture(), getSwitchFlashBounds(device));
        mDevice = device;
    }

    /**
     * Odd switch numbers and any number not listed, such as 0, get the W rectangle. Only 2, 4 and
     * 6 get B.
     */
    private static Rectangle getSwitchFlashBounds(BeMusicDevice device) {
        return switch (device.getSwitchNumber()) {
            case 1, 3, 5, 7 -> MaterialImage.RC_SW_FLASH_W;
            case 2, 4, 6 -> MaterialImage.RC_SW_FLASH_B;
            default -> MaterialImage.RC_SW_FLASH_W;
        };
    }

    /**
     * アクションを実行する。
     */
    @Override
    public void action(float delta) {
        final PlaybackContext pc = DataProvider.playback();
        // convertDevice may return null, meaning this sprite's device has no counterpart in the
        // current play mode. That case is handled just below.
        final var refDevice = DataProvider.settings().spDisplay.convertDevice(pc.isDp, mDevice);

        // このデバイスに対応しない入力デバイスは描画しない
        if (Objects.isNull(refDevice)) {
            setVisible(false);
            return;
        }

        // 処理対象のデバイスを決定
        final var device = pc.layout.get(refDevice);
        // スクラッチレーンは処理しない
        if (device.isScratch()) {
            setVisible(false);
            return;
        }

        // The last movement is looked up for the device resolved through the layout, not for
        // mDevice.
        final AppImplPoint last = pc.lastMovement(device);
        // 操作が行われていなければ抜ける
        if (Objects.isNull(last)) {
            setVisible(false);
            return;
        }

        // 操作に応じたノートが存在していなければ抜ける
        BeMusicNoteType noteType = last.getVisibleNoteType(device);
        if (!noteType.hasDownAction()) {
            setVisible(false);
            return;
        }

        // 可視時間を超えていれば描画しない
        double timeDelta = pc.currentTime - last.getTime();
        // The limit is inclusive: a press 0.05 seconds old still shows, which is about three
        // frames at 60 fps.
        setVisible(timeDelta <= VISIBLE_TIME_SEC);
    }
}
