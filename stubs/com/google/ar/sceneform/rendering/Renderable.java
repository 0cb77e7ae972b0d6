// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable: a plain holder, nothing is rendered.
package com.google.ar.sceneform.rendering;

public class Renderable {
    private final Material material;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;

    Renderable(Material material) {
        this.material = material;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }
}
