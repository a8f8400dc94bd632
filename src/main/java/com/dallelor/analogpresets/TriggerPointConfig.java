/*
 * Plain holder for one level's name, trigger, relay commands, settings and channel lists, read
 * directly by the transition classes, plus a transition time where -1 defers to the global
 * default.
 */
package com.dallelor.analogpresets;

import com.dallelor.analogpresets.configuration.Config;

import java.util.Arrays;

public class TriggerPointConfig {

    public String Name;
    public String Trigger;
    public String RelayOutputAction;
    public String EndRelayOutputAction;
    public double[] Settings;
    public int[] ThreeChannelDimmerChannels;
    public int[] TenVoltChannels;
    public int[] FourTwentyChannels;
    /**
     * Stays 0 until set; -1 is resolved to the global value on each read, and toString prints the
     * raw field.
     */
    private int TransitionTime;

    public TriggerPointConfig(String name) {
        Name = name;
    }

    public void setTransitionTime(int transitionTime) {
        TransitionTime = transitionTime;
    }

    public int getTransitionTime() {
        if (TransitionTime == -1) {
            return Config.GlobalTransitionTime;
        }

        return TransitionTime;
    }

    @Override
    public String toString() {
        return "Level Setting: " + Name + ": Setting: " + Arrays.toString(Settings) + ", Tigger: " + Trigger + ", RelayOutputAction: " + RelayOutputAction + ", EndRelayOutputAction: " + EndRelayOutputAction + ", TransitionTime: " + TransitionTime;
    }
}
