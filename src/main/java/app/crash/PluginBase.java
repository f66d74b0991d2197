package app.crash;

import d3.DefaultConstructorMarker;

import n3.m0_2;
import n3.w1_2;

public abstract class PluginBase extends w1_2 implements m0_2 {

    private PluginBase() {
    }

    /**
     * The only public constructor; the marker argument is unused.
     */
    public PluginBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
