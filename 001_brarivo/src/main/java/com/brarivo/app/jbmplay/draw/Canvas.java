package com.brarivo.app.jbmplay.draw;

/**
 * 動的な描画が可能な描画オブジェクトを表す。
 */
public interface Canvas {
    /**
     * このオブジェクトの描画状態を更新する。
     */
    public abstract void updateCanvas();

    /**
     * このオブジェクトの再描画が必要かどうかをセットする。
     *
     * @param isDirty このオブジェクトが再描画が必要ならtrue
     */
    public abstract void setDirtyCanvas(boolean isDirty);

    /**
     * このオブジェクトに再描画が必要かどうかを取得する。
     *
     * @return 再描画が必要ならtrue
     */
    public abstract boolean isDirtyCanvas();
}
