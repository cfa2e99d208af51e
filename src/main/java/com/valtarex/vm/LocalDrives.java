/*
 * Keeps the list of local devices and image files that can be mapped, together with a map from
 * remote drive number to the local drive serving it. The constructor fills the list from a device
 * scan through the native library; later the poll thread adds and removes devices, and image files
 * are added by path. Each drive gets a new number from a counter, so the number identifies it even
 * while list indexes shift. One native library instance is created on first use and shared by
 * every caller.
 */
package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * The local drives and image files that can be mapped, and which remote drive each mapped one
 * serves. A poll thread and the GUI use it together, so the public methods are synchronized.
 */
public class LocalDrives
{
    public final static String TRACE_CTXT = "LocalDrives";

    private static InterfaceNativeLibrary m_nativeLibrary;

    protected Vector<LocalDrive> m_drives = new Vector<LocalDrive>();
    /** Remote drive number to the LocalDrive mapped to it */
    protected HashMap<Integer, LocalDrive> m_mapRemoteToLocal = new HashMap<Integer, LocalDrive>();
    /**
     * Passed to every new LocalDrive, which then reports itself read-only.
     */
    protected boolean m_bReadOnly;
    /** Next drive number; never reused, so every drive ever listed has its own */
    protected int m_nNextDriveNumber = 0;

    public LocalDrives(boolean bReadOnly) throws ExceptionRequestFailed
    {
        m_bReadOnly = bReadOnly;
        // An unknown type word throws out of the constructor, so no list is built.
        String[][] szDevices = findDevices();
        for (int i = 0; i < szDevices[0].length; i++)
        {
            addDevice(szDevices[0][i], szDevices[1][i]);
        }
    }

    /**
     * Lists the devices that the native library finds now: [0] their names, [1] their type words.
     */
    static String[][] findDevices() throws ExceptionRequestFailed
    {
        InterfaceNativeLibrary library = getNativeLibrary();
        // The first call, with null arrays, is used for its count, which sizes the arrays for the
        // second call.
        int nDrives = library.findDrives(null, null);
        String[] szNames = new String[nDrives];
        String[] szTypes = new String[nDrives];
        // The list may have shrunk since the count was taken
        nDrives = Math.min(nDrives, library.findDrives(szNames, szTypes));
        // Both arrays are cut to the smaller count, e.g. 3 counted and then 2 filled gives arrays
        // of two entries.
        return new String[][] { Arrays.copyOf(szNames, nDrives), Arrays.copyOf(szTypes, nDrives) };
    }

    public static synchronized InterfaceNativeLibrary getNativeLibrary() throws ExceptionRequestFailed
    {
        // Synchronized, so only one instance is created and initLib runs once; if initLib throws,
        // nothing is stored and the next call tries again.
        if (m_nativeLibrary == null)
        {
            InterfaceNativeLibrary library = new NativeLibrary();
            library.initLib();
            m_nativeLibrary = library;
        }
        return m_nativeLibrary;
    }

    /**
     * Adds a device, as named and typed by findDrives (FLOPPY, CDROM or REMOVABLE), with its
     * capacity read.
     */
    public synchronized LocalDrive addDevice(String szName, String szTypeWord) throws ExceptionRequestFailed
    {
        int nType;
        // 512-byte sectors unless the device is a CD, which uses 2048.
        int nSectorSize = 512;
        if ("FLOPPY".equals(szTypeWord))
        {
            nType = 1;
        }
        else if ("CDROM".equals(szTypeWord))
        {
            nType = 2;
            nSectorSize = 2048;
        }
        else if ("REMOVABLE".equals(szTypeWord))
        {
            nType = 3;
        }
        else
        {
            throw new ExceptionRequestFailed("Unknown drive type " + szTypeWord + " for " + szName);
        }
        // Starts with 0 sectors; updateCapacity fills in the real size before the drive enters the
        // list.
        LocalDrive drive = new LocalDrive(m_nNextDriveNumber++, nType, szName, szTypeWord,
                nSectorSize, 0, m_bReadOnly);
        updateCapacity(drive);
        m_drives.add(drive);
        Trace.logInfo(TRACE_CTXT, "Added " + szTypeWord + " " + szName + ", " + drive.getNumberOfSectors()
                + " sectors of " + drive.getSectorSize() + " bytes");
        return drive;
    }

