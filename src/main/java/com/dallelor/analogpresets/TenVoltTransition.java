/*
 * Fades the configured ten-volt channels to their levels on a background thread, using fade
 * devices that hold two channels per module. Channels are walked in list order: while consecutive
 * channels fall on the same module their fades are queued on that module's device, and a commit is
 * issued whenever the module changes and once more at the end. The final commit is retried up to
 * three times; other failures are logged, not thrown.
 */
package com.dallelor.analogpresets;

import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.io.AppLog;

public class TenVoltTransition extends ExternalModuleTransition {

    public TenVoltTransition(TriggerPointConfig triggerPointConfig) {
        super(triggerPointConfig);
    }

    @Override
    protected int getChannelsPerModule() {
        return 2;
    }

    @Override
    public String toString() {
        return "TenVoltLevel Channel " + _triggerPointConfig.TenVoltChannels[0] + ":   " + _triggerPointConfig.toString();
    }

    @Override
    public void executeTransition(String callerString) {
        AppLog.info(callerString + " has triggered a Ten Volt level: " + _triggerPointConfig.Name);

        // Runs run() on a named daemon thread, so the caller, such as Level's worker, returns at
        // once.
        Thread thd = new Thread(this);
        thd.setName(_triggerPointConfig.Name + ":TypeFD");
        thd.setDaemon(true);
        thd.start();
    }

    @Override
    public void run() {
        try {
            TypeFD fd = null;
            int lastModuleIndex = -1;
            boolean moduleDirty = false;

            for (int i = 0; i < _triggerPointConfig.TenVoltChannels.length; i++) {
                // One setting per channel when the counts match; otherwise every channel uses
                // Settings[0], e.g. Settings {40} with channels {1,2,3} fades all three to 40%.
                double percent = _triggerPointConfig.Settings[_triggerPointConfig.Settings.length != _triggerPointConfig.TenVoltChannels.length ? 0 : i];
                int channel = _triggerPointConfig.TenVoltChannels[i];
                int moduleIndex = getModuleIndex(channel);

                if (lastModuleIndex == -1) {
                    lastModuleIndex = moduleIndex;
                }

                // Leaving a module commits the fades queued on its device, so listing a module's
                // channels next to each other avoids extra commits; a null device is skipped
                // without a commit.
                if (moduleIndex != lastModuleIndex) {

                    if (null != fd) {
                        try {
                            fd.commit();
                            System.out.println("Commit module " + fd.AddressString);
                        } catch (Exception ex) {
                            AppLog.error("Error setting Ten Volt module: " + fd.AddressString, ex);
                        }
                    }

                    lastModuleIndex = moduleIndex;
                }

                // A null entry in the device table leaves fd null, so that channel gets no fade
                // and does not mark the module dirty.
                fd = AnalogPresetsMain._fdDevices[moduleIndex];

                if (null != fd) {
                    fd.fadeChannelPercentage(getChannelIndexOnModule(channel), percent, _triggerPointConfig.getTransitionTime());
                    moduleDirty = true;
                }
            }

            if (null != fd && (moduleDirty || lastModuleIndex != -1)) {
                //Try 3 times to commit
                for (int i = 0; i < 3; i++) {
                    try {
                        fd.commit();
                        System.out.println("Commit module " + fd.AddressString);
                        return;
                    } catch (Exception ex) {
                        AppLog.error("Error setting Ten Volt module: " + fd.AddressString, ex);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.error("Error executing 10v Modules", ex);
        }
    }
}
