// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory: materials are ready at once.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public class MaterialFactory {
    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        // The future is already complete, so callbacks chained on it run at once on the calling
        // thread; Sceneform's factory loads the material first and completes the future later.
        return CompletableFuture.completedFuture(new Material(color));
    }
}
