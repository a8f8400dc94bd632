/*
 * Callbacks IOMonitor invokes on its polling thread when inputs or outputs change.
 */
package com.dallelor.iomonitor;

public interface IOChangeListener
{
    public void inputsChanged();
    public void outputsChanged();

}
