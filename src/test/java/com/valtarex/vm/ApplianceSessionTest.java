package com.valtarex.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window and the session joined as the program's start joins them, against the appliance
 * stand-in on a loopback port.
 */
public class ApplianceSessionTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private ByteArrayOutputStream m_standInOutput = new ByteArrayOutputStream();
    private ApplianceStandIn m_standIn;
    private File m_devices;
    private JFrameVirtualMedia m_vm;

    @Before
    public void setUp() throws Exception
    {
        m_devices = m_folder.newFolder("dev");
        System.setProperty("vm.devices", m_devices.getPath());
        m_standIn = new ApplianceStandIn(0, "admin", "secret", new PrintStream(m_standInOutput, true));
        m_standIn.start();
    }

    @After
    public void tearDown() throws Exception
    {
        if (m_vm != null)
        {
            m_vm.m_applianceSession.terminate();
            m_vm.dispose();
        }
        m_standIn.close();
    }

    private JFrameVirtualMedia start(String szPassword) throws ExceptionRequestFailed
    {
        return JFrameVirtualMedia.start("a:127.0.0.1,p:" + m_standIn.getPort() + ",u:admin,w:" + szPassword
                + ",s:Lab Server", "");
    }

    private File file(String szName, int nBytes) throws IOException
    {
        File file = new File(m_folder.getRoot(), szName);
        byte[] data = new byte[nBytes];
        for (int i = 0; i < nBytes; i++)
        {
            data[i] = (byte) (i * 7 + i / 512);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    private static void waitFor(String szWhat, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(szWhat, condition.getAsBoolean());
    }

    private int addImage(File file, int nType, int nSectorSize) throws Exception
    {
        m_vm.m_localDrives.addDriveFromImageFile(nType, file.getAbsolutePath(), nSectorSize, (int) (file.length() / nSectorSize));
        return m_vm.m_localDrives.getNumberLocalDrives() - 1;
    }

    /** Ticks the row's Map box as the user does, and returns the box afterwards */
    private boolean tickMap(final int nRow) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                m_vm.jTableClientView.setAutoCreateColumnsFromModel(false);
                m_vm.jTableClientView.setModel(m_vm.new TableModelClient());
                m_vm.jTableClientView.getModel().setValueAt(Boolean.TRUE, nRow, 0);
            }
        });
        return mapBox(nRow);
    }

    private boolean mapBox(int nRow) throws Exception
    {
        final boolean[] bValue = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                bValue[0] = ((Boolean) m_vm.jTableClientView.getModel().getValueAt(nRow, 0)).booleanValue();
            }
        });
        return bValue[0];
    }

    private String details(int nRow, int nColumn)
    {
        return ((JLabel) m_vm.jTableDetailsView.getModel().getValueAt(nRow, nColumn)).getText();
    }

    private String standIn(String szCommand) throws Exception
    {
        m_standIn.command(szCommand);
        return m_standInOutput.toString();
    }

    @Test
    public void startOpensTheWindowOnTheServer() throws Exception
    {
        m_vm = start("secret");
        assertEquals("Lab Server - Virtual Media Session", m_vm.getTitle());
        assertEquals(3, m_vm.jTableDetailsView.getModel().getRowCount());
        assertEquals("Virtual CD", details(0, 0));
        assertEquals("Not Mapped", details(0, 1));
    }

    @Test
    public void startRefusesAWrongPassword() throws Exception
    {
        try
        {
            JFrameVirtualMedia.start("a:127.0.0.1,p:" + m_standIn.getPort() + ",u:admin,w:wrong", "");
            fail("logged in with a wrong password");
        }
        catch (ExceptionRequestFailed e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("wrong user name or password"));
        }
    }

    @Test
    public void mappedImageServesTheTargetsReads() throws Exception
    {
        m_vm = start("secret");
        File iso = file("disk.iso", 520 * 2048);
        assertTrue(tickMap(addImage(iso, 5, 2048)));
        waitFor("mapped", () -> standInOutput().contains("map 0 " + iso.getAbsolutePath() + " sectors=520x2048 readOnly=true"));
        waitFor("details row", () -> details(0, 1).startsWith(iso.getAbsolutePath()));

        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(Files.readAllBytes(iso.toPath()), 2048, 4096);
        assertTrue(standIn("read 0 1 2").contains("read 0 1: ok 4096 bytes crc32=" + String.format("%08x", crc.getValue())));
        assertTrue(standIn("read 0 519 2").contains("read 0 519: failed 0 bytes"));
        waitFor("read bytes shown", () -> details(0, 2).equals("4096"));

        // 4,096 + 1,050,624 bytes: the thousands are padded
        assertTrue(standIn("read 0 3 513").contains("read 0 3: ok 1050624 bytes"));
        waitFor("millions shown", () -> details(0, 2).equals("1.054M"));
    }

    private String standInOutput()
    {
        return m_standInOutput.toString();
    }

    @Test
    public void writesReachAReadWriteMappingOnly() throws Exception
    {
        File disk = file("sdb", 64 * 512);
        file("sdc", 64 * 512).setWritable(false, false);
        Files.move(new File(m_folder.getRoot(), "sdb").toPath(), new File(m_devices, "sdb").toPath());
        Files.move(new File(m_folder.getRoot(), "sdc").toPath(), new File(m_devices, "sdc").toPath());
        m_vm = start("secret");
        File data = file("data.bin", 700);

        // A writable removable disk goes to the generic remote drive, read-write
        assertTrue(tickMap(0));
        waitFor("mapped", () -> standInOutput().contains("map 2 /dev/sdb sectors=64x512 readOnly=false"));
        assertTrue(standIn("write 2 3 " + data).contains("write 2 3: ok"));
        byte[] written = new byte[700];
        try (RandomAccessFile device = new RandomAccessFile(new File(m_devices, "sdb"), "r"))
        {
            device.seek(3 * 512);
            device.readFully(written);
        }
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(data.toPath()), written));
        assertEquals(1024, m_vm.m_applianceSession.getBytesWritten(2));

        // A floppy image is read-only: its write is refused
        assertTrue(tickMap(addImage(file("boot.img", 2880 * 512), 6, 512)));
        waitFor("floppy mapped", () -> standInOutput().contains("map 1 "));
        assertTrue(standIn("write 1 0 " + data).contains("write 1 0: refused (read-only)"));
        assertEquals(0, m_vm.m_applianceSession.getBytesWritten(1));

        // A write-protected device asked for read-write is mapped read-only, its box ticked; with
        // the generic drive taken its map is refused anyway, so free it first
        m_vm.m_applianceSession.unmapDrive(0);
        waitFor("unmapped", () -> standInOutput().contains("unmap 2"));
        assertTrue(tickMap(1));
        waitFor("read-only map", () -> standInOutput().contains("map 2 /dev/sdc sectors=64x512 readOnly=true"));
        assertTrue(((Boolean) m_vm.jTableClientView.getModel().getValueAt(1, 1)).booleanValue());
    }

    @Test
    public void mapWithoutAFreeRemoteDriveClearsTheBox() throws Exception
    {
        m_vm = start("secret");
        assertTrue(tickMap(addImage(file("one.iso", 2048), 5, 2048)));
        assertFalse(tickMap(addImage(file("two.iso", 2048), 5, 2048)));
        assertFalse(m_vm.m_localDrives.getLocalDriveByIndex(1).isMapped());
    }

    @Test
    public void unmapFromTheApplianceClearsTheMapBox() throws Exception
    {
        m_vm = start("secret");
        int nRow = addImage(file("disk.iso", 2048), 5, 2048);
        assertTrue(tickMap(nRow));
        standIn("unmap 0");
        waitFor("box cleared", () -> !m_vm.m_localDrives.getLocalDriveByIndex(nRow).isMapped());
        waitFor("box cleared", () -> details(0, 1).equals("Not Mapped"));
        assertFalse(mapBox(nRow));
        assertEquals(0, m_vm.m_localDrives.getNumberOfMappedDrives());
    }

    @Test
    public void lockAndReserveReachTheWindow() throws Exception
    {
        m_vm = start("secret");
        assertTrue(m_vm.jCheckBoxReserveKVM.isEnabled());
        assertFalse(m_vm.jLabelStatusIndicator.isVisible());
        standIn("lock 1");
        waitFor("locked", () -> m_vm.jLabelStatusIndicator.isVisible());
        standIn("lock 0");
        waitFor("unlocked", () -> !m_vm.jLabelStatusIndicator.isVisible());
        m_vm.m_applianceSession.cmdReserveKVM(true);
        waitFor("reserve sent", () -> standInOutput().contains("reserve true"));
    }

    @Test
    public void aDriveAppearingReachesTheClientView() throws Exception
    {
        m_vm = start("secret");
        assertEquals(0, m_vm.jTableClientView.getModel().getRowCount());
        Files.write(new File(m_devices, "sr0").toPath(), new byte[4 * 2048]);
        waitFor("drive listed", () -> m_vm.jTableClientView.getModel().getRowCount() == 1);
        assertEquals("/dev/sr0 - CD/DVD Drive", ((JLabel) m_vm.jTableClientView.getModel().getValueAt(0, 2)).getText());
        new File(m_devices, "sr0").delete();
        waitFor("drive gone", () -> m_vm.jTableClientView.getModel().getRowCount() == 0);
    }

    @Test
    public void usbResetFailsOnceTheConnectionIsGone() throws Exception
    {
        m_vm = start("secret");
        m_vm.m_applianceSession.cmdUsbReset((short) -1);
        waitFor("reset sent", () -> standInOutput().contains("usb reset -1"));
        m_standIn.close();
        waitFor("session ended", () -> !m_vm.m_applianceSession.isSessionRunning());
        try
        {
            m_vm.m_applianceSession.cmdUsbReset((short) -1);
            fail("reset sent without a connection");
        }
        catch (IOException e)
        {
            assertEquals("The connection to the appliance is closed", e.getMessage());
        }
    }
}
