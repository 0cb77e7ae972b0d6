// Stand-in for Sceneform's com.google.ar.sceneform.Node: a place in the scene tree with a translation
// relative to its parent, an optional renderable (held only) and an optional collision box.
package com.google.ar.sceneform;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    NodeParent parent;
    private Pose localPose = Pose.IDENTITY;
    private Renderable renderable;
    private Box collisionShape;

    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        if (parent != null) {
            parent.children.add(this);
        }
        this.parent = parent;
    }

    public void setRenderable(Renderable renderable) {
        // Only held: nothing is drawn, and unlike Sceneform no collision shape is taken from the
        // renderable, so only setCollisionShape makes a node hittable.
        this.renderable = renderable;
    }

    public void setCollisionShape(Box collisionShape) {
        this.collisionShape = collisionShape;
    }

    Box getCollisionShape() {
        return collisionShape;
    }

    public void setWorldPosition(Vector3 position) {
        Pose parentPose = parent instanceof Node ? ((Node) parent).getWorldPose() : Pose.IDENTITY;
        float[] local = parentPose.inverse().transformPoint(new float[]{position.x, position.y, position.z});
        localPose = Pose.makeTranslation(local[0], local[1], local[2]);
    }

    public Vector3 getWorldPosition() {
        float[] t = getWorldPose().getTranslation();
        return new Vector3(t[0], t[1], t[2]);
    }

    Pose getWorldPose() {
        return parent instanceof Node ? ((Node) parent).getWorldPose().compose(localPose) : localPose;
    }
}
