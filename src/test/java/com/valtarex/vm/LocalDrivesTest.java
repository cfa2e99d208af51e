/*
 * Runs LocalDrives against a fake devices folder instead of real hardware. Before each test, setUp
 * writes files of chosen sizes into a fresh temporary dev folder and points the vm.devices system
 * property at it. Each test then builds a LocalDrives and checks the drives it lists, their
 * geometry and read-only flags, and how it adds image files. The property is JVM-wide, so tearDown
 * clears it.
 */
package com.valtarex.vm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

public class LocalDrivesTest
{
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Only the length matters to the tests; setLength leaves the bytes of a newly extended file
     * undefined.
     */
    private File makeFile(File folder, String szName, long nLength) throws Exception
    {
        File file = new File(folder, szName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            raf.setLength(nLength);
        }
        return file;
    }

    @Before
    public void setUp() throws Exception
    {
        File dev = m_folder.newFolder("dev");
        // 1474560 bytes is 2880 sectors of 512.
        makeFile(dev, "fd0", 1474560);
        makeFile(dev, "sr0", 2048 * 300);
        makeFile(dev, "sdb", 512 * 4096);
        // Ten bytes of a name outside the expected drives; the count of 3 checked later shows it
        // is not listed.
        makeFile(dev, "tty0", 10);
        System.setProperty("vm.devices", dev.getPath());
    }

    @After
    public void tearDown()
    {
        System.clearProperty("vm.devices");
    }

    @Test
    public void listsDevicesWithTypesAndCapacity() throws Exception
    {
        LocalDrives drives = new LocalDrives(false);
        // Four files were written, but only three count as drives.
        assertEquals(3, drives.getNumberLocalDrives());
        // The expected order is alphabetical (fd0, sdb, sr0), not the order setUp created them in
        // (fd0, sr0, sdb).
        String[] szNames = { "/dev/fd0", "/dev/sdb", "/dev/sr0" };
        // Each row holds the type, sector size and sector count, for example sr0 at 614400 / 2048
        // = 300.
        int[][] expected = { { 1, 512, 2880 }, { 3, 512, 4096 }, { 2, 2048, 300 } };
        for (int i = 0; i < 3; i++)
        {
            LocalDrive drive = drives.getLocalDriveByIndex(i);
            assertEquals(szNames[i], drive.getName());
            assertArrayEquals(expected[i],
                    new int[] { drive.getType(), drive.getSectorSize(), drive.getNumberOfSectors() });
        }
        assertFalse(drives.getLocalDriveByIndex(1).isReadOnly());
        assertTrue(drives.getLocalDriveByIndex(2).isReadOnly());
    }

    @Test
    public void addsImageFilesThatOpen() throws Exception
    {
        LocalDrives drives = new LocalDrives(false);
        String szIso = makeFile(m_folder.getRoot(), "disc.iso", 2048 * 10).getAbsolutePath();
        // The geometry passed matches the file: 10 sectors × 2048 = 20480 bytes.
        drives.addDriveFromImageFile(5, szIso, 2048, 10);
        assertTrue(drives.isFileAlreadyInList(szIso));
        assertEquals(4, drives.getNumberLocalDrives());
        String szMissing = new File(m_folder.getRoot(), "missing.img").getAbsolutePath();
        // A missing image must fail, stay out of the list, and not be created as a side effect.
        assertThrows(ExceptionRequestFailed.class, () -> drives.addDriveFromImageFile(6, szMissing, 512, 2880));
        assertFalse(drives.isFileAlreadyInList(szMissing));
        assertFalse(new File(szMissing).exists());
    }

    @Test
    public void readOnlyListMakesEveryDriveReadOnly() throws Exception
    {
        // With true, even sdb, which was writable in the first test, must report read-only.
        LocalDrives drives = new LocalDrives(true);
        assertEquals(3, drives.getNumberLocalDrives());
        for (int i = 0; i < drives.getNumberLocalDrives(); i++)
        {
            assertTrue(drives.getLocalDriveByIndex(i).isReadOnly());
        }
    }
}
