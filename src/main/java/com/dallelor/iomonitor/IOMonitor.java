/*
 * Polls the JANOS I/O state on a daemon thread about once a millisecond and notifies registered
 * listeners of changes. A single shared instance keeps the last I/O signature, input and output
 * states, and twelve input counters. Only when the signature differs from the last one does it
 * recompute the changed-bit masks into the public static fields and then call each listener.
 * Listeners run on the monitor thread and read those static fields.
 */
package com.dallelor.iomonitor;

import com.dallelor.system.JANOS;

import java.util.Vector;

public class IOMonitor implements Runnable
{
    private static final IOMonitor _instance = new IOMonitor();

    private Thread _thd;
    private final Vector _listeners = new Vector();

    /**
     * These baselines are taken when the class loads, so the first checks compare against that
     * snapshot rather than against the state when startMonitoring is called.
     */
    private long lastIoSignature = JANOS.getIoSignature();
    private int lastInputStates = JANOS.getInputStates();
    private int lastOutputStates = JANOS.getOutputStates();

    public static int InputStates;
    public static int ChangedInputMask;
    public static int OutputStates;
    public static int ChangedOutputMask;

    private final int[] _lastInputCounters = new int[12];

    private IOMonitor()
    {
        for(int i = 0; i < 12; i++) _lastInputCounters[i] = JANOS.getInputCounter(i);
    }

    public static void addListener(IOChangeListener listener)
    {
        _instance._listeners.addElement(listener);
    }

    public static void startMonitoring()
    {
        _instance.start();
    }

    private void start()
    {
        // Repeated calls start only one thread.
        if (_thd != null) return;

        _thd = new Thread(this);
        _thd.setName("IO Monitor");
        _thd.setDaemon(true);
        _thd.start();
    }

	public void run()
    {
        System.out.println("IO Monitor active");
		while(true)
		{
            try
            {
                checkIO();
                Thread.sleep(1);
            }
            catch(InterruptedException ex)
            {
                // An interrupt during the sleep is printed and polling continues; the loop has no
                // stop condition.
                ex.printStackTrace();
            }
		}
	}

    private void checkIO()
    {
        if(hasIOChanged())
        {
            checkInputs();
            checkOutputs();
            alertListeners();
        }
    }

    private void checkInputs()
    {
        int changedInputMask = 0;
        for(int i = 0; i < 12; i++)
        {
            int inputCounter = JANOS.getInputCounter(i);
            // A counter difference marks the input even when its state bit matches the last poll.
            // For example, if input 3's counter moved but its state did not, bit 0x8 is set from
            // the counter alone and is then combined with any state bits that flipped.
            if(inputCounter != _lastInputCounters[i])
            {
                _lastInputCounters[i] = inputCounter;
                changedInputMask |= (1 << i);
            }
        }

        IOMonitor.InputStates = JANOS.getInputStates();
        IOMonitor.ChangedInputMask = changedInputMask | (IOMonitor.InputStates ^ lastInputStates);
        lastInputStates = InputStates;
    }

    private void checkOutputs()
    {
        IOMonitor.OutputStates = JANOS.getOutputStates();
        IOMonitor.ChangedOutputMask = (IOMonitor.OutputStates ^ lastOutputStates);
        lastOutputStates = IOMonitor.OutputStates;
    }

    private boolean hasIOChanged()
    {
        long ioSignature = JANOS.getIoSignature();
        boolean hasChanged = ioSignature != lastIoSignature;
        // The stored signature is updated on every call, so each change causes only one round of
        // checks.
        lastIoSignature = ioSignature;
        return hasChanged;
    }

    private void alertListeners()
    {
        for(int i = 0; i < _listeners.size(); i++)
        {
            IOChangeListener listener = (IOChangeListener)_listeners.elementAt(i);
            
            // Each listener is called only for the side whose mask is nonzero, in registration
            // order.
            if(IOMonitor.ChangedInputMask != 0)
                listener.inputsChanged();

            if(IOMonitor.ChangedOutputMask != 0)
                listener.outputsChanged();
        }
    }

}
