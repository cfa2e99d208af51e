/*
 * Checks how BootSector reads sector 0 of a device: each test writes the bytes as file sdb in a
 * temporary folder that vm.devices names, opens it through the native library and loads it. The
 * MBR test decodes one partition entry and the geometry derived from it, the BPB test derives
 * geometry from a sector count, and a short file must fail to load.
 */
package com.valtarex.vm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootSectorTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void setUp()
    {
        // Set before any open, so /dev/sdb resolves to the file in this test's folder.
        System.setProperty("vm.devices", m_folder.getRoot().getPath());
    }

    @After
    public void tearDown()
    {
        System.clearProperty("vm.devices");
    }

    private BootSector load(byte[] data) throws Exception
    {
        Files.write(new File(m_folder.getRoot(), "sdb").toPath(), data);
        int fd = LocalDrives.getNativeLibrary().openDrive("/dev/sdb", false, true);
        assertTrue(fd >= 0);
        try
        {
            BootSector bs = new BootSector(fd, 3);
            bs.load();
            return bs;
        }
        finally
        {
            // The descriptor is closed even when load throws, and the loaded BootSector keeps its
            // parsed values after that.
            LocalDrives.getNativeLibrary().closeDrive(fd);
        }
    }

    @Test
    public void mbrPartitionAndGeometry() throws Exception
    {
        byte[] s = new byte[512];
        // start 677/1/1, end 1023/254/63, LBA start 2048, size 0x80000000
        byte[] entry = { (byte) 0x80, 1, (byte) 0x81, (byte) 0xa5, 0x0c, (byte) 0xfe, (byte) 0xff,
                (byte) 0xff, 0, 8, 0, 0, 0, 0, 0, (byte) 0x80 };
        // Byte 2 (0x81) gives sector 1 and cylinder bits 2 << 8 = 512, plus byte 3 (165) makes
        // 677; 0xfe is end head 254, and 0xff, 0xff give sector 63 and cylinder 768 + 255 = 1023.
        // The entry is placed in the second slot, yet the count is 1 and index 0 finds it.
        System.arraycopy(entry, 0, s, 0x1ce, 16);
        BootSector bs = load(s);
        assertTrue(bs.hasMBR());
        assertEquals(1, bs.getPartitionCount());
        PartitionInfo p = bs.getPartitionAt(0);
        assertArrayEquals(new long[] { 677, 1, 1, 1023, 254, 63, 2048, 0x80000000L },
                new long[] { p.getStartCylinder(), p.getStartHeads(), p.getStartSector(), p.getEndCylinder(),
                        p.getEndHeads(), p.getEndSector(), p.getLBAStart(), p.getSize() });
        int[] chs = new int[3];
        // The cylinder count comes from the partition's end, not from the 0 passed in: 2147485696
        // / 16065 leaves a remainder, so it rounds up to 133675.
        bs.getCHS(0, chs);
        // (2048 + 2^31) / (255 * 63) rounded up
        assertArrayEquals(new int[] { 133675, 255, 63 }, chs);
    }

    @Test
    public void bpbGeometry() throws Exception
    {
        byte[] s = new byte[512];
        s[0] = (byte) 0xeb;
        s[0x0c] = 2;    // 512 bytes per sector
        s[0x17] = 1;    // 256 sectors per FAT
        s[0x18] = 63;   // sectors per track
        s[0x1a] = (byte) 255; // heads
        BootSector bs = load(s);
        assertFalse(bs.hasMBR());
        int[] chs = new int[3];
        // 64 * 255 * 63 = 1028160 sectors divided by 255 heads of 63 sectors gives 64 cylinders.
        bs.getCHS(64 * 255 * 63, chs);
        assertArrayEquals(new int[] { 64, 255, 63 }, chs);
    }

    @Test
    public void shortFileFailsToLoad()
    {
        // 100 bytes is less than one 512-byte sector, so reading sector 0 fails.
        Exception e = assertThrows(Exception.class, () -> load(new byte[100]));
        assertEquals("Failed to read sector 0.", e.getMessage());
    }
}
