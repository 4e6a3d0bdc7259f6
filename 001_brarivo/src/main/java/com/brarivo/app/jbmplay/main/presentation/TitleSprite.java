/*
 * Shows the loaded chart's title and subtitle as a telop, with a gradient colour chosen by
 * difficulty. action hides the sprite and forgets the last content while nothing is loaded, so the
 * same content is drawn again after a reload. Otherwise the text, colour and canvas are rebuilt
 * only when pc.content is a different object from the one last shown. Comparison is by reference,
 * so an equal but separate content object also triggers a rebuild.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.draw.FontData;
import com.brarivo.app.jbmplay.draw.TelopSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.bemusic.BeMusicDifficulty;

/**
 * タイトルスプライト
 *
 */
public class TitleSprite extends TelopSprite {
    // 難易度色
    private static final Color C_BEGINNER = new Color(0x336633ff);
    /**
     * The colours are packed RGBA8888 values with full alpha. C_OTHER covers any difficulty not
     * listed in getColor.
     */
    private static final Color C_NORMAL = new Color(0x3366bbff);
    private static final Color C_HYPER = new Color(0x666633ff);
    private static final Color C_ANOTHER = new Color(0x883333ff);
    private static final Color C_INSANE = new Color(0x771177ff);
    private static final Color C_OTHER = new Color(0x555555ff);

    private BmsContent mLastContent;

    /**
     * コンストラクタ
     * @param size 描画サイズ
     * @param fontData フォントデータ
     */
    public TitleSprite(Vector2 size, FontData fontData) {
        super(size, fontData);
        mLastContent = null;
    }

    @Override
    public void action(float delta) {
        // The parent's action runs every frame, even when the sprite is about to be hidden.
        super.action(delta);

        // BMS が未ロードの場合は非表示
        final PlaybackContext pc = DataProvider.playback();
        if (!pc.isLoaded()) {
            mLastContent = null;
            setVisible(false);
            return;
        }

        // 前回描画時から変化が無ければ何もしない
        if (mLastContent == pc.content) {
            return;
        }

        // タイトルと難易度色を作成
        final AppImplMeta meta = pc.meta;
        // Joining with a space and then stripping trailing whitespace means an empty subtitle
        // leaves no trailing space: "Title" and "" become "Title".
        final var title = "%s %s".formatted(meta.getTitle(), meta.getSubTitle()).stripTrailing();
        final var color = getColor(meta.getDifficulty());

        setVisible(true);
        setText(title);
        setGradientColor(color);

        // The canvas is marked dirty before the content is recorded, so the next unchanged frame
        // returns early with the new text already pending.
        setDirtyCanvas(true);
        mLastContent = pc.content;
    }

    /**
     * 難易度色を取得する。
     * @param difficulty 難易度
     * @return 難易度色
     */
    private Color getColor(BeMusicDifficulty difficulty) {
        return switch (difficulty) {
            case BEGINNER -> C_BEGINNER;
            case NORMAL -> C_NORMAL;
            case HYPER -> C_HYPER;
            case ANOTHER -> C_ANOTHER;
            case INSANE -> C_INSANE;
            default -> C_OTHER;
        };
    }
}
