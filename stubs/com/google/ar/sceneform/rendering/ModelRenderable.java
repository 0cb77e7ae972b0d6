// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable: holds its definition;
// the builder's future completes at once.
package com.google.ar.sceneform.rendering;

import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private final RenderableDefinition definition;

    ModelRenderable(Material material, RenderableDefinition definition) {
        super(material);
        this.definition = definition;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private RenderableDefinition source;

        public Builder setSource(RenderableDefinition source) {
            this.source = source;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            // Only the first submesh's material is kept, and an empty submesh list throws here;
            // Sceneform keeps one material per submesh.
            return CompletableFuture.completedFuture(new ModelRenderable(source.submeshes.get(0).material, source));
        }
    }
}
