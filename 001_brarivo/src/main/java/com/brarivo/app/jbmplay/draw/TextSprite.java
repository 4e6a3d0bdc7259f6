/*
 * Renders a string into the buffered canvas of its base class with a BitmapFont, a colour and an
 * optional vertical gradient shader. Changing the text marks the canvas dirty. draw clears the
 * canvas, applies the gradient shader when a gradient colour is set, and draws the text at
 * getTextX and a baseline fixed in the constructor. Subclasses override getTextX for a horizontal
 * offset and use updateText's result to react only to real text changes.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;

import java.util.Objects;

/**
 * 文字列を表示するクラス。<br>
 * インスタンス生成後は、setText/setColor/setGradientColor関数が振る舞いを変更する。
 */
public class TextSprite extends BufferedSprite {

    protected FontData mFontData;
    protected TextAlign mTextAlign;
    protected String mText;
    /**
     * Baseline y in canvas coordinates, computed once from the font metrics and the height.
     */
    protected float mBaseY;
    protected Color mColor;
    protected Color mGradientColor;

    /**
     * コンストラクタ。<br>
     * 表示部の幅と高さから必要な情報を取得する。
     * @param size テキスト表示部のサイズ
     * @param fontData フォント情報
     * @param align 文字列の描画位置
     */
    public TextSprite(Vector2 size, FontData fontData, TextAlign align) {
        this(size.x, size.y, fontData, align);
    }

    /**
     * コンストラクタ。<br>
     * 表示部の幅と高さから必要な情報を取得する。
     * @param width テキスト表示部の幅
     * @param height テキスト表示部の高さ
     * @param fontData フォント情報
     * @param align 文字列の描画位置
     */
    public TextSprite(float width, float height, FontData fontData, TextAlign align) {
        super(width, height);
        mFontData = fontData;
        mTextAlign = align;
        mText = "";
        mColor = Color.WHITE;
        mGradientColor = null;

        BitmapFont.BitmapFontData metrics = fontData.getBitmapFont().getData();
        float ascent = - metrics.ascent;
        float descent = metrics.descent;
        float totalHeight = ascent + descent;
        // Centres the font's ascent plus descent band in the height, then shifts by ascent and
        // half the cap height; e.g. height 40, capHeight 20, ascent 5, descent 10 gives 10 + 20 -
        // 7.5 + 5 = 27.5.
        mBaseY = metrics.capHeight / 2.0f
                    + height / 2.0f - totalHeight / 2.0f
                    + ascent;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        updateText(text);
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color color) {
        // Null falls back to white, so draw always has a colour to set on the font.
        mColor = Objects.isNull(color) ? Color.WHITE : color;
    }

    public Color getGradientColor() {
        return mGradientColor;
    }

    public void setGradientColor(Color color) {
        // Null turns the gradient off; applyShaderIfNeeded then leaves the batch's shader as it
        // is.
        mGradientColor = color;
    }

    @Override
    public void dispose() {
    }

    /**
     * Plain text has no animation; the scrolling subclass overrides this.
     */
    @Override
    public void action(float deltaTime) {
    }

    @Override
    protected void draw(SpriteBatch batch) {

        BitmapFont bf = mFontData.getBitmapFont();
        int align = mTextAlign.nativeValue;

        // 再描画を行う前にキャンバスを事前にクリアする。
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        // Clearing to fully transparent makes the redrawn canvas hold only the current text at its
        // current position.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // グラデーション色が設定されていれば、グラデーションシェーダーを適用する。
        applyShaderIfNeeded(batch);

        bf.setColor(mColor);
        // Draws the whole string in a box as wide as the sprite, aligned by mTextAlign, with
        // wrapping off so long text stays on one line.
        bf.draw(batch, mText, getTextX(), mBaseY, 0, mText.length(),
                getWidth(), align, false);
        // Resets the font colour so this sprite's colour does not carry over to later draws with
        // the same font.
        bf.setColor(Color.WHITE);
    }

    protected float getTextX() {
        return 0.0f;
    }

    protected boolean updateText(String text) {
        // Returns true only when the text differs; equal text leaves the canvas clean.
        if (mText.equals(text)) {
            return false;
        } else {
            mText = text;
            setDirtyCanvas(true);
            return true;
        }
    }

    protected void applyShaderIfNeeded(SpriteBatch batch) {
        if (Objects.isNull(mGradientColor)) {
            return;
        }

        ShaderProgram shader = DrawSystem.getInstance().getVerticalGradientShader();

        // The batch is restarted so that begin binds the new shader; the uniforms below are set
        // only after that, while the shader is bound.
        batch.end();
        batch.setShader(shader);
        batch.begin();

        Color c = mGradientColor;
        shader.setUniformf("u_targetHeight", getHeight());
        shader.setUniformf("u_gradientColor", c.r, c.g, c.b, c.a);
    }

}
