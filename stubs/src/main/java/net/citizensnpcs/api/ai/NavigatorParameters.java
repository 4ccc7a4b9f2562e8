// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.ai;

public class NavigatorParameters {

    private double distanceMargin = 2;

    /** How close to the target counts as arrived. */
    public NavigatorParameters distanceMargin(double margin) {
        this.distanceMargin = margin;
        return this;
    }

    public double distanceMargin() {
        return distanceMargin;
    }
}
