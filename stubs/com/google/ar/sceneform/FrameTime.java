// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime: handed to update listeners, carries nothing here.
package com.google.ar.sceneform;

public class FrameTime {
    FrameTime() {
    }
}
