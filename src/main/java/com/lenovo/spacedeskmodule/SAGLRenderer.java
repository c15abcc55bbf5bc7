/*
 * Renders the shared frame-buffer bitmap with OpenGL ES 2.0. Updates are drawn into the bitmap
 * through a Canvas and flag the texture as dirty. The next onDrawFrame uploads the bitmap and
 * draws a textured quad whose UVs follow the orientation. A frame counter under a lock lets
 * another thread wait for a drawn frame, and stop releases such waits.
 */
package com.lenovo.spacedeskmodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the server's frame buffer. Decoded updates are painted into one bitmap of the frame
 * buffer's size, and each frame uploads that bitmap as a texture and draws it over the whole
 * view, turned for the display orientation. Everything but waitForRenderComplete, stop and the
 * resolution getters runs on the GL thread (SAGLSurfaceView queues the calls there).
 */
class SAGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Upper bound for waitForRenderComplete: while the surface is gone the GL thread draws
     * nothing, and the frame-buffer processor must not hang on that.
     */
    private static final long RENDER_COMPLETE_TIMEOUT_MS = 250;

    // Quad corners top-left, bottom-left, bottom-right, top-right, the order of the UV arrays in
    // SAUtilGLShader, drawn as a triangle fan.
    private static final float[] QUAD_VERTICES = { -1.0f,1.0f,   -1.0f,-1.0f,   1.0f,-1.0f,   1.0f,1.0f };

    /**
     * Pixel format for every frame buffer made by setResolution.
     */
    private final Bitmap.Config m_BitmapConfig;
    /**
     * Fixed quad positions; this buffer is never rewritten after construction.
     */
    private final FloatBuffer m_VertexBuffer;
    /**
     * Texture coordinates, rewritten in place by onOrientationChanged; they start as landscape.
     */
    private final FloatBuffer m_TexCoordBuffer;

    /**
     * Null until the first setResolution or updateTexture, and onDrawFrame draws only a black
     * clear until then.
     */
    private Bitmap m_FrameBuffer = null;
    private Canvas m_FrameBufferCanvas = null;
    /**
     * Volatile because the getters are read from threads other than the GL thread that writes
     * them.
     */
    private volatile int m_ResolutionX = 0;
    private volatile int m_ResolutionY = 0;
    /**
     * Set whenever the bitmap changes or a new texture is made, and cleared once the bitmap is
     * uploaded.
     */
    private boolean m_TextureDirty = false;
    /**
     * GL texture name; it is valid only in the context made in the latest onSurfaceCreated.
     */
    private int m_TextureId = 0;

    /**
     * Guards m_CountFramesDrawn and m_Stopped, and is the monitor that waiters sleep on.
     */
    private final Object m_RenderLock = new Object();
    private long m_CountFramesDrawn = 0;
    /**
     * Once true it never goes back to false, so waits stay disabled for good.
     */
    private boolean m_Stopped = false;

    /**
     * Both buffers are made once here; drawing only re-reads them, and orientation changes
     * overwrite the UVs.
     */
    SAGLRenderer(Bitmap.Config bitmapConfig) {
        m_BitmapConfig = bitmapConfig;
        m_VertexBuffer = _createFloatBuffer(QUAD_VERTICES);
        // The UV buffer's size is set by UV_LANDSCAPE, so every other UV array must have the same
        // length or put throws BufferOverflowException.
        m_TexCoordBuffer = _createFloatBuffer(SAUtilGLShader.UV_LANDSCAPE);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new context: program and texture are made again and the
        // frame buffer is uploaded anew on the next frame.
        SAUtilGLShader.MakeProgram();

        // Texture setup uses linear filtering to scale the bitmap to the view and clamps at the
        // edges so no wrapped pixels show at the borders.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        m_TextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The new texture starts empty, so the frame buffer is marked for upload even if it has
        // not changed.
        m_TextureDirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, so the quad from -1 to 1 fills it whatever its
        // size.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear comes first, so the screen is black until a frame buffer exists.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // With no frame buffer the draw is skipped, but the frame still counts as drawn below.
        if (m_FrameBuffer != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
            // The upload happens only after a change; unchanged frames redraw the texture already
            // on the GPU.
            if (m_TextureDirty) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_FrameBuffer, 0);
                m_TextureDirty = false;
            }

            // Two floats per vertex with stride 0 for both attributes; each buffer's position must
            // be 0, which the setters ensure.
            GLES20.glVertexAttribPointer(SAUtilGLShader.positionHandle, 2, GLES20.GL_FLOAT, false, 0, m_VertexBuffer);
            GLES20.glEnableVertexAttribArray(SAUtilGLShader.positionHandle);
            GLES20.glVertexAttribPointer(SAUtilGLShader.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, m_TexCoordBuffer);
            GLES20.glEnableVertexAttribArray(SAUtilGLShader.texCoordLoc);

            // A fan over the four corners gives two triangles covering the view.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        }

        // The counter rises on every frame, drawn or not, and notifyAll wakes every thread in
        // waitForRenderComplete.
        synchronized (m_RenderLock) {
            m_CountFramesDrawn++;
            m_RenderLock.notifyAll();
        }
    }

    /**
     * 1 landscape, 2 portrait, 3 reversed landscape, 4 reversed portrait; other values draw
     * landscape.
     */
    public void onOrientationChanged(int orientation) {
        // For example, 3 selects UV_LANDSCAPE_REVERSE, while 0 or 5 fall to the default landscape.
        float[] uv;
        switch (orientation) {
            case 2:  uv = SAUtilGLShader.UV_PORTRAIT; break;
            case 3:  uv = SAUtilGLShader.UV_LANDSCAPE_REVERSE; break;
            case 4:  uv = SAUtilGLShader.UV_PORTRAIT_REVERSE; break;
            default: uv = SAUtilGLShader.UV_LANDSCAPE; break;
        }
        // put moves the position to the end, so it is reset to 0; otherwise glVertexAttribPointer
        // would read past the coordinates.
        m_TexCoordBuffer.put(uv).position(0);
    }

    /**
     * Paints a decoded update at (destX, destY) of the frame buffer and frees it. Without a
     * resolution yet, the frame buffer takes the update's size.
     */
    public void updateTexture(Bitmap bitmap, int destX, int destY) {
        // The first update sets the size to its own far corner; for example, a 100 by 50 update at
        // (20, 10) gives a 120 by 60 frame buffer.
        if (m_FrameBuffer == null)
            setResolution(destX + bitmap.getWidth(), destY + bitmap.getHeight());

        // Drawing goes through the Canvas bound to the current frame buffer, and any part outside
        // the bitmap is clipped.
        m_FrameBufferCanvas.drawBitmap(bitmap, destX, destY, null);
        // The caller's bitmap is recycled here, so it must not be used after this call.
        bitmap.recycle();
        m_TextureDirty = true;
    }

    /**
     * Starts a black frame buffer of the new size; sizes below 1 are ignored, and so is the
     * current size (a request queued twice before the first ran must not wipe what was drawn).
     */
    public void setResolution(int sizeX, int sizeY) {
        // Examples: (0, 600) returns at once, and a repeat of the current 1920 by 1080 keeps the
        // existing image.
        if (sizeX <= 0 || sizeY <= 0 || (sizeX == m_ResolutionX && sizeY == m_ResolutionY))
            return;

        // The new bitmap is made and blacked before the old one is recycled, so m_FrameBuffer
        // never refers to a recycled bitmap.
        Bitmap frameBuffer = Bitmap.createBitmap(sizeX, sizeY, m_BitmapConfig);
        frameBuffer.eraseColor(Color.BLACK);
        if (m_FrameBuffer != null)
            m_FrameBuffer.recycle();
        m_FrameBuffer = frameBuffer;
        // The Canvas is rebuilt because the old one still draws into the recycled bitmap.
        m_FrameBufferCanvas = new Canvas(m_FrameBuffer);
        m_ResolutionX = sizeX;
        m_ResolutionY = sizeY;
        // The new size and black image reach the screen with the next frame's upload.
        m_TextureDirty = true;
    }

    public int getResolutionX() {
        return m_ResolutionX;
    }

    public int getResolutionY() {
        return m_ResolutionY;
    }

    /**
     * Called right after a render request: blocks until the next frame is drawn, at most
     * RENDER_COMPLETE_TIMEOUT_MS, and not at all once stopped.
     */
    public void waitForRenderComplete() {
        synchronized (m_RenderLock) {
            // Only a frame finished after this point counts; for example, if 41 frames have been
            // drawn, the wait ends when the 42nd is.
            long target = m_CountFramesDrawn + 1;
            // 250 ms is 250,000,000 ns; nanoTime is used because it does not jump with wall-clock
            // changes.
            long deadline = System.nanoTime() + RENDER_COMPLETE_TIMEOUT_MS * 1000000L;
            while (!m_Stopped && m_CountFramesDrawn < target) {
                // Spurious or early wakeups loop back here with the remaining time recomputed from
                // the fixed deadline.
                long remainingMs = (deadline - System.nanoTime()) / 1000000L;
                // Integer division turns anything under 1 ms into 0, and breaking here avoids
                // wait(0), which would wait with no limit.
                if (remainingMs <= 0)
                    break;
                try {
                    // wait releases the lock, so onDrawFrame and stop can take it and notify.
                    m_RenderLock.wait(remainingMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the method returns
                    // without waiting for the frame.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Releases a waiting waitForRenderComplete; later calls return at once.
     */
    public void stop() {
        // Setting the flag under the lock means a waiter either sees it before waiting or is woken
        // by the notifyAll.
        synchronized (m_RenderLock) {
            m_Stopped = true;
            m_RenderLock.notifyAll();
        }
    }

    private static FloatBuffer _createFloatBuffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, is what glVertexAttribPointer
        // reads from client memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset after put so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
