/*
 * Sceneform AR fragment that configures each session with the plane-finding mode held in a public
 * field, and hands the newly built ArSceneView to an optional listener while the view is created.
 * Set the field before the session is configured and the listener before the view is created, or
 * neither has any effect.
 */
package com.torlario.cameralibrary.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.ux.BaseArFragment;

/**
 * AR场景Fragment：按 planeFindingMode 配置会话，场景视图创建后通知监听者
 */
public class LMARFragment extends BaseArFragment {
    /** 平面检测模式，会话配置时使用；须在会话创建（onResume）前设置 */
    public Config.PlaneFindingMode planeFindingMode = Config.PlaneFindingMode.HORIZONTAL;

    private OnSceneViewCreatedListener onSceneViewCreatedListener;

    public void setOnSceneViewCreatedListener(OnSceneViewCreatedListener listener) {
        onSceneViewCreatedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener runs only after the base class has built the view, so getArSceneView
        // already returns the new scene view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (onSceneViewCreatedListener != null) {
            onSceneViewCreatedListener.onSceneViewCreated(getArSceneView());
        }
        return view;
    }

    @Override
    protected Config getSessionConfiguration(Session session) {
        Config config = new Config(session);
        config.setPlaneFindingMode(planeFindingMode);
        return config;
    }

    public interface OnSceneViewCreatedListener {
        void onSceneViewCreated(ArSceneView sceneView);
    }
}
