package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.OS;

import java.util.ArrayList;

/**
 * Reads block 0 of an already opened device and classifies it: a first byte of 0xEB means a BPB
 * boot sector, anything else is taken as an MBR whose partition entries are kept.
 */
public class BootSector
{
    public final static String TRACE_CTXT = "BootSector";
    public static final String BPB = "BPB";
    public static final String MBR = "MBR";

    protected int m_device;
    protected String m_type;
    protected int m_deviceType;
    /** List of PartitionInfo objects */
    protected ArrayList m_partitionList = new ArrayList();
    /** Variable to hold the sector data */
    protected byte[] m_sector0;

    /**
     * Create instance of BootSector
     * @param fd  bootsector device descriptor
     * @param deviceType USB device type
     * @throws Exception
     */
    public BootSector(int fd, int deviceType) throws Exception
    {
        Trace.logInfo(TRACE_CTXT, "Creating boot sector object for file decriptor: " + fd  + " of type " + deviceType);
        m_device = fd;
        m_deviceType = deviceType;
    }

    /**
     * Indicates if the boot sector contains an MBR.
     * @return true if an MBR is detected, false otherwise
     */
    boolean hasMBR()
    {
        // Only valid after load(), because m_type is set nowhere else; before that it is null and
        // this throws NullPointerException.
        return (m_type.compareTo(MBR) == 0);
    }

    /**
     * Read the boot sector (block 0) from the opened device descriptor.  As a precondition the
     * device must be opened in read mode before this call.
     *
     * @param sectorNumber the sector number reported if the read fails
     * @return the sector data buffer
     */
    protected byte[] readSector(int sectorNumber) throws Exception
    {
        // One 512-byte sector. Any other byte count from the read is treated as a failure.
        byte[] data = new byte[512];
        int read = 0;

        // Device types 1 and 6, and all non-Windows systems, use seek and read;
        // other devices on Windows use a direct read
        if ((m_deviceType == 1) || (m_deviceType == 6) ||
                (OS.isWindows() == false))
        {
            Trace.logInfo(TRACE_CTXT, " Using seek and read to load block 0.");
            // The seek is to byte offset 0, so this branch always reads block 0.
            LocalDrives.getNativeLibrary().seekDrive(m_device, 0L);
            read = LocalDrives.getNativeLibrary().readDrive(m_device, data);
        }
        else
        {
            Trace.logInfo(TRACE_CTXT, " Using direct read of block 0.");
            read = LocalDrives.getNativeLibrary().readDrive(m_device, 0, 512, data);
        }

        if (read != 512)
        {
            throw new Exception("Failed to read sector " + sectorNumber + ".");
        }

        Trace.logInfo(TRACE_CTXT, "Boot sector read succefully");
        return data;
    }

    /**
     * Load the specified boot sector and interpret it appropriately.
     * @throws Exception
     */
    void load() throws Exception
    {
        // The list is cleared before reading, so a failed read or a BPB result leaves no entries
        // from an earlier load.
        m_partitionList.clear();
        m_sector0 = readSector(0);

        // The first byte in the image should be 0xeb for an BPB FAT boot sector
        if ((m_sector0[0] & 0xff) == 0xeb)
        {
            Trace.logInfo(TRACE_CTXT, "Detected BPB type boot sector.");
            m_type = BPB;
        }
        else
        {
            Trace.logInfo(TRACE_CTXT, "Detected MBR type boot sector.");
            m_type = MBR;

            // Offsets of the four partition table entries
            int[] offsets =
            { 0x01be, 0x01ce, 0x01de, 0x01ee };

            for (int i = 0; i < 4; i++)
            {
                PartitionInfo info = new PartitionInfo(m_sector0, offsets[i]);
                // Entries with an LBA start of 0 count as unused and are skipped. The list
                // therefore holds 0 to 4 entries in table order, and list index is not table slot.
                if (info.getLBAStart() > 0)
                {
                    m_partitionList.add(info);
                }
            }
            Trace.logInfo(TRACE_CTXT, " MBR sector has " + m_partitionList.size()
                    + " partitions.");
        }
    }

    public int getPartitionCount()
    {
        return m_partitionList.size();
    }

    public PartitionInfo getPartitionAt(int index)
    {
        return (PartitionInfo) m_partitionList.get(index);
    }

    /**
     * This method extracts the fd geometry information. The result is returned
     * in the first 3 positions of parameter fdInfo.
     *
     * @param sectors total available sectors on fd
     * @param fdInfo buffer to hold the disk geometry information
     */
    public void getCHS(int sectors, int[] fdInfo)
    {
        // The MBR branch uses the first kept partition, so at least one must exist or get(0)
        // throws IndexOutOfBoundsException.
        if (!hasMBR())
        {
            // Both words are little-endian: sectors per track at 0x18-0x19, heads at 0x1A-0x1B.
            // With 2880 sectors, 2 heads and 18 sectors per track, the cylinder count is
            // 2880 / 36 = 80. A zero in heads or spt throws ArithmeticException.
            int heads = ((m_sector0[0x1b] & 0xff) << 8) | (m_sector0[0x1a] & 0xff);
            int spt = ((m_sector0[0x19] & 0xff) << 8) | (m_sector0[0x18] & 0xff);
            fdInfo[0] = sectors / (heads * spt);
            fdInfo[1] = heads;
            fdInfo[2] = spt;
        }
        else
        {
            ((PartitionInfo) m_partitionList.get(0)).calculateDeviceCHS(fdInfo);
        }
    }

    /**
     * Manual check against a fixed device path, opened for read with device type 3.
     */
    public static void main(String[] args)
    {
        try
        {
            String device = "/dev/sdb";
            int fd = LocalDrives.getNativeLibrary().openDrive(device, false, true);
            if (fd < 0)
            {
                throw new Exception("Unable to open device file.");
            }

            BootSector bs = new BootSector(fd, 3);
            bs.load();
            if (bs.hasMBR())
            {
                System.out.println(" Partition count: " + bs.getPartitionCount());
                PartitionInfo part = bs.getPartitionAt(0);
                System.out.println(" Partition 0");
                System.out.println("   Start CHS: " + part.getStartCylinder() + "/"
                        + part.getStartHeads() + "/" + part.getStartSector());
                System.out.println("   End   CHS: " + part.getEndCylinder() + "/"
                        + part.getEndHeads() + "/" + part.getEndSector());
                System.out.println("   Start Sector: " + part.getLBAStart() + "   Size: "
                        + part.getSize());
                System.out.println(" ");
            }

            int[] capDev =
            { 0, 0 };
            // capDev[0] is passed to getCHS as the total sector count.
            LocalDrives.getNativeLibrary().getFloppyCapacity(device, capDev);
            int[] cyl =
            { 0, 0, 0 };

            bs.getCHS(capDev[0], cyl);
            System.out.println(" Boot sector contains a "
                    + ((bs.hasMBR()) ? MBR : BPB));
            System.out.println(" Capacity: " + capDev[0]);
            System.out.println(" CHS: " + cyl[0] + "/" + cyl[1] + "/" + cyl[2]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
