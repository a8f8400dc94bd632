/*
 * Literal splitting, unlike String.split: the delimiter is no regex and empty parts are kept, e.g.
 * "a,,b," gives "a", "", "b" and "".
 */
package com.dallelor.janoslib.utils;

import java.util.ArrayList;

public class StringUtils
{
    /**
     * The parts of text between the delimiters, e.g. "1,2,3" on "," gives 1, 2 and 3.
     */
    public static String[] split(String text, String delimiter)
    {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        int delimiterPos;
        while (-1 != (delimiterPos = text.indexOf(delimiter, start)))
        {
            parts.add(text.substring(start, delimiterPos));
            start = delimiterPos + delimiter.length();
        }
        // The text after the last delimiter, or all of it when none is found.
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }
}
