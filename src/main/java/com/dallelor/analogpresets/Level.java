/*
 * Runs one lighting level: a daemon thread asks each configured module transition (ten-volt,
 * four-twenty, three-channel LED) to start, waits the configured transition time, then applies the
 * level's end relay command through Jrmon.parseCommand. The three transition references start null
 * and are filled through the setters; any left null is skipped. Errors from the whole sequence,
 * including the wait, are logged under the level's name rather than thrown to the caller.
 */
package com.dallelor.analogpresets;

import com.dallelor.janoslib.io.AppLog;

import java.io.IOException;

public class Level {

    protected TriggerPointConfig _triggerPointConfig;
    protected ExternalModuleTransition _tenVoltModuleTransition;
    protected ExternalModuleTransition _fourTwentyModuleTransition;
    protected ExternalModuleTransition _threeChannelDimmerModuleTransition;

    public Level(TriggerPointConfig triggerPointConfig) {
        _triggerPointConfig = triggerPointConfig;
    }

    public TriggerPointConfig getTriggerPointConfig() {
        return _triggerPointConfig;
    }

    /**
     * Returns at once and passes the caller's string to each module transition for its log line.
     * The ten-volt and LED transitions start their own threads and return, so the sleep below, not
     * those calls, decides when the end action runs.
     */
    public void executeTransition(final String callerString) {
        Thread thd = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    if (null != _tenVoltModuleTransition) {
                        _tenVoltModuleTransition.executeTransition(callerString);
                    }

                    if (null != _fourTwentyModuleTransition) {
                        _fourTwentyModuleTransition.executeTransition(callerString);
                    }

                    if (null != _threeChannelDimmerModuleTransition) {
                        _threeChannelDimmerModuleTransition.executeTransition(callerString);
                    }

                    // Thread.sleep takes milliseconds; a stored time of -1 is replaced by the
                    // global value inside getTransitionTime.
                    Thread.sleep(_triggerPointConfig.getTransitionTime());

                    endTransition();
                } catch (Exception ex) {
                    AppLog.error("Error executing level: " + _triggerPointConfig.Name, ex);
                }
            }
        });

        thd.setDaemon(true);
        thd.start();
    }

    public void setThreeChannelLedTranstion(ThreeChannelLedTransition threeChannelLedTransition) {
        _threeChannelDimmerModuleTransition = threeChannelLedTransition;
    }

    public void setFourTwentyTranstion(FourTwentyTransition fourTwentyTransition) {
        _fourTwentyModuleTransition = fourTwentyTransition;
    }

    public void setTenVoltTranstion(TenVoltTransition tenVoltModuleTransition) {
        _tenVoltModuleTransition = tenVoltModuleTransition;
    }

    protected void endTransition() {
        try {
            System.out.println("Level " + _triggerPointConfig.Name + " Transition Complete");
            // The boolean from parseCommand is ignored; a command it rejects writes no outputs,
            // and the completion line above is still printed.
            Jrmon.parseCommand(_triggerPointConfig.EndRelayOutputAction);
        } catch (IOException ex) {
            ex.printStackTrace();
            AppLog.error("Error ending level: " + _triggerPointConfig.Name, ex);
        }
    }

    @Override
    public String toString() {
        return _triggerPointConfig.toString();
    }
}
