/*
 * Decodes one compressed image packet into a Bitmap and hands it to a surface view, together with
 * the top-left corner of the packet's update rectangle. Initialize stores the packet to decode,
 * after clearing the header and data of any packet still held, and OnExecute then decodes it with
 * the view's bitmap config. The view is held weakly, so its result is dropped if the view is gone;
 * on a failure the view still gets a null bitmap at the same position.
 */
package com.lenovo.spacedeskmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;

public class SATaskQueuedDecoder implements PSTaskAsyncBase {

    private Bitmap.Config m_BitmapConfig;
    private WeakReference<SAGLSurfaceView> m_SAGLSurfaceViewWeakRef;
    /**
     * Must be set by Initialize before OnExecute, which reads it without a null check.
     */
    private PROTOCOL_V3DDK_SMPL_BUFFER m_CurrentPacket = null;

    public SATaskQueuedDecoder(SAGLSurfaceView glSurfaceView) {
        m_BitmapConfig = glSurfaceView.getBitmapConfig();
        m_SAGLSurfaceViewWeakRef = new WeakReference<>(glSurfaceView);
    }

    public void Initialize(PROTOCOL_V3DDK_SMPL_BUFFER packet) {

        // A null packet leaves the current packet in place.
        if (packet == null) {
            return;
        }

        if (m_CurrentPacket != null) {
            m_CurrentPacket.setHeader(null);
            m_CurrentPacket.setData(null);
            m_CurrentPacket = null;
        }

        m_CurrentPacket = packet;
    }

    @Override
    public boolean OnExecute() {
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            // A full decode, not a bounds-only pass, with the view's config as the preferred pixel
            // format.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = m_BitmapConfig;
        } catch (Throwable t) {
            // If building the options fails, the view gets a null bitmap before the error is
            // rethrown.
            final SAGLSurfaceView glSurfaceView = m_SAGLSurfaceViewWeakRef.get();

            if (glSurfaceView != null) {

                glSurfaceView.update(null,
                        m_CurrentPacket.getHeader().getUpdateRectLeft(),
                        m_CurrentPacket.getHeader().getUpdateRectTop());
            }

            throw t;
        }

        try {
            bitmap = BitmapFactory.decodeByteArray(
                    m_CurrentPacket.getData(),
                    0,
                    m_CurrentPacket.getData().length,
                    options);
        } catch (Throwable t) {
            // Any decode error, out-of-memory included, reaches the view as a null bitmap and
            // makes the task return false.
            final SAGLSurfaceView glSurfaceView = m_SAGLSurfaceViewWeakRef.get();

            if (glSurfaceView != null) {
                glSurfaceView.update(null,
                        m_CurrentPacket.getHeader().getUpdateRectLeft(),
                        m_CurrentPacket.getHeader().getUpdateRectTop());
            }

            return false;
        }

        final SAGLSurfaceView glSurfaceView = m_SAGLSurfaceViewWeakRef.get();

        if (glSurfaceView != null) {

            glSurfaceView.update(bitmap,
                    m_CurrentPacket.getHeader().getUpdateRectLeft(),
                    m_CurrentPacket.getHeader().getUpdateRectTop());
        }

        return (true);
    }
}
