/*
 * Stacks an OpenGL ES 2.0 surface and an overlay view, each filling this frame, so the overlay
 * draws above the GL graph. The renderer and the overlay are both handed this view, which exposes
 * its public samples, interval and density fields.
 */
package com.cyvania.decibel;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.DecibelGraphOverlay;
import unnamed.DecibelGraphRenderer;

public class DecibelGraphView extends FrameLayout {

    public final GLSurfaceView glView;
    public final DecibelGraphRenderer renderer;
    public final DecibelGraphOverlay overlay;

    public int sampleInterval = 200;
    /**
     * Volatile so that an array newly assigned here is visible to the GL render thread; it starts
     * empty rather than null.
     */
    public volatile float[] samples = new float[0];
    public final float density = getResources().getDisplayMetrics().density;

    public DecibelGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // GLSurfaceView
        glView = new GLSurfaceView(context);
        glView.setEGLContextClientVersion(2);
        glView.setPreserveEGLContextOnPause(true);
        renderer = new DecibelGraphRenderer(this, context.getColor(R.color.WindowBg), context.getColor(R.color.graph_start), context.getColor(R.color.graph_end));
        glView.setRenderer(renderer);
        // Frames are drawn only when requested, so a change to samples needs a requestRender call
        // before it appears.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(glView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Overlay drawn above the GL surface
        overlay = new DecibelGraphOverlay(this, context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSampleInterval(int intervalMs) {
        this.sampleInterval = intervalMs;
    }
}
