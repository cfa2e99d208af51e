package com.valtarex.vm;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

/**
 * Native drive access. Devices are addressed by the int handle that openDrive returns, and
 * BootSector treats a negative handle as an open failure.
 */
public interface InterfaceNativeLibrary
{
    /** Load the virtual media library */
    void initLib() throws ExceptionRequestFailed;

    /**
     * Get a list of the available "safe" drives the local user can mount virtually. "Safe" refers to the
     * type of drive (such as Floppy, CDROM, Removable Disk). Each element in the String array szDriveLetters
     * is the name of a drive and each element in szDriveTypes is the DRIVE TYPE of the drive
     * in the same element of szDriveLetters. Pass null for either one you don't care about.
     */
    int findDrives(String[] szDriveLetters, String[] szDriveTypes) throws ExceptionRequestFailed;

    /** Checks the storage drive for changes in media status */
    boolean storageCheckVerify(String szDrive) throws ExceptionRequestFailed;

    /** Verifies if the user has R/W access * */
    boolean hasAccessRights(String szDrive) throws ExceptionRequestFailed;

    /**
     * Get a CD drive's capacity and device type.
     */
    int getCdCapacity(String szDrive, int[] deviceTypeAndSize) throws ExceptionRequestFailed;

    /**
     * Get the CD's TOC from the drive
     */
    int getCdToc(String szDrive, byte[] tocBuffer) throws ExceptionRequestFailed;

    /**
     * BootSector.main passes capInfo[0] to getCHS as the total sector count, so two elements are
     * allocated.
     */
    int getFloppyCapacity(String szDrive, int[] capInfo) throws ExceptionRequestFailed;

    /** Lock the drive in case a local user tries to eject it during a use session */
    int lockCd(String szDrive) throws ExceptionRequestFailed;

    /** Unlocks the drive locked by lockCD */
    int unlockCd(String szDrive) throws ExceptionRequestFailed;

    /** Ejects the specified drive */
    int ejectCd(String szDrive) throws ExceptionRequestFailed;

    /**
     * bWriteAccess will generally be true (bWriteAccess false for reading the boot sector to check for ISOs, etc)
     * bExclusive is basically true only if we are grabbing access for writing. For the purposes of our use, less important than bWriteAccess
     * You cannot open a drive for writing unless it is unmounted
     * However, you should ALWAYS use this method to open drives, even to just read boot sectors
     */
    int openDrive(String szDeviceName, boolean bWriteAccess, boolean bExclusive) throws ExceptionRequestFailed;

    /**
     * Takes a handle returned by openDrive.
     */
    void closeDrive(int deviceFD) throws ExceptionRequestFailed;

    /** Positions the device at the given byte offset */
    void seekDrive(int hDevice, long pos) throws ExceptionRequestFailed;
    int readDrive(int hDevice, int startSector, byte[] buffer) throws ExceptionRequestFailed;
    /**
     * Reads from the position set by seekDrive. BootSector treats the return as a byte count and
     * expects 512 for a 512-byte buffer.
     */
    int readDrive(int hDevice, byte[] buffer) throws ExceptionRequestFailed;
    /**
     * BootSector uses this form with offset 0 and size 512 on Windows, for device types other than
     * 1 and 6.
     */
    int readDrive(int hDevice, int offset, int sectorSize, byte[] buffer) throws ExceptionRequestFailed;
    int readCDDevice(int hDevice, int offset, byte[] buffer) throws ExceptionRequestFailed;

    /** Write to the drive */
    int writeDrive(int hDevice, byte[] buffer) throws ExceptionRequestFailed;

    /** Write to floppy or USB device */
    int writeSectors(int hDevice, int baseAddr, int baseCylinder, int totalSectorNumbers, byte[] buffer) throws ExceptionRequestFailed;

    /** Is the floppy disk writable? */
    boolean isFloppyWritable(int hDevice);
    boolean isDeviceWritable(int hDevice);
}
