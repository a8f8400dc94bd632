/*
 * Takes an exclusive lock on the file on the first call. tryLock gives null when another process
 * holds it, and an overlapping lock in this JVM also counts as a duplicate.
 */
package com.dallelor.janoslib.system;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * One instance of an application holds a lock on temp/[app name].lock while it runs.
 */
public class DuplicateInstance
{
    private static FileLock _lock;

    public static synchronized boolean isDuplicateInstance() throws IOException
    {
        // Once this instance holds the lock, later calls report no duplicate.
        if (null != _lock) return false;

        File lockFile = new File("temp/" + Application.getAppName() + ".lock");
        lockFile.getParentFile().mkdirs();
        try
        {
            _lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
        }
        catch (OverlappingFileLockException ex)
        {
            return true;
        }
        return null == _lock;
    }
}
