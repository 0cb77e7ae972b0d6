// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory: shapes hold only their material.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class ShapeFactory {
    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        // Size and center are ignored and no mesh is built, unlike Sceneform, which makes the
        // geometry from them; makeCylinder does the same with its radius and height.
        return new ModelRenderable(material, null);
    }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(material, null);
    }
}
