package com.valtarex.lib.util;

/**
 * Facts about the operating system this program runs on.
 */
public class OS
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
