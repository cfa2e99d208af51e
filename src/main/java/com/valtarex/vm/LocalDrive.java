package com.valtarex.vm;

/**
 * One local drive or image file. Type codes: 1 floppy, 2 CD, 3 removable disk, 5 ISO image file,
 * 6 floppy image file.
 */
public class LocalDrive
{
    protected int m_nDriveNumber;
    protected int m_nType;
    /** Device name such as /dev/sr0, or an image file's absolute path */
    protected String m_szName;
    protected String m_szDescription;
    protected int m_nSectorSize;
    protected int m_nSectors;
    protected boolean m_bMapped;
    /** Set when the whole drive list is read-only */
    protected boolean m_bReadOnly;

    public LocalDrive(int nDriveNumber, int nType, String szName, String szDescription,
            int nSectorSize, int nSectors, boolean bAllReadOnly)
    {
        m_nDriveNumber = nDriveNumber;
        m_nType = nType;
        m_szName = szName;
        m_szDescription = szDescription;
        m_nSectorSize = nSectorSize;
        m_nSectors = nSectors;
        m_bReadOnly = bAllReadOnly;
    }

    public int getDriveNumber()
    {
        return m_nDriveNumber;
    }

    public int getType()
    {
        return m_nType;
    }

    public String getName()
    {
        return m_szName;
    }

    public String getDescription()
    {
        return m_szDescription;
    }

    public int getSectorSize()
    {
        return m_nSectorSize;
    }

    public int getNumberOfSectors()
    {
        return m_nSectors;
    }

    public void setCapacity(int nSectorSize, int nSectors)
    {
        m_nSectorSize = nSectorSize;
        m_nSectors = nSectors;
    }

    public boolean isMapped()
    {
        return m_bMapped;
    }

    public void setMapped(boolean bMapped)
    {
        m_bMapped = bMapped;
    }

    /** CDs, ISO and floppy image files are always read-only. */
    public boolean isReadOnly()
    {
        return m_bReadOnly || (m_nType == 2) || (m_nType == 5) || (m_nType == 6);
    }
}
