// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material: holds its colour, nothing is rendered.
package com.google.ar.sceneform.rendering;

public class Material {
    private final Color color;

    Material(Color color) {
        this.color = color;
    }

    public Material makeCopy() {
        return new Material(color);
    }
}
