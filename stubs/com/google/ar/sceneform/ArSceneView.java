// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView: draws nothing; while resumed it takes a
// frame from its session every 33 ms on the main looper and hands it to the scene's update listeners.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends SurfaceView {
    private static final long FRAME_INTERVAL_MS = 33;

    private final Scene scene = new Scene(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameCallback = this::doFrame;
    private Session session;
    private Frame arFrame;

    public ArSceneView(Context context) {
        super(context);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** Null until the first frame. */
    public Frame getArFrame() {
        return arFrame;
    }

    public Scene getScene() {
        return scene;
    }

    public void resume() {
        session.resume();
        // Frames come from a main-looper Handler every 33 ms, not from the display's vsync as in
        // Sceneform.
        handler.postDelayed(frameCallback, FRAME_INTERVAL_MS);
    }

    public void pause() {
        handler.removeCallbacks(frameCallback);
        session.pause();
    }

    private void doFrame() {
        if (getWidth() > 0) {
            // Always reports rotation 0, and keeps the previous size until the view is laid out.
            session.setDisplayGeometry(0, getWidth(), getHeight());
        }
        arFrame = session.update();
        scene.dispatchUpdate(new FrameTime());
        handler.postDelayed(frameCallback, FRAME_INTERVAL_MS);
    }
}
