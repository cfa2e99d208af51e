package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;

/*
 * Stand-in for the native drive-access library, which can't be had here. It works over plain file
 * I/O: a drive is a file. A device name /dev/NAME opens NAME in the folder named by the system
 * property vm.devices (default /dev, read on every call); any other path (an image file) opens as
 * it is.
 */
public class NativeLibrary implements InterfaceNativeLibrary
{
    public final static String TRACE_CTXT = "NativeLibrary";
    private static final String DEV_PREFIX = "/dev/";

    /** Open drives by handle */
    private final HashMap<Integer, RandomAccessFile> m_mapFiles = new HashMap<Integer, RandomAccessFile>();
    /** The file behind each open handle */
    private final HashMap<Integer, File> m_mapPaths = new HashMap<Integer, File>();
    /** Size seen by the last storageCheckVerify, by drive name */
    private final HashMap<String, Long> m_mapSizes = new HashMap<String, Long>();
    private int m_nNextHandle = 1;

    private static File devicesFolder()
    {
        return new File(System.getProperty("vm.devices", "/dev"));
    }

    private static File resolve(String szName)
    {
        if (szName.startsWith(DEV_PREFIX))
        {
            return new File(devicesFolder(), szName.substring(DEV_PREFIX.length()));
        }
        return new File(szName);
    }

    private static ExceptionRequestFailed notAvailable(String szMember)
    {
        return new ExceptionRequestFailed(szMember + " is not available in the native-library stand-in");
    }

    public void initLib() throws ExceptionRequestFailed
    {
        if (!devicesFolder().isDirectory())
        {
            throw new ExceptionRequestFailed("Devices folder not found: " + devicesFolder());
        }
    }

    public int findDrives(String[] szDriveLetters, String[] szDriveTypes) throws ExceptionRequestFailed
    {
        String[] szEntries = devicesFolder().list();
        if (szEntries == null)
        {
            throw new ExceptionRequestFailed("Cannot list devices folder " + devicesFolder());
        }
        Arrays.sort(szEntries);
        int nFound = 0;
        for (String szEntry : szEntries)
        {
            String szType = szEntry.startsWith("fd") ? "FLOPPY" : szEntry.startsWith("sr") ? "CDROM"
                    : szEntry.startsWith("sd") ? "REMOVABLE" : null;
            // Directories such as /dev/fd are no drives
            if ((szType == null) || new File(devicesFolder(), szEntry).isDirectory())
            {
                continue;
            }
            if ((szDriveLetters != null) && (nFound < szDriveLetters.length))
            {
                szDriveLetters[nFound] = DEV_PREFIX + szEntry;
            }
            if ((szDriveTypes != null) && (nFound < szDriveTypes.length))
            {
                szDriveTypes[nFound] = szType;
            }
            nFound++;
        }
        return nFound;
    }

    public synchronized boolean storageCheckVerify(String szDrive) throws ExceptionRequestFailed
    {
        File file = resolve(szDrive);
        long nSize = file.exists() ? file.length() : -1;
        Long previous = m_mapSizes.put(szDrive, nSize);
        return (previous != null) && (previous.longValue() != nSize);
    }

    public boolean hasAccessRights(String szDrive) throws ExceptionRequestFailed
    {
        throw notAvailable("hasAccessRights");
    }

    public int getCdCapacity(String szDrive, int[] deviceTypeAndSize) throws ExceptionRequestFailed
    {
        deviceTypeAndSize[0] = 5; // CD-ROM device in SCSI terms
        deviceTypeAndSize[1] = (int) (existingFile(szDrive).length() / 2048);
        return 0;
    }

    public int getFloppyCapacity(String szDrive, int[] capInfo) throws ExceptionRequestFailed
    {
        capInfo[0] = (int) (existingFile(szDrive).length() / 512);
        capInfo[1] = 512;
        return 0;
    }

    private static File existingFile(String szDrive) throws ExceptionRequestFailed
    {
        File file = resolve(szDrive);
        if (!file.exists())
        {
            throw new ExceptionRequestFailed("Drive not found: " + file);
        }
        return file;
    }

    public int getCdToc(String szDrive, byte[] tocBuffer) throws ExceptionRequestFailed
    {
        throw notAvailable("getCdToc");
    }

    public int lockCd(String szDrive) throws ExceptionRequestFailed
    {
        throw notAvailable("lockCd");
    }

