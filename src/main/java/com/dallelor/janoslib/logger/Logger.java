package com.dallelor.janoslib.logger;

public interface Logger
{
    /**
     * Logs the message with its time and returns the line as logged.
     */
    String info(String message);
}
