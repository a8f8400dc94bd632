/*
 * Sets three-channel LED dimmer modules to the configured levels with a shared slew time, talking
 * to them over one static SensorPort. Channels are 1-based and numbered across modules in groups
 * of three, so module k in AnalogPresetsMain._f9Addresses owns channels 3k+1 to 3k+3. Each module
 * with a non-zero address of device type 249 that is reached gets one 17-byte frame, then a
 * three-byte broadcast after a reset tells all modules to apply the new values. The work runs on
 * its own daemon thread and is retried up to three times.
 */
package com.dallelor.analogpresets;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;

public class ThreeChannelLedTransition extends ExternalModuleTransition {

    /**
     * Shared by every instance; setDimmers locks on it, so transitions running at the same time
     * never interleave their port traffic.
     */
    private static final SensorPort port;

    static {
        port = new SensorPort();
    }

    public ThreeChannelLedTransition(TriggerPointConfig triggerPointConfig) {
        super(triggerPointConfig);
    }

    @Override
    protected int getChannelsPerModule() {
        return 3;
    }

    @Override
    public String toString() {
        return "ThreeChannelLedLevel " + super.toString();
    }

    @Override
    public void executeTransition(String callerString) {
        AppLog.info(callerString + " has triggered an LED level: " + _triggerPointConfig.Name);

        Thread thd = new Thread(this);
        thd.setName(_triggerPointConfig.Name + ":TypeF9");
        thd.setDaemon(true);
        thd.start();
    }

    @Override
    public void run() {

        int retries = 3;

        // Each failure of setDimmers is logged and the whole send, every module plus the
        // broadcast, is repeated; after the third failure the thread just ends.
        while (retries-- > 0) {
            try {
                setDimmers();
                break;
            } catch (Exception ex) {
                AppLog.error(Thread.currentThread().getName() + " had error executing Three Channel Dimmer", ex);
                AppLog.warn(Thread.currentThread().getName() + " retry");
            }
        }
    }

    private void setDimmers() throws Exception {
        System.out.println(Thread.currentThread().getName() + " set dimmers - start");

        synchronized (port) {
            try {

                long[] addr = AnalogPresetsMain._f9Addresses;

                // The transition time is cast to 16 bits, so times above 32767 wrap, e.g. 40000
                // becomes -25536.
                short slewDuration = (short) _triggerPointConfig.getTransitionTime();
                short slewDurationSwapEndian = ArrayUtils.swapEndian(slewDuration);

                long channelMask = getChannelMask();
                double[] percentages = getPercentagesForChannels();
                // The buffer is reused for every module: only the level and slew slots are
                // rewritten, and bytes 7 to 10 stay zero.
                byte[] raw = new byte[0x11];
                raw[0] = 90;
                int moduleIndex = 0;
                System.out.println(Thread.currentThread().getName() + " start loop");

                // Stops once no selected channels remain or the address table ends; an address
                // that is zero or of another type still consumes its three mask bits.
                while (0L != channelMask && moduleIndex < addr.length) {
                    long address = addr[moduleIndex];

                    if (0L != address && SensorPort.getDeviceType(address) == 249) {
                        // A selected channel maps 0..100 percent onto 1..65535 (0% gives 1, 100%
                        // gives 65534+1 = 65535), so it is never 0, while an unselected channel
                        // gets 0 in both its level and its slew slot.
                        ArrayUtils.setShort(raw, 1, (channelMask & 1L) != 0L ? ArrayUtils.swapEndian((short) (((percentages[moduleIndex * 3] * 65534.0D) / 100D) + 1.0D)) : 0);
                        ArrayUtils.setShort(raw, 3, (channelMask & 2L) != 0L ? ArrayUtils.swapEndian((short) (((percentages[moduleIndex * 3 + 1] * 65534.0D) / 100D) + 1.0D)) : 0);
                        ArrayUtils.setShort(raw, 5, (channelMask & 4L) != 0L ? ArrayUtils.swapEndian((short) (((percentages[moduleIndex * 3 + 2] * 65534.0D) / 100D) + 1.0D)) : 0);
                        ArrayUtils.setShort(raw, 11, (channelMask & 1L) != 0L ? slewDurationSwapEndian : 0);
                        ArrayUtils.setShort(raw, 13, (channelMask & 2L) != 0L ? slewDurationSwapEndian : 0);
                        ArrayUtils.setShort(raw, 15, (channelMask & 4L) != 0L ? slewDurationSwapEndian : 0);
                        System.out.println(Thread.currentThread().getName() + " send data");
                        port.open();
                        port.select(address);
                        port.data(raw, 0, raw.length);
                        port.close();
                    }

                    moduleIndex++;
                    // The unsigned shift brings the next module's three channel bits down to bits
                    // 0 to 2.
                    channelMask >>>= 3;
                }

                System.out.println(Thread.currentThread().getName() + " trigger update");
                // broadcast the update command to all modules
                raw[0] = (byte) 0xe1;
                raw[1] = (byte) 0xcc;
                raw[2] = (byte) 0x96;
                port.open();
                // Sent after a reset and with no select, so every module on the port receives it,
                // even when no channel was selected.
                port.reset();
                port.data(raw, 0, 3);
                port.close();
            } catch (Exception ex) {
                // The port is closed before the exception goes back to run(), which decides
                // whether to try again.
                port.close();
                throw ex;
            }
        }

        System.out.println(Thread.currentThread().getName() + " set dimmers - finish");
    }

    private long getChannelMask() {
        long channelMask = 0L;

        for (int i = 0; i < _triggerPointConfig.ThreeChannelDimmerChannels.length; i++) {
            int channel = _triggerPointConfig.ThreeChannelDimmerChannels[i];
            // Channel c sets bit c-1, e.g. channels {1,4} give mask 0b1001, selecting the first
            // channel of modules 0 and 1.
            channelMask |= 1L << channel - 1;
        }

        return channelMask;
    }

    private double[] getPercentagesForChannels() {
        double[] percentages = new double[64];
        int settingLevelCount = _triggerPointConfig.Settings.length;

        for (int i = 0; i < _triggerPointConfig.ThreeChannelDimmerChannels.length; i++) {
            int channel = _triggerPointConfig.ThreeChannelDimmerChannels[i] - 1;
            // Settings are reused in a cycle: Settings {10,20} with channels {1,2,3} give 10%,
            // 20%, 10%; an empty Settings array makes the modulo throw.
            int index = i % (settingLevelCount);
            double percentage = _triggerPointConfig.Settings[index];
            percentages[channel] = percentage;
        }

        return percentages;
    }
}