    public int unlockCd(String szDrive) throws ExceptionRequestFailed
    {
        throw notAvailable("unlockCd");
    }

    public int ejectCd(String szDrive) throws ExceptionRequestFailed
    {
        throw notAvailable("ejectCd");
    }

    /** Returns -1 when the file can't be opened; a missing file is never created. bExclusive has no effect. */
    public synchronized int openDrive(String szDeviceName, boolean bWriteAccess, boolean bExclusive)
    {
        File file = resolve(szDeviceName);
        try
        {
            if (!file.exists())
            {
                throw new IOException("no such file");
            }
            m_mapFiles.put(m_nNextHandle, new RandomAccessFile(file, bWriteAccess ? "rw" : "r"));
        }
        catch (IOException e)
        {
            Trace.logError(TRACE_CTXT, "Cannot open " + file + ": " + e.getMessage());
            return -1;
        }
        m_mapPaths.put(m_nNextHandle, file);
        return m_nNextHandle++;
    }

    public synchronized void closeDrive(int deviceFD) throws ExceptionRequestFailed
    {
        RandomAccessFile file = getFile(deviceFD);
        m_mapFiles.remove(deviceFD);
        m_mapPaths.remove(deviceFD);
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed("Cannot close handle " + deviceFD + ": " + e.getMessage());
        }
    }

    private synchronized RandomAccessFile getFile(int hDevice) throws ExceptionRequestFailed
    {
        RandomAccessFile file = m_mapFiles.get(hDevice);
        if (file == null)
        {
            throw new ExceptionRequestFailed("Bad drive handle " + hDevice);
        }
        return file;
    }

    public void seekDrive(int hDevice, long pos) throws ExceptionRequestFailed
    {
        try
        {
            getFile(hDevice).seek(pos);
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed("Cannot seek handle " + hDevice + ": " + e.getMessage());
        }
    }

    public int readDrive(int hDevice, int startSector, byte[] buffer) throws ExceptionRequestFailed
    {
        throw notAvailable("readDrive(int, int, byte[])");
    }

    /** Reads until the buffer is full or the end of the file; returns the bytes read, 0 at the end. */
    public int readDrive(int hDevice, byte[] buffer) throws ExceptionRequestFailed
    {
        return readFully(hDevice, buffer, buffer.length);
    }

    /** Reads sectorSize bytes from byte offset offset; returns the bytes read. */
    public int readDrive(int hDevice, int offset, int sectorSize, byte[] buffer) throws ExceptionRequestFailed
    {
        seekDrive(hDevice, offset);
        return readFully(hDevice, buffer, sectorSize);
    }

    private int readFully(int hDevice, byte[] buffer, int nSize) throws ExceptionRequestFailed
    {
        RandomAccessFile file = getFile(hDevice);
        int nRead = 0;
        try
        {
            while (nRead < nSize)
            {
                int n = file.read(buffer, nRead, nSize - nRead);
                if (n < 0)
                {
                    break;
                }
                nRead += n;
            }
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed("Cannot read handle " + hDevice + ": " + e.getMessage());
        }
        return nRead;
    }

    public int readCDDevice(int hDevice, int offset, byte[] buffer) throws ExceptionRequestFailed
    {
        throw notAvailable("readCDDevice");
    }

    public int writeDrive(int hDevice, byte[] buffer) throws ExceptionRequestFailed
    {
        try
        {
            getFile(hDevice).write(buffer);
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed("Cannot write handle " + hDevice + ": " + e.getMessage());
        }
        return buffer.length;
    }

    public int writeSectors(int hDevice, int baseAddr, int baseCylinder, int totalSectorNumbers, byte[] buffer)
            throws ExceptionRequestFailed
    {
        throw notAvailable("writeSectors");
    }

    public boolean isFloppyWritable(int hDevice)
    {
        return isDeviceWritable(hDevice);
    }

    /** A file without its owner-write bit stands for a write-protected medium. */
    public synchronized boolean isDeviceWritable(int hDevice)
    {
        File file = m_mapPaths.get(hDevice);
        try
        {
            return (file != null)
                    && Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        }
        catch (IOException | UnsupportedOperationException e)
        {
            Trace.logError(TRACE_CTXT, "Cannot read the permissions of " + file, e);
            return false;
        }
    }
}