    /**
     * Re-reads the capacity of a device. A read that fails leaves 0 sectors and is logged.
     */
    public synchronized void updateCapacity(LocalDrive drive)
    {
        int[] cap =
        { 0, 0 };
        try
        {
            // For a CD, cap[1] is the sector count at a fixed 2048 bytes; for other devices,
            // cap[0] is the sector count and cap[1] the sector size.
            if (drive.getType() == 2)
            {
                getNativeLibrary().getCdCapacity(drive.getName(), cap);
                drive.setCapacity(2048, cap[1]);
            }
            else
            {
                getNativeLibrary().getFloppyCapacity(drive.getName(), cap);
                drive.setCapacity(cap[1], cap[0]);
            }
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(TRACE_CTXT, "Cannot read the capacity of " + drive.getName(), e);
            // Keeps the sector size it had but sets zero sectors.
            drive.setCapacity(drive.getSectorSize(), 0);
        }
    }

    /**
     * Adds an ISO (type 5) or floppy (type 6) image file, after checking it can be opened.
     */
    public synchronized void addDriveFromImageFile(int nType, String szPath, int nSectorSize, int nSectors)
            throws ExceptionRequestFailed
    {
        // Opened with both flags false only to show the file can be opened, then closed at once.
        int hFile = getNativeLibrary().openDrive(szPath, false, false);
        if (hFile < 0)
        {
            throw new ExceptionRequestFailed("Cannot open image file " + szPath);
        }
        getNativeLibrary().closeDrive(hFile);
        String szDescription = (nType == 5) ? "ISO image file" : "Floppy image file";
        // The sector size and count come from the caller, not from the file.
        m_drives.add(new LocalDrive(m_nNextDriveNumber++, nType, szPath, szDescription, nSectorSize,
                nSectors, m_bReadOnly));
        Trace.logInfo(TRACE_CTXT, "Added " + szDescription + " " + szPath);
    }

    public synchronized void removeLocalDrive(LocalDrive drive)
    {
        m_drives.remove(drive);
    }

    public synchronized int getNumberLocalDrives()
    {
        return m_drives.size();
    }

    public synchronized LocalDrive getLocalDriveByIndex(int nIndex)
    {
        // An index out of range gives null rather than an exception.
        if ((nIndex < 0) || (nIndex >= m_drives.size()))
        {
            return null;
        }
        return m_drives.get(nIndex);
    }

    public synchronized int getIndexOfLocalDrive(LocalDrive drive)
    {
        // -1 when the drive is not in the list.
        return m_drives.indexOf(drive);
    }

    public synchronized LocalDrive getLocalDriveByNumber(int nDriveNumber)
    {
        for (LocalDrive drive : m_drives)
        {
            if (drive.getDriveNumber() == nDriveNumber)
            {
                return drive;
            }
        }
        return null;
    }

    public synchronized LocalDrive getLocalDriveByName(String szName)
    {
        for (LocalDrive drive : m_drives)
        {
            // An exact, case-sensitive match on the device name or image path.
            if (drive.getName().equals(szName))
            {
                return drive;
            }
        }
        return null;
    }

    public synchronized boolean isFileAlreadyInList(String szPath)
    {
        return getLocalDriveByName(szPath) != null;
    }

    public synchronized int getNumberOfMappedDrives()
    {
        int nMapped = 0;
        for (LocalDrive drive : m_drives)
        {
            if (drive.isMapped())
            {
                nMapped++;
            }
        }
        return nMapped;
    }

    public synchronized boolean getReadOnly()
    {
        return m_bReadOnly;
    }

    public synchronized LocalDrive getRemoteDriveToLocalDriveMapping(int nRemoteDrive)
    {
        // Null when no local drive is mapped to that remote drive.
        return m_mapRemoteToLocal.get(nRemoteDrive);
    }

    public synchronized void setRemoteDriveToLocalDriveMapping(int nRemoteDrive, LocalDrive drive)
    {
        m_mapRemoteToLocal.put(nRemoteDrive, drive);
    }

    public synchronized void clearRemoteDriveToLocalDriveMapping(int nRemoteDrive)
    {
        m_mapRemoteToLocal.remove(nRemoteDrive);
    }
}
