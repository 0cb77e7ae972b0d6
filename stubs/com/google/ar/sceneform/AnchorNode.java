// Stand-in for Sceneform's com.google.ar.sceneform.AnchorNode: a node that sits on its anchor's pose.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode() {
    }

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    @Override
    Pose getWorldPose() {
        return anchor != null ? anchor.getPose() : super.getWorldPose();
    }
}
