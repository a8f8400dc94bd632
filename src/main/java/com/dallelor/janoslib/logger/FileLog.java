/*
 * Each info() call builds the timestamped line, makes sure the folder exists, rolls the file over
 * when it is already past the size limit, then opens the file in append mode, writes one line and
 * closes it. Write failures go to standard error, and the line is still returned.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A Logger that appends timestamped lines to a file, creating its folder, and rolls the file over
 * to [file].1 once it passes the maximum size.
 */
public class FileLog implements Logger
{
    private static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yyyy HH:mm:ss.fff");

    private final File _file;
    private final long _maxFileSize;

    private FileLog(LogOptions logOptions)
    {
        _file = new File(logOptions._fileName);
        // KB to bytes in long arithmetic, e.g. 64 gives 65536.
        _maxFileSize = logOptions._maxFileSizeInKb * 1024L;
    }

    public static Logger getLog(LogOptions logOptions)
    {
        return new FileLog(logOptions);
    }

    @Override
    public synchronized String info(String message)
    {
        String line = QUICK_DATE_FORMAT.format(System.currentTimeMillis()) + " " + message;
        try
        {
            // The absolute form gives a parent folder even for a bare file name.
            File folder = _file.getAbsoluteFile().getParentFile();
            folder.mkdirs();
            // The size is checked before writing, so a file can pass the limit by one line.
            if (_file.length() > _maxFileSize)
            {
                File rolled = new File(folder, _file.getName() + ".1");
                rolled.delete();
                _file.renameTo(rolled);
            }
            try (FileWriter writer = new FileWriter(_file, true))
            {
                writer.write(line + System.lineSeparator());
            }
        }
        catch (IOException ex)
        {
            System.err.println("Unable to write " + _file + ": " + ex);
        }
        return line;
    }
}
