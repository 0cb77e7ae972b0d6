// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color: linear RGBA, 0 to 1.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public Color(int argb) {
        this(android.graphics.Color.red(argb) / 255f, android.graphics.Color.green(argb) / 255f,
                android.graphics.Color.blue(argb) / 255f, android.graphics.Color.alpha(argb) / 255f);
    }
}
