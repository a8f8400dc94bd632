/*
 * Polls the JANOS IO signature and, whenever it changes, refreshes the IO log and hands the new
 * events to listeners on a thread of its own. A subclass supplies the events through getIoEvents
 * and turns each one into channel events in alertIoChannelListeners. This base class delivers the
 * raw events to IoLogListener objects, keeps the newest event across all monitors in static
 * fields, and signals onIoEventsProcessed after each batch. Add listeners, and call
 * setRefreshTimestamp if needed, before calling start; after that the timestamp advances with each
 * batch.
 */
package com.lanlarex.janoslib.iolog;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.system.IoEvent;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

import java.util.ArrayList;

public abstract class IoLogMonitor implements Runnable
{
    /**
     * One log file per application name, capped at 64 KB and shared by every monitor instance.
     */
    protected final static Logger LOG = FileLog.getLog(new LogOptions("temp/" + Application.getAppName() + "_iologmonitor.log").setMaxFileSizeInKb(64));

    protected final static QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yyyy HH:mm:ss.fff");

    protected final Iolog _iolog = new Iolog();

    protected final ArrayList<IoLogListener> _ioLogEventListeners = new ArrayList<>();
    protected final ArrayList<IoChannelLogListener> _ioChannelLogEventListeners = new ArrayList<>();

    private Thread _thd;

    /**
     * Events older than this are skipped. It starts at 0 unless set before start, and it moves
     * forward after each batch.
     */
    private long _refreshTimestamp;

    /**
     * Static, so shared by every monitor instance. _lastIoEvent is guarded by the class lock; the
     * other two are written without it by the monitor of the matching subclass.
     */
    protected static IoEvent _lastIoEvent;
    protected static IoEvent _lastInputEvent;
    protected static IoEvent _lastOutputEvent;

    /**
     * True until the first signature change has been handled, so listeners get one
     * onIoEventsProcessed call even when the log is empty.
     */
    private boolean _initialCheck = true;

    protected IoLogMonitor()
    {
    }

    public void start()
    {
        // Only the first call creates the thread; later calls do nothing.
        if (null == _thd)
        {
            _thd = new Thread(this);
            _thd.setName(this.getClass().getName());
            _thd.start();
        }
    }

    public void addIoLogEventListener(IoLogListener ioLogEventListener)
    {
        _ioLogEventListeners.add(ioLogEventListener);
    }

    public void removeIoLogEventListener(IoLogListener ioLogEventListener)
    {
        _ioLogEventListeners.remove(ioLogEventListener);
    }

    public void addIoChannelLogEventListener(IoChannelLogListener ioChannelLogEventListener)
    {
        _ioChannelLogEventListeners.add(ioChannelLogEventListener);
    }

    public void removeIoChannelLogEventListener(IoChannelLogListener ioChannelLogEventListener)
    {
        _ioChannelLogEventListeners.remove(ioChannelLogEventListener);
    }

    public void setRefreshTimestamp(long refreshTimestamp)
    {
        _refreshTimestamp = refreshTimestamp;
    }

    protected abstract IoEvent[] getIoEvents();

    /**
     * Synchronized on the class, the same lock alertListenersOfIoEvent takes when replacing
     * _lastIoEvent.
     */
    public static synchronized IoEvent getLastIoEvent()
    {
        return _lastIoEvent;
    }

    public static IoEvent getLastInputEvent()
    {
        return _lastInputEvent;
    }

    public static IoEvent getLastOutputEvent()
    {
        return _lastOutputEvent;
    }

