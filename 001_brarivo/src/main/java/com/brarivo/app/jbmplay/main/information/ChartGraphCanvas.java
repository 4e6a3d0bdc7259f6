/*
 * Draws a prepared graph texture stretched over the whole canvas, then overlays a white line at
 * the current playback position and, during a drag, a gray line at the pointer. setTime()
 * positions the playback line. A drag runs dragStart(), then dragCoord() on each move, then
 * dragEnd(), which turns the clamped X position into a seek time. setGraph() swaps the graph and
 * cancels any drag. Only the two line textures are disposed here, and the graph texture passed to
 * setGraph() is only wrapped.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.brarivo.app.jbmplay.draw.BufferedCanvas;
import com.brarivo.app.jbmplay.draw.ManagedPixmap;
import com.brarivo.app.jbmplay.draw.ManagedTexture;
import com.brarivo.app.jbmplay.graph.ChartGraphSpec;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;

import java.util.Objects;

public class ChartGraphCanvas extends BufferedCanvas {
    private static final int POS_LINE_WIDTH = 2;
    private static final int DRAG_LINE_WIDTH = 1;

    private ChartGraphSpec mGraphSpec;
    private float mLineY;
    private Texture mTexPosLine;
    private Texture mTexDragLine;
    private double mTime;
    private double mPlayTime;
    private boolean mDragging;
    private float mDraggingX;
    private TextureRegion mGraph;

    public ChartGraphCanvas(ChartGraphSpec graphSpec) {
        super(graphSpec.totalWidth, graphSpec.totalHeight);

        // Initialize instance variables
        mGraphSpec = graphSpec;
        // graphBounds uses AWT coordinates (Y points down) while the batch draws with Y up, so
        // this flips the graph's bottom edge. Example: totalHeight 100, y 10 and height 60 give
        // 30, so the line spans 30..90, which matches AWT rows 10..70.
        mLineY = graphSpec.totalHeight - (graphSpec.graphBounds.y + graphSpec.graphBounds.height);

        // Pre-create objects
        Pixmap pmLine = null;

        // Position line
        pmLine = new ManagedPixmap(
                POS_LINE_WIDTH,
                graphSpec.graphBounds.height,
                Pixmap.Format.RGBA8888,
                "PosLine");
        pmLine.setColor(Color.WHITE);
        pmLine.fill();
        mTexPosLine = new ManagedTexture(pmLine, "PosLine");
        // The pixmap's pixels already live in the texture, so the pixmap is released at once.
        pmLine = GdxUtil.dispose(pmLine);

        // Drag and Drop line
        pmLine = new ManagedPixmap(
                DRAG_LINE_WIDTH,
                graphSpec.graphBounds.height,
                Pixmap.Format.RGBA8888,
                "DragLine");
        pmLine.setColor(Color.LIGHT_GRAY);
        pmLine.fill();
        mTexDragLine = new ManagedTexture(pmLine, "DragLine");
        pmLine = GdxUtil.dispose(pmLine);
    }

    public void setTime(double time, double playTime) {
        mPlayTime = Math.max(0.0, playTime);
        // playTime is floored at 0 and time is clamped into [0, playTime]. Example: time 120 with
        // playTime 100 stores 100. A playTime of 0 hides the position line in draw().
        mTime = Math.max(0.0, Math.min(mPlayTime, time));
    }

    public void setGraph(Texture texGraph) {
        // Wrap texture in TextureRegion
        mGraph = Objects.nonNull(texGraph) ? new TextureRegion(texGraph) : null;

        // Reset drag state
        mDragging = false;
        mDraggingX = 0.0f;
    }

    public boolean dragStart(float x, float y) {
        // Note: The Y axis of java.awt.Rectangle points downwards, so the Y axis of the argument
        // must be flipped.
        var awtY = mGraphSpec.totalHeight - y;
        // Y is compared in AWT coordinates, and a second press during an active drag is ignored.
        var started = !mDragging && mGraphSpec.graphBounds.contains(x, awtY);
        if (started) {
            mDragging = true;
            dragCoord(x, y);
        }
        return started;
    }

    public void dragCoord(float x, float y) {
        if (mDragging) {
            // Get bounds of graphics area.
            var graphBound = mGraphSpec.graphBounds;

            // Updates current X position
            mDraggingX = Math.max(graphBound.x, Math.min(graphBound.x + graphBound.width, x));
        }
    }

    public double dragEnd(float x, float y) {
        var pos = 0.0;
        if (mDragging) {
            dragCoord(x, y);
            var graphBound = mGraphSpec.graphBounds;
            // t falls in [0, 1]. Example: x 20, width 200 and a drag at 120 give t = 0.5, and with
            // playTime 180 the result is 90. Without an active drag, 0.0 is returned.
            var t = (mDraggingX - graphBound.x) / graphBound.width;
            pos = mPlayTime * t;
            mDragging = false;
        }
        return pos;
    }

    public void dragReset() {
        // Ends any drag and discards the computed time.
        dragEnd(0.0f, 0.0f);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        super.dispose();
        mTexPosLine = GdxUtil.dispose(mTexPosLine);
        mTexDragLine = GdxUtil.dispose(mTexDragLine);
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(SpriteBatch batch) {
        // Draw graph
        if (Objects.nonNull(mGraph)) {
            batch.draw(mGraph, 0.0f, 0.0f, getWidth(), getHeight());
        }

        // Draw line
        if (mPlayTime > 0.0) {
            // The mPlayTime > 0 guard avoids dividing by zero, and mTime <= mPlayTime keeps the
            // line inside the graph.
            var t = mTime / mPlayTime;
            var x = (float)(mGraphSpec.graphBounds.x + (t * mGraphSpec.graphBounds.width));
            batch.draw(mTexPosLine, x, mLineY, mTexPosLine.getWidth(), mTexPosLine.getHeight());
        }

        // Draw drag line
        if (mDragging && (mPlayTime > 0.0)) {
            batch.draw(mTexDragLine,
                    mDraggingX,
                    mLineY,
                    mTexDragLine.getWidth(),
                    mTexDragLine.getHeight());
        }
    }
}
