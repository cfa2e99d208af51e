package com.valtarex.lib.gui;

import com.valtarex.lib.debug.Trace;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a help page in the desktop's browser: through java.awt.Desktop where it can browse, and
 * through xdg-open elsewhere.
 */
public class LaunchBrowserHelp
{
    private static final String TRACE_CONTEXT = "LaunchBrowserHelp";

    public static void showPage(String szUrl) throws Exception
    {
        Trace.logInfo(TRACE_CONTEXT, "Showing help page " + szUrl);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            Desktop.getDesktop().browse(new URI(szUrl));
        }
        else
        {
            // Throws IOException when xdg-open is not there either
            new ProcessBuilder("xdg-open", szUrl).inheritIO().start();
        }
    }
}
