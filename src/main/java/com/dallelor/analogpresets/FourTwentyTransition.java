package com.dallelor.analogpresets;

import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.io.AppLog;

import java.io.IOException;

/**
 * Ramps 4-20 mA outputs in a straight line from their current percentage to the configured
 * settings over the transition time, on a new thread per trigger.
 */
public class FourTwentyTransition extends ExternalModuleTransition
{
    /**
     * Indexed like FourTwentyChannels and rebuilt at the start of every run.
     */
    private double[] _startValueOut;
    private double[] _deltaValueOut;

    /**
     * initialize a level transition with a trigger point config
     *
     * @param triggerPointConfig the trigger point config that this level transition is associated with
     */
    public FourTwentyTransition(TriggerPointConfig triggerPointConfig)
    {
        super(triggerPointConfig);
    }

    // figure out how many channels there are on each module
    @Override
    protected int getChannelsPerModule()
    {
        // Two channels per FE module, so channel 5 is module 2, index 0.
        return 2;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("FourTwentyLevel Channel ");
        // Shows only the first configured channel.
        sb.append(_triggerPointConfig.FourTwentyChannels[0]);
        sb.append(":   ");
        sb.append(_triggerPointConfig.toString());

        return sb.toString();
    }

    /**
     * <p/>Executes the transition in a separate thread
     */
    @Override
    public void executeTransition(String callerString)
    {
        AppLog.info(callerString + " has triggered an Four Twenty level: " + _triggerPointConfig.Name);

        // run this in a separate thread, keeps the system alive and responsive
        Thread thd = new Thread(this);
        thd.setName(_triggerPointConfig.Name + ":TypeFE");
        // Daemon, so a running ramp does not keep the JVM alive.
        thd.setDaemon(true);
        thd.start();
    }

    private void preTransition() throws IOException
    {
        // initialize arrays
        _startValueOut = new double[_triggerPointConfig.FourTwentyChannels.length];
        _deltaValueOut = new double[_triggerPointConfig.FourTwentyChannels.length];

        // track the last module index
        TypeFE fe = null;
        int lastModuleIndex = -1;

        for (int i=0; i< _triggerPointConfig.FourTwentyChannels.length; i++)
        {
            int channel = _triggerPointConfig.FourTwentyChannels[i];
            int moduleIndex = getModuleIndex(channel);

            // A module is read only when it differs from the previous channel's, so channels
            // grouped by module cost one read per module.
            if (moduleIndex != lastModuleIndex)
            {
                // The module index must be within _feDevices; a channel beyond the attached
                // modules throws here.
                fe = AnalogPresetsMain._feDevices[moduleIndex];

                // log which module the transition runs on
                System.out.println("Execute transition on " + fe.AddressString + ", channel: " + channel);

                // updates the module's cached values to current with the module
                fe.read();
            }

            // get the value that is currently set for the output
            _startValueOut[i] = fe.scaleValue(fe.RawOut[getChannelIndexOnModule(channel)], 0, 100);

            // len isn't equal, so just use the first one
            _deltaValueOut[i] = _triggerPointConfig.Settings[(_triggerPointConfig.Settings.length != _triggerPointConfig.FourTwentyChannels.length) ? 0 : i] - _startValueOut[i];

            System.out.println("Start vlaue: " + _startValueOut[i] + " -> " + _deltaValueOut[i]);
        }
    }

    @Override
    public void run()
    {
        try
        {
            // calculate out all the deltas and start measurements
            preTransition();

            // the start time and the end track the actual CPU clock, so the
            // actual transition will always be a little longer.
            long start = System.currentTimeMillis();
            long transitionEnd = start + _triggerPointConfig.getTransitionTime();

            int writes = 0;

            // track the last module index, we can save writes if the outputs are on the same module
            int lastModuleIndex = -1;
            TypeFE fe = null;

            // Each pass writes every channel and then commits, so the number of steps depends on
            // module latency, not on a fixed interval.
            while (System.currentTimeMillis() < transitionEnd)
            {
                // iterate each channel to set
                for (int i=0; i< _triggerPointConfig.FourTwentyChannels.length; i++)
                {
                    // calculate the new value
                    // example: [100% of the way] * [change of 35] = [35] + [start value of 10] = [45]
                    double percentThroughTransition = (double) (System.currentTimeMillis() - start) / _triggerPointConfig.getTransitionTime();
                    double newValueOut = (_deltaValueOut[i] * percentThroughTransition) + _startValueOut[i];

                    int channel = _triggerPointConfig.FourTwentyChannels[i];
                    int moduleIndex = getModuleIndex(channel);

                    // -1 only before the first channel; afterwards the value carries across passes
                    // and into the final loop.
                    if (-1 == lastModuleIndex)
                    {
                        lastModuleIndex = moduleIndex;
                    }

                    // The previous module is committed before switching, so channels grouped by
                    // module commit once per pass; interleaved modules commit more often.
                    if (moduleIndex != lastModuleIndex)
                    {
                        // we've switched modules, commit the values for the last module
                        try
                        {
                            fe.commit();
                        }
                        catch (Exception ex)
                        {
                            AppLog.error("Error setting Four Twenty module: " + fe.AddressString, ex);
                        }

                        lastModuleIndex = moduleIndex;
                    }

                    System.out.println("module index for channel " + channel + " is " + moduleIndex);
                    fe = AnalogPresetsMain._feDevices[moduleIndex];

                    // log which module the transition runs on
                    System.out.println("Execute transition on " + fe.AddressString + ", channel: " + channel);

                    fe.setChannelPercentage(getChannelIndexOnModule(channel), newValueOut);
                }

                // after all channels have been set, commit the changes of the current module
                try
                {
                    // Commits the module of the last channel; earlier modules were committed when
                    // the loop switched away from them.
                    fe.commit();
                }
                catch (Exception ex)
                {
                    AppLog.error("Error setting Four Twenty module: " + fe.AddressString, ex);
                }

                ++writes;
            }

            // at this point, the transition time has elapsed, so set all the end values
            // again, not the most sleek way to code this, should re-work this someday.
            for (int i=0; i< _triggerPointConfig.FourTwentyChannels.length; i++)
            {
                double newValueOut = _deltaValueOut[i] + _startValueOut[i];

                int channel = _triggerPointConfig.FourTwentyChannels[i];
                int moduleIndex = getModuleIndex(channel);

                if (-1 == lastModuleIndex)
                {
                    lastModuleIndex = moduleIndex;
                }

                if (moduleIndex != lastModuleIndex)
                {
                    // we've switched modules, commit the values for the last module
                    try
                    {
                        fe.commit();
                    }
                    catch (Exception ex)
                    {
                        AppLog.error("Error setting Four Twenty module: " + fe.AddressString, ex);
                    }

                    lastModuleIndex = moduleIndex;
                }

                System.out.println("module index for channel " + channel + " is " + moduleIndex);
                fe = AnalogPresetsMain._feDevices[moduleIndex];

                // log which module the transition runs on
                System.out.println("Execute transition on " + fe.AddressString + ", channel: " + channel);

                fe.setChannelPercentage(getChannelIndexOnModule(channel), newValueOut);
            }

            // the last module needs to be committed
            try
            {
                fe.commit();
            }
            catch (Exception ex)
            {
                AppLog.error("Error setting Four Twenty module: " + fe.AddressString, ex);
            }

            // print out stats for keeping transitions smooth
            System.out.println(writes + " writes in " + _triggerPointConfig.getTransitionTime());
        }
        catch (Exception ex)
        {
            AppLog.error("Error executing Four Twenty Module", ex);
        }
    }
}
