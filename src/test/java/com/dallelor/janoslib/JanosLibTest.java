/*
 * Checks the exact version and build time strings that JanosLib reports.
 */
package com.dallelor.janoslib;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JanosLibTest
{
    @Test
    void versionAndBuildTime()
    {
        assertEquals("13.1.2529", JanosLib.getVersion());
        assertEquals("03/18/21 09:12 -04:00", JanosLib.getBuildTime());
    }
}
