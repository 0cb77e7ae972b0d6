// Stand-in for Sceneform's com.google.ar.sceneform.ux.BaseArFragment: an androidx Fragment showing an
// ArSceneView; on resume it makes the Session (once), hands it to the listener, configures it and
// starts the frames; on pause the frames stop.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;

public abstract class BaseArFragment extends Fragment {
    private ArSceneView arSceneView;
    private OnSessionInitializationListener onSessionInitializationListener;

    public interface OnSessionInitializationListener {
        void onSessionInitialization(Session session);
    }

    public void setOnSessionInitializationListener(OnSessionInitializationListener listener) {
        onSessionInitializationListener = listener;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    protected abstract Config getSessionConfiguration(Session session);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(requireContext());
        return arSceneView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView.getSession() == null) {
            // Sceneform's fragment first asks for the camera permission and checks the ARCore
            // install; this stub does neither.
            Session session = new Session(requireContext());
            // Sceneform's fragment skips this call when no listener is set; here a missing
            // listener throws a NullPointerException.
            onSessionInitializationListener.onSessionInitialization(session);
            session.configure(getSessionConfiguration(session));
            arSceneView.setupSession(session);
        }
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        arSceneView.pause();
    }
}
