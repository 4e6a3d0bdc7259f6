package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;

/**
 * アニメーションスプライトを表す。
 * これは複数の表示用画像を内包可能な表示要素で、時間進行に伴い表示するイメージを切り替える。
 */
public class AnimationSprite extends BasicSprite {
    /** アニメーションデータ */
    private Animation<TextureRegion> mAnimation;

    /** アニメーション表示対象経過時間 (累積時間) */
    private float mCurrentTime;

    /** ループ再生判定フラグ */
    private boolean mIsLoop;

    /**
     * コンストラクタ。
     *
     * @param type アニメーション種別
     * @param frameDuration フレーム表示デフォルト時間
     * @param texture 元画像となるテクスチャ
     * @param pos   各フレームの元画像表示位置
     * @param size  各フレームの幅/高さ (共通)
     */
    public AnimationSprite(AnimationType type, float frameDuration, Texture texture, Vector2[] pos, Vector2 size) {
        // 各フレームの矩形リストを作成する
        ArrayList<TextureRegion> frames = new ArrayList<>();
        // One region per entry in pos, in array order, all of the same size; an empty pos gives an
        // animation with no frames.
        for (int i = 0; i < pos.length; i++) {
            frames.add(new TextureRegion(texture, (int)pos[i].x, (int)pos[i].y, (int)size.x, (int)size.y));
        }

        // 初期化
        this.initialize(type, frameDuration, frames);
    }

    /**
     * コンストラクタ。
     *
     * @param type アニメーション種別
     * @param frameDuration フレーム表示デフォルト時間
     * @param texture 元画像となるテクスチャ
     * @param srcWidth  各フレームの幅
     * @param srcHeight 各フレームの高さ
     * @param srcPos   各フレームの元画像表示位置
     */
    public AnimationSprite(AnimationType type, float frameDuration, Texture texture, float srcWidth, float srcHeight, float[][] srcPos) {
        // 各フレームの矩形リストを作成する
        ArrayList<TextureRegion> frames = new ArrayList<>();
        // Each row of srcPos is read as {x, y}; any extra columns are ignored.
        for (int i = 0; i < srcPos.length; i++) {
            frames.add(new TextureRegion(texture, (int)srcPos[i][0], (int)srcPos[i][1], (int)srcWidth, (int)srcHeight));
        }

        // 初期化
        this.initialize(type, frameDuration, frames);
    }

    /**
     * コンストラクタ。
     *
     * @param type アニメーション種別
     * @param frameDuration フレーム表示デフォルト時間
     * @param texture 元画像となるテクスチャ
     * @param pos   最初のフレームの元画像表示位置
     * @param size  各フレームの幅/高さ (共通)
     * @param numH  画像内フレーム数 (水平方向)
     * @param numV  画像内フレーム数 (垂直方向)
     */
    public AnimationSprite(AnimationType type, float frameDuration, Texture texture, Vector2 pos, Vector2 size, int numH, int numV) {
        // The float overload is the one that builds the grid.
        this(type, frameDuration, texture, pos.x, pos.y, size.x, size.y, numH, numV);
    }

    /**
     * コンストラクタ。
     *
     * @param type アニメーション種別
     * @param frameDuration フレーム表示デフォルト時間
     * @param texture 元画像となるテクスチャ
     * @param srcX  最初のフレームの左上X座標
     * @param srcY  最初のフレームの左上Y座標
     * @param srcWidth  各フレームの幅
     * @param srcHeight 各フレームの高さ
     * @param numH  画像内フレーム数 (水平方向)
     * @param numV  画像内フレーム数 (垂直方向)
     */
    public AnimationSprite(AnimationType type, float frameDuration, Texture texture, float srcX, float srcY, float srcWidth, float srcHeight, int numH, int numV) {

        // 各フレームの矩形リストを作成する
        ArrayList<TextureRegion> keyFrames = new ArrayList<>();
        // Frames go row by row, left to right. Example: numH=3, numV=2, size 32x32 from (0,0)
        // gives frames at x=0,32,64 on y=0, then again on y=32, for 6 frames.
        for (int v = 0; v < numV; v++) {
            for (int h = 0; h < numH; h++) {
                float x = srcX + (h * srcWidth);
                float y = srcY + (v * srcHeight);
                // The int cast truncates fractional positions and sizes toward zero.
                TextureRegion keyFrame = new TextureRegion(texture, (int)x, (int)y, (int)srcWidth, (int)srcHeight);
                keyFrames.add(keyFrame);
            }
        }

        // 初期化
        this.initialize(type, frameDuration, keyFrames);
    }

    /**
     * 初期化。
     *
     * @param type アニメーション種別
     * @param frameDuration フレーム表示デフォルト時間
     * @param keyFrames 各フレーム表示設定
     */
    private void initialize(AnimationType type, float frameDuration, List<TextureRegion> keyFrames) {
        Array<TextureRegion> keyFrameArray = new Array<TextureRegion>(keyFrames.toArray(TextureRegion[]::new));
        mAnimation = new Animation<TextureRegion>(frameDuration, keyFrameArray, type.playMode);
        mCurrentTime = 0;
        // mIsLoop must match the play mode, since isAnimationFinished relies on it to never report
        // a looping animation as done.
        mIsLoop = type == AnimationType.LOOP;
        // 表示サイズの初期値は最初のフレームのサイズとする (BasicSprite と同様)
        if (!keyFrames.isEmpty()) {
            mSprite.setSize(keyFrames.get(0).getRegionWidth(), keyFrames.get(0).getRegionHeight());
        }
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#render(com.badlogic.gdx.graphics.g2d.SpriteBatch)
     */
    @Override
    public void render(SpriteBatch batch) {
        if (mVisible) {
            // 表示フレームを取得し、Spriteにセットしてから描画する
            TextureRegion kf = mAnimation.getKeyFrame(mCurrentTime);
            // The texture is set on every frame so that frames taken from different textures still
            // draw correctly.
            mSprite.setTexture(kf.getTexture());
            mSprite.setRegion(kf.getU(), kf.getV(), kf.getU2(), kf.getV2());
            mSprite.draw(batch);
        }
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        mAnimation = null;
        mCurrentTime = 0;
    }

    /**
     * このアニメーション1ループの再生にかかる時間を取得する。
     *
     * @return アニメーション再生時間(秒)
     */
    public float getDuration() {
        return mAnimation.getAnimationDuration();
    }

    /**
     * アニメーションが完了したかどうかを取得する。
     *
     * @return 完了ならtrue
     */
    public boolean isAnimationFinished() {
        // A looping animation never finishes, whatever the elapsed time.
        return !mIsLoop && mAnimation.isAnimationFinished(mCurrentTime);
    }

    /**
     * アニメーション表示対象位置の現在時間をセットする。
     *
     * @param time アニメーション表示対象位置の現在時間(秒)
     */
    public void setCurrentTime(float time) {
        // This is an absolute time, not a delta, so callers must keep the running total
        // themselves; action() does not advance it.
        mCurrentTime = time;
    }
}
