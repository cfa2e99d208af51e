package com.valtarex.vm;

import java.awt.Container;
import java.awt.MediaTracker;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Static helper class to load icons from ".gif" files within the jar.
 * 
 * Use the methods to retrieve the icons to use them on the application.
 */
public class Icons
{
    /** Resource manager */
    private static final ResourceBundle RES = ResourceBundle
            .getBundle("com.valtarex.vm.Res");

    /** Icon array */
    private static ImageIcon[] m_aIcons = new ImageIcon[7];
    /** Icons loaded flag */
    private static boolean m_bIconsLoaded = false;

    public static final int ICON_FLOPPY = 0;
    public static final int ICON_CDDRIVE = 1;
    public static final int ICON_REMOVEABLEDISK = 2;
    public static final int ICON_ISOMEDIA = 3;
    public static final int ICON_VM = 4;
    public static final int ICON_CLEAR = 5;
    public static final int ICON_LOCK = 6;

    /**
     * Load the icons from resources within the jar.
     */
    private static void loadIcons()
    {
        // Each slot index equals its ICON_ constant. Adding an icon needs a new constant, a larger
        // array and a load line here. A null slot would throw at getImage in the tracker loop
        // below.
        m_aIcons[ICON_FLOPPY] = new ImageIcon(
                Icons.class.getResource("images/floppy.gif"));

        m_aIcons[ICON_CDDRIVE] = new ImageIcon(
                Icons.class.getResource("images/cddrive.gif"));

        m_aIcons[ICON_REMOVEABLEDISK] = new ImageIcon(
                Icons.class.getResource("images/removeabledisk.gif"));

        m_aIcons[ICON_ISOMEDIA] = new ImageIcon(
                Icons.class.getResource("images/isomedia.gif"));

        m_aIcons[ICON_VM] = new ImageIcon(
                Icons.class.getResource("images/vm.gif")); 

        m_aIcons[ICON_CLEAR] = new ImageIcon(
                Icons.class.getResource("images/clear.gif"));       
        
        m_aIcons[ICON_LOCK] = new ImageIcon(
                Icons.class.getResource("images/lock.gif"));          

        // Load all the icons
        MediaTracker mediaTracker = new MediaTracker(new Container());
        for (int i = 0; i < m_aIcons.length; i++)
        {
            // Each image is registered under its own index as ID, so waitForID below waits icon by
            // icon.
            mediaTracker.addImage(m_aIcons[i].getImage(), i);
        }

        // wait for all the icons to be loaded before continue
        for (int i = 0; i < m_aIcons.length; i++)
        {
            try
            {
                // An interrupt ends the wait for this icon only; the loop moves on to the next
                // one.
                mediaTracker.waitForID(i);
            }
            catch (InterruptedException ex)
            {
                // do nothing
            }
        }
        // Set only after every wait, so calls made before this point start loading again.
        m_bIconsLoaded = true;
    }

    /**
     * Gets the icon with the given ID.
     * 
     * @param iIconID icon ID to retrieve
     * @return icon requested
     */
    public static final Icon getIcon(final int iIconID)
    {
        // Icons load on the first request. An ID outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        if (m_bIconsLoaded == false)
        {
            loadIcons();
        }

        return m_aIcons[iIconID];
    }

    /**
     * Gets the icon with the given ID as an ImageIcon
     * 
     * @param iIconID icon ID to retrieve
     * @return icon requested
     */
    public static final ImageIcon getImageIcon(final int iIconID)
    {
        if (m_bIconsLoaded == false)
        {
            loadIcons();
        }

        return m_aIcons[iIconID];
    }

    /**
     * Get the count of icons loaded.
     * @return count of icons
     */
    public static final int getIconCount()
    {
        // Always 7, whether or not the icons have been loaded.
        return m_aIcons.length;
    }
}
