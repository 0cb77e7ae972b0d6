// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Vertex: a plain holder.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class Vertex {
    private final Vector3 position;
    private final Vector3 normal;

    private Vertex(Vector3 position, Vector3 normal) {
        this.position = position;
        this.normal = normal;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Vector3 position;
        private Vector3 normal;

        public Builder setPosition(Vector3 position) {
            this.position = position;
            return this;
        }

        public Builder setNormal(Vector3 normal) {
            this.normal = normal;
            return this;
        }

        public Vertex build() {
            return new Vertex(position, normal);
        }
    }
}
