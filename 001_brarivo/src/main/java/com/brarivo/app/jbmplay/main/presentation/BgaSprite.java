/*
 * Renders the background animation onto a buffered canvas that is repainted only when what it
 * shows changes. Each frame, action reads playback and settings, compares them with cached copies,
 * and marks the canvas dirty on any relevant difference. The compared values are the BGA type, bg
 * image, layer image, miss image, video position and video visibility. draw first clears to black.
 * NORMAL mode then paints a video frame or the bg image, followed by the layer through a shader
 * that turns pure black transparent. MISS mode paints the miss image.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.draw.ManagedTexture;
import com.brarivo.app.jbmplay.global.BgaType;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.material.ImageObject;
import com.brarivo.app.jbmplay.material.VideoMaterial;
import com.brarivo.app.jbmplay.material.VideoMaterialFrame;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;

import java.util.Objects;
import java.util.function.BiConsumer;

public class BgaSprite extends BufferedSprite {
    private static final String LAYER_VERTEX_SHADER;
    /**
     * Sets alpha to 0 for texels whose RGB is exactly zero, so black areas of a layer image let
     * the picture below show through.
     */
    private static final String LAYER_FRAGMENT_SHADER =
        "#ifdef GL_ES\n" +
        "precision mediump float;\n" +
        "#endif\n" +
        "\n" +
        "varying vec2 v_texCoords;\n" +
        "uniform sampler2D u_texture;\n" +
        "\n" +
        "void main() {\n" +
        "\t// 色が完全な黒ならアルファ値を透明に変更する\n" +
        "\tvec4 color = texture2D(u_texture, v_texCoords);\n" +
        "\tif (color.r == 0.0 && color.g == 0.0 && color.b == 0.0) {\n" +
        "\t    color.a = 0.0;\n" +
        "\t}\n" +
        "\tgl_FragColor = color;\n" +
        "}";

    /** 現在表示しているBGA種別 */
    private BgaType mCurrentType;
    /** 現在表示しているbg画像 */
    private ImageObject mCurrentBga;
    /** 現在表示しているレイヤー画像 */
    private ImageObject mCurrentLayer;
    /** 現在表示しているPoorBGA画像 */
    private ImageObject mCurrentMiss;
    /** 現在表示している動画のPTS */
    private double mCurrentPts;
    /** 現在動画が表示されているか */
    private boolean mCurrentVideoVisible;
    /** 描画領域矩形 */
    private Rectangle mRcAll;
    /** 動画表示用の矩形 */
    private Rectangle mRcVideo = new Rectangle();
    /** 動画表示用の描画先テクスチャ */
    private Texture mTexVideo = new ManagedTexture(1, 1, Pixmap.Format.RGBA8888, "Video (Initial)");
    /** レイヤー描画用のシェーダー */
    private ShaderProgram mLayerShader = new ShaderProgram(LAYER_VERTEX_SHADER, LAYER_FRAGMENT_SHADER);
    /** 動画フレーム描画処理 */
    private BiConsumer<VideoMaterialFrame, SpriteBatch> mDrawVideo = this::drawVideo;

    static {
        // The vertex source comes from SpriteBatch's default shader, so only the fragment stage of
        // the layer shader differs from normal batch drawing.
        LAYER_VERTEX_SHADER = SpriteBatch.createDefaultShader().getVertexShaderSource();
    }

    /**
     * コンストラクタ
     * @param size 描画サイズ
     */
    public BgaSprite(Vector2 size) {
        super(size);
        // With the cached type set to DEFAULT, the first action call before a track loads sees a
        // null type, which differs, so the canvas redraws.
        mCurrentType = BgaType.DEFAULT;
        mCurrentBga = null;
        mCurrentLayer = null;
        mCurrentMiss = null;
        // -1 means no video position; drawBga treats any negative value as no video to draw.
        mCurrentPts = -1;
        mCurrentVideoVisible = false;
        // This is the whole drawing area at the origin, used as the bounds that video frames are
        // fitted and centred into.
        mRcAll = new Rectangle(0, 0, size.x, size.y);
    }

    @Override
    public void dispose() {
        mTexVideo = GdxUtil.dispose(mTexVideo);
        mLayerShader = GdxUtil.dispose(mLayerShader);
        super.dispose();
    }

    @Override
    public void action(float delta) {
        // 現在演奏中の情報を取得
        PlaybackContext pc = DataProvider.playback();
        SettingsContext settings = DataProvider.settings();
        AppImplMeta meta = pc.meta;
        boolean hasVideo = (Objects.nonNull(meta) && meta.hasVideo());

        // 再描画が必要か判断する
        boolean dirty = false;
        // An unloaded track gives a null type. draw matches it to neither NORMAL nor MISS, so only
        // the black clear shows.
        BgaType currentType = pc.isLoaded() ? settings.bgaType : null;
        ImageObject currentBga = pc.currentBga;
        ImageObject currentLayer = pc.currentLayer;
        ImageObject currentMiss = pc.currentMiss;
        // Without metadata reporting a video, the position stays -1 and visibility stays false.
        double currentPts = -1.0;
        boolean currentVideoVisible = false;
        if (hasVideo) {
            VideoMaterial video = meta.video;
            currentPts = video.getPosition();
            // The video counts as visible only once playback time reaches the video's start
            // position.
            currentVideoVisible = (pc.currentTime >= meta.videoTopPos);
        }

        // A type change always redraws. Within one type, only the fields that type actually draws
        // are compared, so a miss image change during NORMAL causes no redraw.
        if (currentType != mCurrentType) {
            dirty = true;
        } else if (currentType == BgaType.NORMAL) {
            dirty = (currentBga != mCurrentBga) ||
                    (currentLayer != mCurrentLayer) ||
                    (currentPts != mCurrentPts) ||
                    (currentVideoVisible != mCurrentVideoVisible);
        } else if (currentType == BgaType.MISS) {
            dirty = (currentMiss != mCurrentMiss);
        }

        // 再描画が必要ならバッファを汚し、メンバにデータのコピーを持っておく
        if (dirty) {
            // draw reads these cached copies rather than the playback context, apart from fetching
            // the video object itself.
            mCurrentType = currentType;
            mCurrentBga = currentBga;
            mCurrentLayer = currentLayer;
            mCurrentMiss = currentMiss;
            mCurrentPts = currentPts;
            mCurrentVideoVisible = currentVideoVisible;
            setDirtyCanvas(true);
        }
    }

    @Override
    protected void draw(SpriteBatch batch) {
        // Opaque black is the backdrop for letterboxed video, for a video that has not started
        // yet, and for types that draw nothing.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (mCurrentType == BgaType.NORMAL) {
            drawBga(batch);
        } else if (mCurrentType == BgaType.MISS) {
            drawMiss(batch);
        }
    }

    /**
     * 通常BGA(動画またはbg画像とレイヤー画像)を描画します。
     * @param batch SpriteBatch
     */
    private void drawBga(SpriteBatch batch) {
        // A non-negative position means a video exists. The video then takes priority, and the bg
        // image is not drawn at all, even before the video becomes visible.
        boolean isDrawVideo = (mCurrentPts >= 0);
        boolean isDrawBga = Objects.nonNull(mCurrentBga);
        boolean isDrawLayer = Objects.nonNull(mCurrentLayer);
        int width = getWidth();
        int height = getHeight();

        // 動画またはBGA画像を描画する
        if (isDrawVideo) {
            VideoMaterial video = DataProvider.playback().meta.video;
            // accessFrame hands the current frame and this batch to drawVideo through the cached
            // method reference.
            video.accessFrame(batch, mDrawVideo);
        } else if (isDrawBga) {
            Texture bga = mCurrentBga.getTexture();
            batch.draw(bga, 0, 0, width, height);
        }

        // レイヤーがある場合、レイヤーを透明背景用のシェーダーで重ねて描画する
        if (isDrawLayer) {
            Texture layer = mCurrentLayer.getTexture();

            // The batch is flushed with end before the shader switch, so the earlier video or bg
            // draws keep their shader and only the layer uses the black-to-transparent one.
            batch.end();
            batch.setShader(mLayerShader);
            batch.begin();
            batch.draw(layer, 0, 0, width, height);
        }
    }

    /**
     * 動画フレームでテクスチャを更新し、描画します。
     * @param frame 動画フレーム
     * @param batch SpriteBatch
     */
    private void drawVideo(VideoMaterialFrame frame, SpriteBatch batch) {
        // Returning early skips both the texture update and the draw, leaving the black clear
        // visible until the video start position is reached.
        if (!mCurrentVideoVisible) {
            return;
        }

        Pixmap pixmap = frame.getPixmap();
        int srcWidth = pixmap.getWidth();
        int srcHeight = pixmap.getHeight();

        // A same-size frame is uploaded into the existing texture, and the video rectangle keeps
        // the placement from the last resize.
        if (srcWidth == mTexVideo.getWidth() && srcHeight == mTexVideo.getHeight()) {
            // テクスチャと動画フレームのサイズが同じ場合、テクスチャへ上書きする
            mTexVideo.draw(pixmap, 0, 0);
        } else {
            // サイズが異なる場合、テクスチャを作り直し、描画領域に収まるよう中央に配置する
            mTexVideo = GdxUtil.dispose(mTexVideo);
            // Because the initial texture is 1x1, the first real frame normally lands here and
            // sets the video rectangle.
            mTexVideo = new ManagedTexture(pixmap, "Video");
            mTexVideo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            mRcVideo.setSize(srcWidth, srcHeight);
            // fitInside scales the frame into the whole area while keeping its aspect ratio:
            // 640x480 into 1280x720 becomes 960x720.
            mRcVideo.fitInside(mRcAll);
            // These offsets centre the fitted frame. With 960 wide in 1280, x = (1280 - 960) / 2 =
            // 160, leaving black bars on both sides.
            mRcVideo.x = (mRcAll.width - mRcVideo.width) / 2.0f;
            mRcVideo.y = (mRcAll.height - mRcVideo.height) / 2.0f;
        }

        batch.draw(mTexVideo, mRcVideo.x, mRcVideo.y, mRcVideo.width, mRcVideo.height);
    }

    /**
     * ミス時のBGA(PoorBGA)を描画します。
     * @param batch SpriteBatch
     */
    private void drawMiss(SpriteBatch batch) {
        // With no miss image, MISS mode shows only the black clear.
        if (Objects.nonNull(mCurrentMiss)) {
            int width = getWidth();
            int height = getHeight();
            Texture miss = mCurrentMiss.getTexture();
            batch.draw(miss, 0, 0, width, height);
        }
    }
}
