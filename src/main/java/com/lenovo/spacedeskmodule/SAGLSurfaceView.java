/*
 * Wraps an OpenGL ES 2 surface around an SAGLRenderer that draws received frame bitmaps. Bitmap
 * updates, resolution changes and orientation changes are queued onto the GL thread with
 * queueEvent, so they run there in the order they were queued. present then asks for one render
 * and waits for the renderer to report completion, except while the hosting activity is in the
 * background. The context passed in must be an SAActivityDisplay, or the cast in the constructor
 * throws.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

public class SAGLSurfaceView extends GLSurfaceView {

    private final SAGLRenderer m_Renderer;
    private final SAActivityDisplay m_ContextActivity;
    private final Bitmap.Config m_BitmapConfig;

    public SAGLSurfaceView(Context context, final Bitmap.Config bitmapConfig) {
        super(context);
        this.setEGLContextClientVersion(2);
        // Keeps the GL context over pause and resume, so textures held by the renderer need not be
        // rebuilt after onResume.
        this.setPreserveEGLContextOnPause(true);

        m_ContextActivity = (SAActivityDisplay)context;
        m_BitmapConfig = bitmapConfig;
        m_Renderer = new SAGLRenderer(m_BitmapConfig);
        this.setRenderer(m_Renderer);
        // Frames are drawn only when present calls requestRender, not continuously.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.setWillNotDraw(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onOrientationChanged(final int orientation) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_Renderer.onOrientationChanged(orientation);
            }
        });
    }

    public void update(final Bitmap bMap, final int destX, final int destY) {
        // A null bitmap is dropped here, so no event is queued and the GL thread never receives
        // it.
        if (null == bMap) {
            return;
        }

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_Renderer.updateTexture(bMap, destX, destY);
            }
        });
    }

    public void present() {
        this.requestRender();

        // In the background the call returns right after requesting the render, without waiting.
        if (!m_ContextActivity.GetIsAppInBackground()) {
            m_Renderer.waitForRenderComplete();
        }

    }

    public void stopRender() {
        m_Renderer.stop();
    }

    public void setResolution(final int sizeX, final int sizeY) {
        // An unchanged size returns before queueing. The check reads the renderer on the caller's
        // thread, while the change itself runs later on the GL thread.
        if(m_Renderer.getResolutionX() == sizeX && m_Renderer.getResolutionY() == sizeY) {
            return;
        }

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_Renderer.setResolution(sizeX, sizeY);
            }
        });
    }

    public Bitmap.Config getBitmapConfig() {
        return m_BitmapConfig;
    }

}
