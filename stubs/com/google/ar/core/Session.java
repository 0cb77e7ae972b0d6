// Stand-in for ARCore's com.google.ar.core.Session: a simulated device in a static world holding one
// floor plane (see Plane) and a camera whose pose a run can move with setSimulatedCameraPose.
package com.google.ar.core;

import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Session {
    /** 1.5 m above the origin, facing -z and pitched 60 degrees down at the floor. */
    private static Pose simulatedCameraPose = new Pose(new float[]{0, 1.5f, 0},
            new float[]{-(float) Math.sin(Math.toRadians(30)), 0, 0, (float) Math.cos(Math.toRadians(30))});

    private final List<CameraConfig> cameraConfigs = Arrays.asList(
            new CameraConfig(640, 480), new CameraConfig(1280, 720), new CameraConfig(1920, 1080));
    private final Plane floor = new Plane(this);
    private CameraConfig cameraConfig = cameraConfigs.get(0);
    private Config config = new Config(this);
    private boolean running;
    private long frameCount;
    private int displayWidth = 1080;
    private int displayHeight = 1920;

    public Session(Context context) {
    }

    /**
     * The simulation's one control: the display-oriented pose of the simulated camera (OpenGL
     * convention, looking along its -z with +y up on the screen), read by every later frame.
     */
    public static void setSimulatedCameraPose(Pose pose) {
        simulatedCameraPose = pose;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        return cameraConfigs;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        // displayRotation is ignored, while ARCore uses it to orient the display pose and the
        // projection.
        displayWidth = widthPx;
        displayHeight = heightPx;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void close() {
        running = false;
    }

    /** One camera frame, about 33 ms after the last; the very first one comes before any camera image. */
    public Frame update() {
        frameCount++;
        Camera camera = new Camera(simulatedCameraPose, cameraConfig.getImageSize(), displayWidth, displayHeight);
        // ARCore's update throws SessionPausedException while paused and waits for the camera;
        // this returns at once either way. Timestamps are frameCount x 33,333,333 ns, so frame 2,
        // the first with an image, is at 66,666,666 ns.
        return new Frame(this, camera, frameCount * 33_333_333L, frameCount > 1);
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        return filterType.isInstance(floor) ? Collections.singletonList(filterType.cast(floor)) : Collections.<T>emptyList();
    }

    boolean tracksPlanes() {
        return running && config.getPlaneFindingMode() == Config.PlaneFindingMode.HORIZONTAL;
    }
}
