// Stand-in for Sceneform's com.google.ar.sceneform.collision.Box: a collision box centred on its node.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Box {
    private final Vector3 size;

    public Box(Vector3 size) {
        this.size = size;
    }

    public Vector3 getSize() {
        return size;
    }
}
