package com.valtarex.lib.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace logging by context, written through java.util.logging: each context is a logger of its
 * own name.
 */
public class Trace
{
    public static void logInfo(String szContext, String szMessage)
    {
        Logger.getLogger(szContext).info(szMessage);
    }

    public static void logError(String szContext, String szMessage)
    {
        Logger.getLogger(szContext).severe(szMessage);
    }

    public static void logError(String szContext, String szMessage, Throwable throwable)
    {
        Logger.getLogger(szContext).log(Level.SEVERE, szMessage, throwable);
    }
}
