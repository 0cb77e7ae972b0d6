// Stand-in for ARCore's com.google.ar.core.Config.
package com.google.ar.core;

public class Config {
    /**
     * ARCore also has DISABLED, VERTICAL and HORIZONTAL_AND_VERTICAL.
     */
    public enum PlaneFindingMode {
        HORIZONTAL
    }

    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;

    public Config(Session session) {
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }
}
