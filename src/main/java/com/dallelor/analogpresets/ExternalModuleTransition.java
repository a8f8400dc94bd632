package com.dallelor.analogpresets;

/**
 * Base class for a level transition on external modules, bound to a trigger point configuration.
 */
public abstract class ExternalModuleTransition implements Runnable
{
    /**
     * Shared with subclasses; supplies the channels, settings and transition time.
     */
    protected TriggerPointConfig _triggerPointConfig;

    /**
     * initialize a level transition with a trigger point config
     *
     * @param triggerPointConfig the trigger point config that this level transition is associated with
     */
    public ExternalModuleTransition(TriggerPointConfig triggerPointConfig)
    {
        _triggerPointConfig = triggerPointConfig;
    }

    // figure out how many channels there are on each module
    protected abstract int getChannelsPerModule();

    /**
     * This will return the index of the module by checking getChannelsPerModule()
     *
     * @param channel the channel to check
     *
     * @return the index of the module
     */
    protected int getModuleIndex(int channel)
    {
        // Channels are 1-based across all modules; with 2 per module, channel 3 is module 1.
        return (channel - 1) / getChannelsPerModule();
    }

    /**
     * This will return the channel index on the module. Must be used with getModuleIndex().
     *
     * @param channel the channel to check
     *
     * @return the channel index on the module
     */
    protected int getChannelIndexOnModule(int channel)
    {
        // With 2 per module, channel 3 is index 0 on its module. Channels below 1 fall outside
        // this mapping.
        return (channel - 1) % getChannelsPerModule();
    }

    /**
     * This will execute a transition
     */
    public abstract void executeTransition(String callerString);
}