    @Override
    public void run()
    {
        // Starting at -1 makes the first pass refresh unless the signature equals -1. It is
        // declared outside the retry loop, so an exception does not force a new refresh.
        long savedSignature = -1;

        // The outer loop resumes polling after any exception, which is only printed.
        while (true)
        {
            try
            {
                while (true)
                {
                    // get the IO signature and compare it
                    long signature = JANOS.getIoSignature();
                    if (savedSignature != signature)
                    {
                        savedSignature = signature;

                        // refresh the IO log and get all events since the saved timestamp
                        _iolog.refresh(_refreshTimestamp);
                        IoEvent[] ioEvents = getIoEvents();
                        if (0 < ioEvents.length)
                        {
                            // for info, log how many events were returned
                            if (1 < ioEvents.length)
                            {
                                LOG.info(ioEvents.length + " events returned since " + QUICK_DATE_FORMAT.format(_refreshTimestamp));
                            }

                            int skippedCount = 0;

                            // simulate a stack by iterating the logs backwards
                            for (int index = ioEvents.length -1; 0 <= index; index--)
                            {
                                IoEvent ioEvent = ioEvents[index];

                                // Only strictly older events are skipped; an event stamped exactly
                                // at the refresh time is delivered.
                                if (ioEvent.timestamp < _refreshTimestamp)
                                {
                                    // skip events older than the requested time
                                    ++skippedCount;
                                    continue;
                                }

                                alertListenersOfIoEvent(ioEvent);
                            }

                            if (0 != skippedCount)
                            {
                                LOG.info("iolog returned " + skippedCount + " events earlier than the requested time of " + QUICK_DATE_FORMAT.format(_refreshTimestamp));
                            }

                            // The next refresh asks for events from entry 0's timestamp onward.
                            _refreshTimestamp = ioEvents[0].timestamp;
                            alertListenersOfEventsProcessed();
                        }
                        else
                        {
                            // on the first check, alert the listeners even when there are no events
                            if (_initialCheck)
                            {
                                alertListenersOfEventsProcessed();
                            }
                        }

                        _initialCheck = false; // we only check once
                    }

                    // Polls the signature every 10 ms.
                    Thread.sleep(10);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void alertListenersOfIoEvent(IoEvent ioEvent)
    {
        // An exception from any listener ends delivery of this event, including to the channel
        // listeners, but the loop goes on with the next event.
        try
        {
            long start = System.currentTimeMillis();

            // track the last event timestamp; both monitors share it
            synchronized (IoLogMonitor.class)
            {
                // Replaced only by a strictly newer event, so the shared value keeps the latest
                // across both monitors whatever order their threads run in.
                if (null == _lastIoEvent || _lastIoEvent.timestamp < ioEvent.timestamp)
                {
                    _lastIoEvent = ioEvent;
                }
            }

            if (this instanceof DigitalInputsIoLogMonitor)
            {
                _lastInputEvent = ioEvent;
            }
            else if (this instanceof DigitalOutputsIoLogMonitor)
            {
                _lastOutputEvent = ioEvent;
            }

            for (IoLogListener ioLogListener : _ioLogEventListeners)
            {
                if (null != ioLogListener)
                {
                    ioLogListener.onIoEvent(ioEvent);
                }
            }

            // Only the IoLogListener calls are timed. Anything over 100 ms prints the time in
            // seconds, so 250 ms prints 0.250.
            long elapsed = (System.currentTimeMillis() - start);
            if (100 < elapsed)
            {
                System.out.println(String.format("process event took %.3f", elapsed / 1000.0));
            }

            alertIoChannelListeners(ioEvent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Subclasses turn a raw event into channel events for _ioChannelLogEventListeners.
     */
    public abstract void alertIoChannelListeners(IoEvent ioEvent);

    private void alertListenersOfEventsProcessed()
    {
        try
        {
            // Each listener is timed on its own; an exception stops the listeners after it in the
            // list.
            for (IoLogListener ioLogListener : _ioLogEventListeners)
            {
                if (null != ioLogListener)
                {
                    long start = System.currentTimeMillis();

                    ioLogListener.onIoEventsProcessed();

                    long elapsed = (System.currentTimeMillis() - start);
                    if (100 < elapsed)
                    {
                        System.out.println(String.format("process event took %.3f", elapsed / 1000.0));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
