package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Options read from the properties file that the system property vm.options names.
 */
public class OptionsFile
{
    static final String TRACE_CONTEXT = "VirtualMedia";

    /**
     * @return the option's value, or bDefault when no options file is named, it can't be read or
     * it lacks the key
     */
    public static boolean getBoolean(String szKey, boolean bDefault)
    {
        String szFile = System.getProperty("vm.options");
        if (szFile == null)
        {
            return bDefault;
        }
        Properties options = new Properties();
        try (InputStream in = new FileInputStream(szFile))
        {
            options.load(in);
        }
        catch (IOException e)
        {
            Trace.logError(TRACE_CONTEXT, "OptionsFile: cannot read " + szFile, e);
            return bDefault;
        }
        String szValue = options.getProperty(szKey);
        return (szValue == null) ? bDefault : Boolean.parseBoolean(szValue.trim());
    }
}
