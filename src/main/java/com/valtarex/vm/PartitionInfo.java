package com.valtarex.vm;

/**
 * One 16-byte MBR partition table entry: start and end CHS, LBA start and size.
 */
public class PartitionInfo
{
    protected int m_nStartHeads;
    protected int m_nStartSector;
    protected int m_nStartCylinder;
    protected int m_nEndHeads;
    protected int m_nEndSector;
    protected int m_nEndCylinder;
    /** Unsigned 32-bit values */
    protected long m_nLBAStart;
    protected long m_nSize;

    /**
     * @param sector the sector holding the partition table
     * @param offset offset of the entry in sector
     */
    public PartitionInfo(byte[] sector, int offset)
    {
        // CHS bytes: head; sector in the low 6 bits with cylinder bits 8-9 above; cylinder bits 0-7
        m_nStartHeads = sector[offset + 1] & 0xff;
        m_nStartSector = sector[offset + 2] & 0x3f;
        m_nStartCylinder = ((sector[offset + 2] & 0xc0) << 2) | (sector[offset + 3] & 0xff);
        m_nEndHeads = sector[offset + 5] & 0xff;
        m_nEndSector = sector[offset + 6] & 0x3f;
        m_nEndCylinder = ((sector[offset + 6] & 0xc0) << 2) | (sector[offset + 7] & 0xff);
        m_nLBAStart = readUnsigned32(sector, offset + 8);
        m_nSize = readUnsigned32(sector, offset + 12);
    }

    /** Little-endian unsigned 32-bit value */
    private static long readUnsigned32(byte[] data, int offset)
    {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    public int getStartHeads()
    {
        return m_nStartHeads;
    }

    public int getStartSector()
    {
        return m_nStartSector;
    }

    public int getStartCylinder()
    {
        return m_nStartCylinder;
    }

    public int getEndHeads()
    {
        return m_nEndHeads;
    }

    public int getEndSector()
    {
        return m_nEndSector;
    }

    public int getEndCylinder()
    {
        return m_nEndCylinder;
    }

    public long getLBAStart()
    {
        return m_nLBAStart;
    }

    public long getSize()
    {
        return m_nSize;
    }

    /**
     * Derives the device geometry from this entry into fdInfo: [0] cylinders, [1] heads,
     * [2] sectors per track. Heads are the end head + 1 and sectors per track the end sector; the
     * cylinders are the partition's end (LBA start + size) divided by the sectors per cylinder,
     * rounded up so the partition fits. An end sector of 0 throws ArithmeticException.
     */
    public void calculateDeviceCHS(int[] fdInfo)
    {
        int heads = m_nEndHeads + 1;
        int spt = m_nEndSector;
        long nPerCylinder = (long) heads * spt;
        fdInfo[0] = (int) ((m_nLBAStart + m_nSize + nPerCylinder - 1) / nPerCylinder);
        fdInfo[1] = heads;
        fdInfo[2] = spt;
    }
}
