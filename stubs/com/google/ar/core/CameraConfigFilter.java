// Stand-in for ARCore's com.google.ar.core.CameraConfigFilter: filters nothing, every simulated config passes.
package com.google.ar.core;

public class CameraConfigFilter {
    public CameraConfigFilter(Session session) {
    }
}
