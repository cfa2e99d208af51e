/*
 * Runs JFrameVirtualMedia.start against an ApplianceStandIn on a loopback port, with device files
 * kept in a temporary folder that the vm.devices property names. Each test acts as the user would,
 * through Swing components on the event thread, or calls the session directly. It then checks the
 * table models, the window's components and the log the ApplianceStandIn writes. That log only
 * grows during a test, so checks search it with contains and may match any earlier line. An action
 * that opens a modal dialog is started with later and the dialog answered with answer, in that
 * order, because waiting on the action would block until the dialog closed.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
    /**
     * A fresh root folder for each test, so device files and images from one test never reach the
     * next.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Everything the ApplianceStandIn prints during the test; the PrintStream flushes on each
     * line, so a polling check sees a line as soon as it is written.
     */
    private ByteArrayOutputStream m_standInOutput = new ByteArrayOutputStream();
    private ApplianceStandIn m_standIn;
    /**
     * Files placed here are listed by the window as /dev/<name>, as the client view's "/dev/fd0 -
     * Floppy Drive" shows.
     */
    private File m_devices;
    /**
     * Stays null when a test never starts the window, as with a refused password, and tearDown
     * then skips it.
     */
    private JFrameVirtualMedia m_vm;

    @Before
    public void setUp() throws Exception
    {
        m_devices = m_folder.newFolder("dev");
        // Set before start, so the window's first drive scan reads this folder.
        System.setProperty("vm.devices", m_devices.getPath());
        // Port 0 lets the ApplianceStandIn take any free port, read back with getPort when the
        // window is started.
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
        // The s: value becomes the start of the window title, as the title check in
        // startOpensTheWindowOnTheServer shows.
        return JFrameVirtualMedia.start("a:127.0.0.1,p:" + m_standIn.getPort() + ",u:admin,w:" + szPassword
                + ",s:Lab Server", "");
    }

    private File file(String szName, int nBytes) throws IOException
    {
        // Written to the folder root, not to m_devices, so a file only appears as a device once a
        // test moves it there.
        File file = new File(m_folder.getRoot(), szName);
        byte[] data = new byte[nBytes];
        for (int i = 0; i < nBytes; i++)
        {
            // The i / 512 term shifts the pattern from one 512-byte sector to the next, so a read
            // from the wrong sector fails its CRC check: byte 0 is 0 while byte 512 is (3584 + 1)
            // & 0xff = 1.
            data[i] = (byte) (i * 7 + i / 512);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    private static void waitFor(String szWhat, BooleanSupplier condition) throws InterruptedException
    {
        // At most 100 polls 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        // The condition is tested once more after the loop, so one that turns true at the end
        // still passes, and a failure carries szWhat as its message.
        assertTrue(szWhat, condition.getAsBoolean());
    }

    private int addImage(File file, int nType, int nSectorSize) throws Exception
    {
        // The sector count is the file length divided by the sector size, rounded down; the new
        // drive is taken to be the last row, whose index is returned.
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
                // Switching off column creation makes setModel keep the table's present columns
                // instead of rebuilding them from the new model.
                m_vm.jTableClientView.setAutoCreateColumnsFromModel(false);
                m_vm.jTableClientView.setModel(m_vm.new TableModelClient());
                m_vm.jTableClientView.getModel().setValueAt(Boolean.TRUE, nRow, 0);
            }
        });
        // The box is read back after the edit because the window may clear it again, as it does
        // when no remote drive is free.
        return mapBox(nRow);
    }

    private boolean mapBox(int nRow) throws Exception
    {
        // A one-element array carries the value out of the runnable; invokeAndWait returns only
        // after it has run, so bValue[0] is set by then.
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
        // Rows are the remote drives, where row 0 is the Virtual CD; column 1 shows the mapping
        // and column 2 the bytes read, each cell a JLabel.
        return ((JLabel) m_vm.jTableDetailsView.getModel().getValueAt(nRow, nColumn)).getText();
    }

    private String standIn(String szCommand) throws Exception
    {
        m_standIn.command(szCommand);
        // Returns the whole log, not only the reply to szCommand.
        return m_standInOutput.toString();
    }

    private Object client(int nRow, int nColumn)
    {
        Object value = m_vm.jTableClientView.getModel().getValueAt(nRow, nColumn);
        // Label cells are turned into their text, while the Boolean cells of column 0 (Map) and
        // column 1 (read-only) are returned as they are.
        return (value instanceof JLabel) ? ((JLabel) value).getText() : value;
    }

    /** Runs a user action that may open a modal dialog */
    private static void later(Runnable action)
    {
        // invokeLater returns at once, leaving the test thread free to find and answer the modal
        // dialog the action opens.
        SwingUtilities.invokeLater(action);
    }

    /** Waits for the message or confirm dialog, answers it and returns its message */
    private static String answer(final int nAnswer) throws Exception
    {
        final JOptionPane[] pane = new JOptionPane[1];
        // The pane found is stored for the later steps, which run on other threads than this
        // lambda.
        waitFor("a dialog", () -> (pane[0] = showingPane()) != null);
        // Setting the value on the event thread closes the dialog and makes that value the user's
        // answer.
        SwingUtilities.invokeAndWait(() -> pane[0].setValue(Integer.valueOf(nAnswer)));
        // Waiting until no pane is showing keeps the next answer from finding this same dialog
        // again.
        waitFor("dialog closed", () -> showingPane() == null);
        return String.valueOf(pane[0].getMessage());
    }

    private static JOptionPane showingPane()
    {
        for (Window window : Window.getWindows())
        {
            // Window.getWindows also lists dialogs no longer on screen, so only showing ones whose
            // first component is a JOptionPane count.
            if (window instanceof JDialog && window.isShowing()
                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
            {
                return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    public void startOpensTheWindowOnTheServer() throws Exception
    {
        // 1474560 bytes is 2880 sectors of 512; both files are moved in before start so the first
        // scan lists them.
        file("fd0", 1474560).renameTo(new File(m_devices, "fd0"));
        file("sr0", 2048).renameTo(new File(m_devices, "sr0"));
        m_vm = start("secret");
        assertEquals("Lab Server - Virtual Media Session", m_vm.getTitle());
        // Three rows, one for each remote drive.
        assertEquals(3, m_vm.jTableDetailsView.getModel().getRowCount());
        assertEquals("Virtual CD", details(0, 0));
        assertEquals("Not Mapped", details(0, 1));

        // The client view: each drive with its type, unmapped, read-only where it must be
        assertEquals("/dev/fd0 - Floppy Drive", client(0, 2));
        assertEquals("/dev/sr0 - CD/DVD Drive", client(1, 2));
        assertEquals(Boolean.FALSE, client(0, 0));
        assertEquals(Boolean.FALSE, client(0, 1));
        // The CD drive's read-only box starts ticked while the floppy's starts clear.
        assertEquals(Boolean.TRUE, client(1, 1));
    }

    @Test
    public void addImageTakesIsoAndImgFilesOnce() throws Exception
    {
        m_vm = start("secret");
        final File[] chosen = new File[1];
        // The chooser is replaced so each click selects chosen[0] at once without showing a
        // dialog.
        m_vm.m_fileChooser = new JFileChooser()
        {
            public int showOpenDialog(java.awt.Component parent)
            {
                setSelectedFile(chosen[0]);
                return APPROVE_OPTION;
            }
        };
        // Four 2048-byte sectors, so the drive reports 4 sectors.
        chosen[0] = file("disk.iso", 4 * 2048);
        SwingUtilities.invokeAndWait(() -> m_vm.jButtonAddImage.doClick());
        assertEquals(chosen[0].getAbsolutePath() + " - ISO Image File", client(0, 2));
        assertEquals(4, m_vm.m_localDrives.getLocalDriveByIndex(0).getNumberOfSectors());

        // The same file a second time is refused with a message, and later a .txt file too,
        // leaving a single row.
        later(() -> m_vm.jButtonAddImage.doClick());
        assertTrue(answer(JOptionPane.OK_OPTION).contains("already in the list"));

        chosen[0] = file("notes.txt", 10);
        later(() -> m_vm.jButtonAddImage.doClick());
        assertTrue(answer(JOptionPane.OK_OPTION).contains("Only .iso and .img"));
        assertEquals(1, m_vm.jTableClientView.getModel().getRowCount());
    }

    @Test
    public void droppedImagesAreAddedAndOtherFilesRefused() throws Exception
    {
        m_vm = start("secret");
        // The upper-case .IMG is accepted, so the extension check ignores case; 2880 sectors of
        // 512 make it a floppy image.
        final java.util.List files = java.util.Arrays.asList(file("boot.IMG", 2880 * 512), file("notes.txt", 10));
        // The subclass supplies the file list as a drag would, without a real drag; the new
        // DropTarget gives the event a context, with the window as its listener.
        final DropTargetDropEvent drop = new DropTargetDropEvent(new DropTarget(m_vm, m_vm).getDropTargetContext(),
                new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
        {
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Transferable getTransferable()
            {
                return new Transferable()
                {
                    public DataFlavor[] getTransferDataFlavors()
                    {
                        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor)
                    {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor)
                    {
                        return files;
                    }
                };
            }
        };
        // Run later because the refusal of notes.txt shows a modal message, while boot.IMG is
        // still added.
        later(() -> m_vm.drop(drop));
        assertEquals("notes.txt is not a disk image file. Only .iso and .img files can be added.", answer(JOptionPane.OK_OPTION));
        assertEquals(1, m_vm.jTableClientView.getModel().getRowCount());
        assertEquals(files.get(0) + " - Floppy Image File", client(0, 2));
        assertEquals(2880, m_vm.m_localDrives.getLocalDriveByIndex(0).getNumberOfSectors());
    }

    @Test
    public void startRefusesAWrongPassword() throws Exception
    {
        try
        {
            // Without a connection the failure comes out of start itself as
            // ExceptionRequestFailed, and m_vm stays null.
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
        // The details cells are changed on the event thread alone, which paints them
        final boolean[] bOffEventThread = new boolean[1];
        // The flag is or-ed, so a single change made off the event thread keeps it true to the
        // end.
        m_vm.jTableDetailsView.getModel().addTableModelListener(e -> bOffEventThread[0] |= !SwingUtilities.isEventDispatchThread());
        File iso = file("disk.iso", 520 * 2048);
        // 520 sectors of 2048; an ISO image goes to remote drive 0, read-only.
        assertTrue(tickMap(addImage(iso, 5, 2048)));
        waitFor("mapped", () -> standInOutput().contains("map 0 " + iso.getAbsolutePath() + " sectors=520x2048 readOnly=true"));
        waitFor("details row", () -> details(0, 1).startsWith(iso.getAbsolutePath()));

        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // Bytes 2048 to 6143 are sectors 1 and 2, the two sectors that "read 0 1 2" asks for.
        crc.update(Files.readAllBytes(iso.toPath()), 2048, 4096);
        assertTrue(standIn("read 0 1 2").contains("read 0 1: ok 4096 bytes crc32=" + String.format("%08x", crc.getValue())));
        // Sectors 519 and 520 run past the last sector, 519, so the read fails and the bytes shown
        // stay at 4096.
        assertTrue(standIn("read 0 519 2").contains("read 0 519: failed 0 bytes"));
        waitFor("read bytes shown", () -> details(0, 2).equals("4096"));

        // 4,096 + 1,050,624 bytes: the thousands are padded
        assertTrue(standIn("read 0 3 513").contains("read 0 3: ok 1050624 bytes"));
        waitFor("millions shown", () -> details(0, 2).equals("1.054M"));
        assertFalse(bOffEventThread[0]);
    }

    private String standInOutput()
    {
        return m_standInOutput.toString();
    }

    @Test
    public void writesReachAReadWriteMappingOnly() throws Exception
    {
        // Writable disk sdb becomes row 0; sdc is made unwritable for every user before it is
        // moved in, and becomes row 1.
        File disk = file("sdb", 64 * 512);
        file("sdc", 64 * 512).setWritable(false, false);
        Files.move(new File(m_folder.getRoot(), "sdb").toPath(), new File(m_devices, "sdb").toPath());
        Files.move(new File(m_folder.getRoot(), "sdc").toPath(), new File(m_devices, "sdc").toPath());
        m_vm = start("secret");
        File data = file("data.bin", 700);

        // A writable removable disk goes to the generic remote drive, read-write
        assertTrue(tickMap(0));
        // A removable disk goes to remote drive 2, read-write since its box was left clear.
        waitFor("mapped", () -> standInOutput().contains("map 2 /dev/sdb sectors=64x512 readOnly=false"));
        assertTrue(standIn("write 2 3 " + data).contains("write 2 3: ok"));
        byte[] written = new byte[700];
        try (RandomAccessFile device = new RandomAccessFile(new File(m_devices, "sdb"), "r"))
        {
            device.seek(3 * 512);
            device.readFully(written);
        }
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(data.toPath()), written));
        // 1024 is two whole 512-byte sectors for the 700-byte file.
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
        // The read-only box of the sdc row is ticked to match the read-only map.
        assertTrue(((Boolean) m_vm.jTableClientView.getModel().getValueAt(1, 1)).booleanValue());
    }

    @Test
    public void mapWithoutAFreeRemoteDriveClearsTheBox() throws Exception
    {
        m_vm = start("secret");
        // The first ISO takes remote drive 0; with it taken, the second ISO's map is refused and
        // its box comes back clear.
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
        // An unmap from the appliance's side clears the local drive's flag, its Map box, the
        // details row and the mapped count.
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
        // The lock indicator is hidden until the appliance reports a lock and hidden again on
        // unlock.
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
        // A device file written after start is picked up by the window's own watching, and
        // deleting it removes the row.
        Files.write(new File(m_devices, "sr0").toPath(), new byte[4 * 2048]);
        waitFor("drive listed", () -> m_vm.jTableClientView.getModel().getRowCount() == 1);
        assertEquals("/dev/sr0 - CD/DVD Drive", ((JLabel) m_vm.jTableClientView.getModel().getValueAt(0, 2)).getText());
        new File(m_devices, "sr0").delete();
        waitFor("drive gone", () -> m_vm.jTableClientView.getModel().getRowCount() == 0);
    }

    @Test
    public void userUnmapAsksFirst() throws Exception
    {
        m_vm = start("secret");
        int nRow = addImage(file("disk.iso", 2048), 5, 2048);
        assertTrue(tickMap(nRow));
        // Clearing the box asks first; No keeps the drive mapped and its box ticked, and Yes sends
        // the unmap.
        later(() -> m_vm.jTableClientView.getModel().setValueAt(Boolean.FALSE, nRow, 0));
        assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Do you want to unmap"));
        assertTrue(mapBox(nRow));
        assertEquals(1, m_vm.m_localDrives.getNumberOfMappedDrives());

        later(() -> m_vm.jTableClientView.getModel().setValueAt(Boolean.FALSE, nRow, 0));
        answer(JOptionPane.YES_OPTION);
        waitFor("unmapped", () -> standInOutput().contains("unmap 0"));
        assertFalse(mapBox(nRow));
        waitFor("details cleared", () -> details(0, 1).equals("Not Mapped"));
    }

    @Test
    public void readOnlyBoxTogglesOnlyOnAnUnmappedWritableDrive() throws Exception
    {
        // sdb is one 512-byte sector, row 0; sr0 is row 1.
        file("sdb", 512).renameTo(new File(m_devices, "sdb"));
        file("sr0", 2048).renameTo(new File(m_devices, "sr0"));
        m_vm = start("secret");
        final javax.swing.table.TableModel model = m_vm.jTableClientView.getModel();
        assertTrue(model.isCellEditable(0, 1));
        SwingUtilities.invokeAndWait(() -> model.setValueAt(Boolean.TRUE, 0, 1));
        assertEquals(Boolean.TRUE, client(0, 1));

        // isCellEditable returns false at once and the message appears afterwards, which answer
        // then finds and closes.
        assertFalse(model.isCellEditable(1, 1));
        assertEquals("CD drives and ISO images are always read-only.", answer(JOptionPane.OK_OPTION));

        // Mapped with its box ticked, the disk goes read-only and its box can't change
        SwingUtilities.invokeAndWait(() -> model.setValueAt(Boolean.TRUE, 0, 0));
        waitFor("mapped", () -> standInOutput().contains("map 2 /dev/sdb sectors=1x512 readOnly=true"));
        // Once mapped, the read-only box can't be edited, and trying says why.
        assertFalse(model.isCellEditable(0, 1));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("while the drive is mapped"));
    }

    @Test
    public void detailsButtonShowsAndHidesTheRemoteDrives() throws Exception
    {
        m_vm = start("secret");
        // The details pane starts hidden; each click of the Details button flips it, together with
        // the buttons shown beside it.
        assertFalse(m_vm.jScrollPaneDetailsView.isVisible());
        SwingUtilities.invokeAndWait(() -> m_vm.jButtonDetails.doClick());
        assertTrue(m_vm.jScrollPaneDetailsView.isVisible());
        assertTrue(m_vm.jButtonUsbReset.isVisible());
        SwingUtilities.invokeAndWait(() -> m_vm.jButtonDetails.doClick());
        assertFalse(m_vm.jScrollPaneDetailsView.isVisible());
        assertFalse(m_vm.jCheckBoxReserveKVM.isVisible());
    }

    @Test
    public void keyboardMovesFocusAndEnterPressesAButton() throws Exception
    {
        m_vm = start("secret");
        // Enter on the focused Details button clicks it, which shows the details pane.
        SwingUtilities.invokeAndWait(() -> m_vm.jButtonDetails.dispatchEvent(new KeyEvent(m_vm.jButtonDetails,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        assertTrue(m_vm.jScrollPaneDetailsView.isVisible());

        SwingUtilities.invokeAndWait(() -> m_vm.jTableClientView.dispatchEvent(new KeyEvent(m_vm.jTableClientView,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t')));
        // Focus moves asynchronously, so it is polled: Shift+Tab from the client table reaches USB
        // Reset and Tab reaches Exit.
        waitFor("USB Reset focused", () -> m_vm.jButtonUsbReset.isFocusOwner());
        SwingUtilities.invokeAndWait(() -> m_vm.jTableClientView.dispatchEvent(new KeyEvent(m_vm.jTableClientView,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t')));
        waitFor("Exit focused", () -> m_vm.jButtonExit.isFocusOwner());
    }

    @Test
    public void usbResetAndReserveReachTheApplianceAndFailuresSaySo() throws Exception
    {
        m_vm = start("secret");
        later(() -> m_vm.jButtonUsbReset.doClick());
        // USB Reset asks first, and Yes sends the reset with -1 as its argument.
        assertTrue(answer(JOptionPane.YES_OPTION).startsWith("Resetting the USB connection"));
        waitFor("reset sent", () -> standInOutput().contains("usb reset -1"));
        SwingUtilities.invokeAndWait(() -> m_vm.jCheckBoxReserveKVM.doClick());
        waitFor("reserve sent", () -> standInOutput().contains("reserve true"));

        // Closing the ApplianceStandIn ends the session; after that each action still asks where
        // it did before, then reports its failure.
        m_standIn.close();
        waitFor("session ended", () -> !m_vm.m_applianceSession.isSessionRunning());
        later(() -> m_vm.jButtonUsbReset.doClick());
        answer(JOptionPane.YES_OPTION);
        assertEquals("The USB reset failed.", answer(JOptionPane.OK_OPTION));
        later(() -> m_vm.jCheckBoxReserveKVM.doClick());
        assertEquals("Reserve KVM failed", answer(JOptionPane.OK_OPTION));
        try
        {
            // A direct call with no connection throws IOException instead of showing a message.
            m_vm.m_applianceSession.cmdUsbReset((short) -1);
            fail("reset sent without a connection");
        }
        catch (IOException e)
        {
            assertEquals("The connection to the appliance is closed", e.getMessage());
        }
    }

    @Test
    public void exitAsksWhileDrivesAreMappedThenEndsTheSession() throws Exception
    {
        m_vm = start("secret");
        assertTrue(tickMap(addImage(file("disk.iso", 2048), 5, 2048)));
        later(() -> m_vm.jButtonExit.doClick());
        // Exit asks while any drive is mapped, giving their count; No keeps the window open.
        assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Drives still mapped: 1."));
        assertTrue(m_vm.isDisplayable());

        later(() -> m_vm.jButtonExit.doClick());
        answer(JOptionPane.YES_OPTION);
        waitFor("window closed", () -> !m_vm.isDisplayable());
        assertFalse(m_vm.m_applianceSession.isSessionRunning());
        // Yes disposes the window, ends the session and closes the connection, which the
        // ApplianceStandIn logs.
        waitFor("connection closed", () -> standInOutput().contains("connection closed"));
    }
}
