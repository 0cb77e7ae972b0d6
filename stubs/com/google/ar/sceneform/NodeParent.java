// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeParent {
    final List<Node> children = new ArrayList<>();

    /** Does nothing when the node is not a child of this parent. */
    public void removeChild(Node child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }
}
