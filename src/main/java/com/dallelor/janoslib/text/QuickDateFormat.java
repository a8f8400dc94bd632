package com.dallelor.janoslib.text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats milliseconds since the epoch in local time; "fff" in the pattern is the milliseconds.
 */
public class QuickDateFormat
{
    private final DateTimeFormatter _formatter;

    public QuickDateFormat(String pattern)
    {
        _formatter = DateTimeFormatter.ofPattern(pattern.replace("fff", "SSS"));
    }

    public String format(long millis)
    {
        return _formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
