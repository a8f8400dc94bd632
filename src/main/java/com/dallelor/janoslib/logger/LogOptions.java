/*
 * Settings for FileLog.getLog: the file name and a maximum size in KB, 64 unless set; the setter
 * returns this so calls chain.
 */
package com.dallelor.janoslib.logger;

public class LogOptions
{
    final String _fileName;
    int _maxFileSizeInKb = 64;

    public LogOptions(String fileName)
    {
        _fileName = fileName;
    }

    public LogOptions setMaxFileSizeInKb(int maxFileSizeInKb)
    {
        _maxFileSizeInKb = maxFileSizeInKb;
        return this;
    }
}
