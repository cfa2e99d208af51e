/*
 * Runs the client side of a virtual media session over one TCP connection. connect must come first
 * to open the streams; login then sends the credentials, sizes the per-remote-drive arrays from
 * the appliance's reply and starts two daemon threads: a reader that answers the appliance's
 * sector reads and writes against the mapped local drives, and a poller that keeps the local drive
 * list current. The GUI maps and unmaps drives through mapDrive and unmapDrive while the reader
 * serves them; mapping state changes under this object's monitor, and every message is written
 * under a lock on m_out so messages never interleave. terminate, called by the GUI or when the
 * reader's loop ends, closes the socket and every open drive handle.
 */
package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;

/**
 * The virtual media session with the appliance: one TCP connection, on which this client logs in,
 * maps its local drives onto the appliance's remote drives and serves the sectors that the target
 * server reads and writes through them.
 *
 * The protocol: each message is a one-byte code followed by its fields, written with
 * DataOutputStream (integers big-endian, strings as writeUTF).
 *
 * Client to appliance:
 *   1 LOGIN        UTF user, UTF password, UTF RIP id, int cascade channel
 *   2 MAP          byte remote drive, boolean read-only, int sector size, int sectors, UTF name
 *   3 UNMAP        byte remote drive
 *   4 RESERVE      boolean reserve
 *   5 USB_RESET    short device (-1: all)
 *   6 READ_REPLY   byte remote drive, int first sector, int status, int length, length bytes
 *   7 WRITE_REPLY  byte remote drive, int first sector, int status
 *
 * Appliance to client:
 *   101 LOGIN_OK       byte count, count bytes of remote drive type (1 virtual floppy,
 *                      2 virtual CD, 4 generic), boolean reserve allowed, boolean locked
 *   102 LOGIN_REFUSED  UTF reason
 *   103 READ           byte remote drive, int first sector, int sector count
 *   104 WRITE          byte remote drive, int first sector, int length, length bytes
 *   105 UNMAP          byte remote drive
 *   106 LOCK           boolean locked
 *
 * Sectors are of the mapped drive's sector size. A reply's status is STATUS_OK, STATUS_READ_ONLY
 * for a write on a read-only mapping, or STATUS_FAILED.
 */
public class ApplianceSession
{
    static final String TRACE_CONTEXT = "VirtualMedia";

    /**
     * Loaded once for the class; the keys used here name message patterns that MessageFormat fills
     * in with the address, reason or error text.
     */
    static final ResourceManager RES = ResourceManager.getManager("com.valtarex.vm.Res");

    /**
     * Codes 1 to 7 go from client to appliance and 101 to 106 come back; each code is written or
     * read as a single unsigned byte.
     */
    static final int MSG_LOGIN = 1;
    static final int MSG_MAP = 2;
    static final int MSG_UNMAP = 3;
    static final int MSG_RESERVE = 4;
    static final int MSG_USB_RESET = 5;
    static final int MSG_READ_REPLY = 6;
    static final int MSG_WRITE_REPLY = 7;
    static final int MSG_LOGIN_OK = 101;
    static final int MSG_LOGIN_REFUSED = 102;
    static final int MSG_READ = 103;
    static final int MSG_WRITE = 104;
    static final int MSG_UNMAPPED = 105;
    static final int MSG_LOCK = 106;

    /**
     * Sent as an int field in READ_REPLY and WRITE_REPLY.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_READ_ONLY = 1;
    static final int STATUS_FAILED = 2;

    /** Remote drive types */
    static final int REMOTE_FLOPPY = 1;
    static final int REMOTE_CD = 2;
    /**
     * These are the values the appliance lists in LOGIN_OK; mapDrive picks one of them from the
     * local drive's type code.
     */
    static final int REMOTE_GENERIC = 4;

    /** How often the local drives are polled for changes */
    static final int POLL_INTERVAL_MS = 3000;

    /**
     * The path supplies the address, ports, timeout and login fields used by connect and login.
     */
    private final DSPath m_path;
    private final LocalDrives m_localDrives;
    private IFaceViewer m_iFaceViewer = null;

    /**
     * Set by connect and null until then, which closeConnection checks for.
     */
    private Socket m_socket;
    private DataInputStream m_in;
    private DataOutputStream m_out;
    /**
     * Volatile because these flags are set on the GUI or reader thread and read by the GUI, reader
     * and poller threads.
     */
    private volatile boolean m_bInitialized = false;
    private volatile boolean m_bRunning = false;
    /**
     * Both come from LOGIN_OK; m_bLocked is later replaced by LOCK messages and passed to the
     * parent window.
     */
    private boolean m_bReserveAllowed = false;
    private boolean m_bLocked = false;

    /**
     * Each of these must be set before the first mapping, since mapDrive and releaseMapping call
     * them without checking for null.
     */
    private abstractJFrameVM m_parent;
    private abstractJFrameVM m_diskMappingListener;
    private abstractJFrameVM m_localDriveChangeListener;

    /** Per remote drive: the remote type, and for a mapped one its handle and statistics */
    private int[] m_nRemoteDriveTypes = new int[0];
    /**
     * All indexed by remote drive number and created by login with the count from LOGIN_OK;
     * m_nHandles holds -1 for a remote drive with no open local drive.
     */
    private int[] m_nHandles;
    private boolean[] m_bReadOnly;
    private long[] m_lBytesRead;
    private long[] m_lBytesWritten;
    private long[] m_lMappedSince;

    public ApplianceSession(DSPath path, LocalDrives localDrives)
    {
        m_path = path;
        m_localDrives = localDrives;
    }

    /**
     * Opens the TCP connection to the path's address: on the TCP port when TcpPortSpecifiedOnPath
     * moved the number there, on the p: port otherwise.
     */
    public void connect() throws ExceptionRequestFailed
    {
        // A non-zero TCP port takes precedence; e.g. a TCP port of 0 with a p: port of 2068
        // connects to 2068.
        int nPort = (m_path.getTcpPortNumber() != 0) ? m_path.getTcpPortNumber() : m_path.getPortNumber();
        String szAddress = m_path.getIPAddress() + ":" + nPort;
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.connect " + szAddress);
        try
        {
            // Stored before connecting so that closeConnection can close a socket whose connect
            // failed or timed out.
            Socket socket = new Socket();
            m_socket = socket;
            // The login timeout is in seconds and is turned into milliseconds, e.g. 30 becomes
            // 30000; a timeout of 0 makes Socket.connect wait indefinitely.
            socket.connect(new InetSocketAddress(m_path.getIPAddress(), nPort), m_path.getLoginTimeOut() * 1000);
            m_in = new DataInputStream(socket.getInputStream());
            m_out = new DataOutputStream(socket.getOutputStream());
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers a port out of range or a negative timeout taken from
            // the path.
            Trace.logError(TRACE_CONTEXT, "ApplianceSession.connect failed", e);
            closeConnection();
            throw new ExceptionRequestFailed(MessageFormat.format(RES.getString("JFrameVirtualMedia_CANNOT_CONNECT"),
                    new Object[] { szAddress, e.getMessage() }));
        }
    }

    /**
     * Logs in with the path's user name, password, RIP id and cascade channel, then starts
     * serving the appliance's requests and polling the local drives.
     */
    public void login() throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.login user=" + m_path.getUserName());
        try
        {
            // Locking m_out keeps this message whole; the reply is read without a lock because the
            // reader thread does not exist yet.
            synchronized (m_out)
            {
                m_out.writeByte(MSG_LOGIN);
                m_out.writeUTF(m_path.getUserName());
                m_out.writeUTF(m_path.getPassword());
                m_out.writeUTF(m_path.getRIPId());
                m_out.writeInt(m_path.getCascadeChannel());
                m_out.flush();
            }
            // The first reply byte decides between refusal, success and anything else, which is
            // treated as a protocol error.
            int nReply = m_in.readUnsignedByte();
            if (nReply == MSG_LOGIN_REFUSED)
            {
                String szReason = m_in.readUTF();
                // Closed here because the ExceptionRequestFailed thrown next is not an IOException
                // and so passes the catch below untouched.
                closeConnection();
                throw new ExceptionRequestFailed(MessageFormat.format(RES.getString("JFrameVirtualMedia_LOGIN_REFUSED"),
                        new Object[] { szReason }));
            }
            if (nReply != MSG_LOGIN_OK)
            {
                // Thrown as an IOException so that the catch below closes the connection and
                // reports it like a refused login.
                throw new IOException("Unexpected login reply " + nReply);
            }
            // The count is one unsigned byte, so at most 255 remote drives; e.g. count 2 followed
            // by types 1 and 2 gives remote drive 0 as a virtual floppy and remote drive 1 as a
            // virtual CD.
            int nDrives = m_in.readUnsignedByte();
            int[] nTypes = new int[nDrives];
            for (int i = 0; i < nDrives; i++)
            {
                nTypes[i] = m_in.readUnsignedByte();
            }
            m_bReserveAllowed = m_in.readBoolean();
            m_bLocked = m_in.readBoolean();

            // The per-drive arrays are built before m_nRemoteDriveTypes is replaced, because other
            // methods bound their loops over these arrays by that array's length.
            m_nHandles = new int[nDrives];
            // -1 marks a remote drive with no open handle; closeHandle skips negative handles.
            java.util.Arrays.fill(m_nHandles, -1);
            m_bReadOnly = new boolean[nDrives];
            m_lBytesRead = new long[nDrives];
            m_lBytesWritten = new long[nDrives];
            m_lMappedSince = new long[nDrives];
            m_nRemoteDriveTypes = nTypes;
        }
        catch (IOException e)
        {
            Trace.logError(TRACE_CONTEXT, "ApplianceSession.login failed", e);
            closeConnection();
            throw new ExceptionRequestFailed(MessageFormat.format(RES.getString("JFrameVirtualMedia_LOGIN_REFUSED"),
                    new Object[] { e.getMessage() }));
        }
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.login done, remote drives=" + m_nRemoteDriveTypes.length);
        // Both flags are set before the threads start, since each thread's loop runs only while
        // m_bRunning is true.
        m_bRunning = true;
        m_bInitialized = true;

        Thread reader = new Thread(new Runnable()
        {
            public void run()
            {
                serveAppliance();
            }
        }, "ApplianceSession.reader");
        // Daemon threads, so they do not keep the JVM running once all other threads have ended.
        reader.setDaemon(true);
        reader.start();

        Thread poller = new Thread(new Runnable()
        {
            public void run()
            {
                pollLocalDrives();
            }
        }, "ApplianceSession.poller");
        poller.setDaemon(true);
        poller.start();
    }

    public DSPath getPath()
    {
        return m_path;
    }

    /** The viewer that hosts this client; null when the client runs on its own */
    public IFaceViewer getIFaceViewer()
    {
        return m_iFaceViewer;
    }

    public boolean hasSessionBeenInitialized()
    {
        return m_bInitialized;
    }

    public boolean isSessionRunning()
    {
        return m_bRunning;
    }

    public int getNumberRemoteDrives()
    {
        // Zero until login completes, because the types array starts empty.
        return m_nRemoteDriveTypes.length;
    }

    public int getRemoteDriveType(int nRemoteDrive)
    {
        return m_nRemoteDriveTypes[nRemoteDrive];
    }

    public long getBytesRead(int nRemoteDrive)
    {
        return m_lBytesRead[nRemoteDrive];
    }

    public long getBytesWritten(int nRemoteDrive)
    {
        return m_lBytesWritten[nRemoteDrive];
    }

    /** @return the seconds since the remote drive was mapped */
    public int getDuration(int nRemoteDrive)
    {
        // Whole seconds since mapDrive stored the mapping time, e.g. a mapping made 125400 ms ago
        // gives 125.
        return (int) ((System.currentTimeMillis() - m_lMappedSince[nRemoteDrive]) / 1000);
    }

    /**
     * Pushes the reserve and lock state read at login to the parent at once, so it shows the
     * appliance's values only when called after login; later lock changes arrive through LOCK
     * messages.
     */
    public void setParent(abstractJFrameVM parent)
    {
        m_parent = parent;
        m_parent.setReserveEnabled(m_bReserveAllowed);
        m_parent.setLockState(m_bLocked);
    }

    public void registerDiskMappingListener(abstractJFrameVM listener)
    {
        m_diskMappingListener = listener;
    }

    public void registerLocalDriveChangeListener(abstractJFrameVM listener)
    {
        m_localDriveChangeListener = listener;
    }

    /**
     * Maps the local drive onto the first free remote drive of its kind.
     *
     * @return false when no remote drive of its kind is free, the drive won't open or the
     * connection is gone
     */
    public synchronized boolean mapDrive(int nDriveNumber, boolean bReadOnly)
    {
        // Looked up by drive number, which stays fixed for a drive while its index in the list can
        // shift.
        LocalDrive localDrive = m_localDrives.getLocalDriveByNumber(nDriveNumber);
        if (!m_bRunning || localDrive == null)
        {
            return false;
        }
        int nType = localDrive.getType();
        // CD (2) and ISO image (5) need a virtual CD, floppy (1) and floppy image (6) a virtual
        // floppy, and anything else a generic drive; e.g. a type 3 removable disk needs
        // REMOTE_GENERIC.
        int nWanted = (nType == 2 || nType == 5) ? REMOTE_CD : (nType == 1 || nType == 6) ? REMOTE_FLOPPY : REMOTE_GENERIC;
        int nRemote = -1;
        // Stops at the first remote drive of the wanted type that has no local drive mapped to it.
        for (int i = 0; i < m_nRemoteDriveTypes.length && nRemote < 0; i++)
        {
            if (m_nRemoteDriveTypes[i] == nWanted && m_localDrives.getRemoteDriveToLocalDriveMapping(i) == null)
            {
                nRemote = i;
            }
        }
        if (nRemote < 0)
        {
            Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.mapDrive no free remote drive of type " + nWanted);
            return false;
        }

        // A drive that is read-only by itself, or through the read-only drive list, forces a
        // read-only mapping whatever the caller asked for.
        bReadOnly = bReadOnly || localDrive.isReadOnly();
        int hDevice = -1;
        try
        {
            InterfaceNativeLibrary lib = LocalDrives.getNativeLibrary();
            // Both flags follow the read-only choice, so they are false together or true together.
            hDevice = lib.openDrive(localDrive.getName(), !bReadOnly, !bReadOnly);
            if (hDevice < 0)
            {
                Trace.logError(TRACE_CONTEXT, "ApplianceSession.mapDrive cannot open " + localDrive.getName());
                return false;
            }
            // The writability check is made only when the mapping was meant to be writable.
            if (!bReadOnly && !lib.isDeviceWritable(hDevice))
            {
                // A write-protected medium is mapped read-only
                bReadOnly = true;
                // The parent is told by local drive number, so it can show that drive as
                // read-only.
                m_parent.setReadOnly(nDriveNumber);
            }
            // MAP is sent before anything is recorded, so a failed send leaves no mapping
            // registered.
            synchronized (m_out)
            {
                m_out.writeByte(MSG_MAP);
                m_out.writeByte(nRemote);
                m_out.writeBoolean(bReadOnly);
                m_out.writeInt(localDrive.getSectorSize());
                m_out.writeInt(localDrive.getNumberOfSectors());
                m_out.writeUTF(localDrive.getName());
                m_out.flush();
            }
        }
        catch (ExceptionRequestFailed | IOException e)
        {
            Trace.logError(TRACE_CONTEXT, "ApplianceSession.mapDrive failed", e);
            // closeHandle skips -1, so this also holds when openDrive itself threw before a handle
            // existed.
            closeHandle(hDevice);
            return false;
        }

        // Recorded only once the appliance has been told; the byte counters and the start time
        // restart for each new mapping.
        m_nHandles[nRemote] = hDevice;
        m_bReadOnly[nRemote] = bReadOnly;
        m_lBytesRead[nRemote] = 0;
        m_lBytesWritten[nRemote] = 0;
        m_lMappedSince[nRemote] = System.currentTimeMillis();
        m_localDrives.setRemoteDriveToLocalDriveMapping(nRemote, localDrive);
        localDrive.setMapped(true);
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.mapDrive " + localDrive.getName() + " on remote drive " + nRemote + " readOnly=" + bReadOnly);
        m_diskMappingListener.listenerDiskMapping(nRemote, true);
        return true;
    }

    /**
     * Unmaps the local drive at the given index of the local drive list.
     */
    public synchronized void unmapDrive(int nRow)
    {
        // Unlike mapDrive, this takes a row index in the local drive list, not a drive number; an
        // index out of range gives null and nothing is unmapped.
        LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(nRow);
        // Every remote drive is checked, so each remote drive this local drive is mapped on gets
        // UNMAP and is released.
        for (int nRemote = 0; nRemote < m_nRemoteDriveTypes.length; nRemote++)
        {
            if (localDrive != null && m_localDrives.getRemoteDriveToLocalDriveMapping(nRemote) == localDrive)
            {
                try
                {
                    synchronized (m_out)
                    {
                        m_out.writeByte(MSG_UNMAP);
                        m_out.writeByte(nRemote);
                        m_out.flush();
                    }
                }
                catch (IOException e)
                {
                    // A failed send is only logged; the mapping is still released locally.
                    Trace.logError(TRACE_CONTEXT, "ApplianceSession.unmapDrive could not tell the appliance", e);
                }
                releaseMapping(nRemote);
            }
        }
    }

    /** Fires the unmap while the mapping is still registered, then clears it and closes the drive */
    private synchronized void releaseMapping(int nRemote)
    {
        // Returns quietly when nothing is mapped, so a GUI unmap and an UNMAP from the appliance
        // can both reach here for the same drive.
        LocalDrive localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(nRemote);
        if (localDrive == null)
        {
            return;
        }
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.releaseMapping remote drive " + nRemote);
        m_diskMappingListener.listenerDiskMapping(nRemote, false);
        m_localDrives.clearRemoteDriveToLocalDriveMapping(nRemote);
        // The handle is reset to -1 after closing, so terminate does not close it a second time.
        closeHandle(m_nHandles[nRemote]);
        m_nHandles[nRemote] = -1;
        localDrive.setMapped(false);
    }

    public void cmdReserveKVM(boolean bReserve) throws IOException
    {
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.cmdReserveKVM " + bReserve);
        // checkConnected returns m_out itself, so this is the same lock every other writer takes.
        synchronized (checkConnected())
        {
            m_out.writeByte(MSG_RESERVE);
            m_out.writeBoolean(bReserve);
            m_out.flush();
        }
    }

    public void cmdUsbReset(short nDevice) throws IOException
    {
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.cmdUsbReset " + nDevice);
        synchronized (checkConnected())
        {
            m_out.writeByte(MSG_USB_RESET);
            m_out.writeShort(nDevice);
            m_out.flush();
        }
    }

    /**
     * Throws before login and after terminate, when m_bRunning is false.
     */
    private DataOutputStream checkConnected() throws IOException
    {
        if (!m_bRunning || m_out == null)
        {
            throw new IOException("The connection to the appliance is closed");
        }
        return m_out;
    }

    /**
     * Ends the session: closes the connection and every open drive.
     */
    public void terminate()
    {
        Trace.logInfo(TRACE_CONTEXT, "ApplianceSession.terminate");
        // Cleared first, so the reader treats the closing socket as a normal end and does not log
        // a lost connection, and the poller stops at its next check.
        m_bRunning = false;
        // Closing the socket makes the reader thread's blocked read throw, ending its loop.
        closeConnection();
        // Under the monitor, so no sector read or write in progress is using a handle while it is
        // closed.
        synchronized (this)
        {
            // Before login the types array is empty, so the handle array, still null then, is
            // never touched.
            for (int nRemote = 0; nRemote < m_nRemoteDriveTypes.length; nRemote++)
            {
                closeHandle(m_nHandles[nRemote]);
                m_nHandles[nRemote] = -1;
            }
        }
    }

    private void closeConnection()
    {
        try
        {
            if (m_socket != null)
            {
                m_socket.close();
            }
        }
        catch (IOException e)
        {
            Trace.logError(TRACE_CONTEXT, "ApplianceSession.closeConnection", e);
        }
    }

    private void closeHandle(int hDevice)
    {
        // A negative handle means no drive is open.
        if (hDevice < 0)
        {
            return;
        }
        try
        {
            LocalDrives.getNativeLibrary().closeDrive(hDevice);
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(TRACE_CONTEXT, "ApplianceSession.closeHandle", e);
        }
    }

    /** Serves the appliance's messages until the connection closes */
    private void serveAppliance()
    {
        try
        {
            // Messages are handled one at a time on this thread; each request is read and answered
            // before the next is read.
            while (m_bRunning)
            {
                int nMessage = m_in.readUnsignedByte();
                if (nMessage == MSG_READ)
                {
                    int nRemote = m_in.readUnsignedByte();
                    int nFirst = m_in.readInt();
                    int nCount = m_in.readInt();
                    // The reply is written from this thread as well.
                    readSectors(nRemote, nFirst, nCount);
                }
                else if (nMessage == MSG_WRITE)
                {
                    int nRemote = m_in.readUnsignedByte();
                    int nFirst = m_in.readInt();
                    // The length comes from the message; readFully fills the whole buffer or
                    // throws EOFException.
                    byte[] data = new byte[m_in.readInt()];
                    m_in.readFully(data);
                    writeSectors(nRemote, nFirst, data);
                }
                else if (nMessage == MSG_UNMAPPED)
                {
                    int nRemote = m_in.readUnsignedByte();
                    Trace.logInfo(TRACE_CONTEXT, "ApplianceSession: the appliance unmapped remote drive " + nRemote);
                    // A remote drive number beyond those listed at login is logged and otherwise
                    // ignored.
                    if (nRemote < m_nRemoteDriveTypes.length)
                    {
                        releaseMapping(nRemote);
                    }
                }
                else if (nMessage == MSG_LOCK)
                {
                    // After login only this thread changes m_bLocked.
                    m_bLocked = m_in.readBoolean();
                    Trace.logInfo(TRACE_CONTEXT, "ApplianceSession: lock state " + m_bLocked);
                    if (m_parent != null)
                    {
                        m_parent.setLockState(m_bLocked);
                    }
                }
                else
                {
                    // An unknown code ends the session, since the length of its fields is unknown
                    // and the stream cannot be resynchronized.
                    throw new IOException("Unknown message " + nMessage);
                }
            }
        }
        catch (IOException e)
        {
            // Logged only while the session was still meant to run; after terminate the exception
            // is the expected result of the closed socket.
            if (m_bRunning)
            {
                Trace.logError(TRACE_CONTEXT, "ApplianceSession: connection to the appliance lost", e);
            }
        }
        // Runs on every exit from the loop, so a lost connection also closes every handle; after a
        // GUI terminate it only closes the socket again and skips the handles already at -1.
        terminate();
    }

    /** @return the mapped drive's local drive, or null when the remote drive is not mapped */
    private LocalDrive getMappedDrive(int nRemote)
    {
        // Drive numbers beyond those the appliance listed give null instead of a lookup.
        return (nRemote < m_nRemoteDriveTypes.length) ? m_localDrives.getRemoteDriveToLocalDriveMapping(nRemote) : null;
    }

    private void readSectors(int nRemote, int nFirst, int nCount) throws IOException
    {
        // Stays FAILED with empty data unless the full read succeeds.
        int nStatus = STATUS_FAILED;
        byte[] data = new byte[0];
        synchronized (this)
        {
            LocalDrive localDrive = getMappedDrive(nRemote);
            if (localDrive != null)
            {
                try
                {
                    // Sectors times the mapped drive's sector size, e.g. 4 sectors of 2048 bytes
                    // read 8192 bytes.
                    byte[] buffer = new byte[nCount * localDrive.getSectorSize()];
                    InterfaceNativeLibrary lib = LocalDrives.getNativeLibrary();
                    // The offset is computed as a long so it does not overflow; e.g. sector
                    // 2000000 of 2048 bytes starts at byte 4096000000.
                    lib.seekDrive(m_nHandles[nRemote], (long) nFirst * localDrive.getSectorSize());
                    // A short read counts as failure, and no data goes back.
                    if (lib.readDrive(m_nHandles[nRemote], buffer) == buffer.length)
                    {
                        data = buffer;
                        nStatus = STATUS_OK;
                        m_lBytesRead[nRemote] += buffer.length;
                    }
                }
                catch (ExceptionRequestFailed | RuntimeException e)
                {
                    Trace.logError(TRACE_CONTEXT, "ApplianceSession.readSectors failed", e);
                }
            }
        }
        // Written after leaving the monitor, so a slow network does not hold up mapping and
        // unmapping.
        synchronized (m_out)
        {
            m_out.writeByte(MSG_READ_REPLY);
            m_out.writeByte(nRemote);
            m_out.writeInt(nFirst);
            m_out.writeInt(nStatus);
            m_out.writeInt(data.length);
            m_out.write(data);
            m_out.flush();
        }
    }

    private void writeSectors(int nRemote, int nFirst, byte[] data) throws IOException
    {
        int nStatus = STATUS_FAILED;
        synchronized (this)
        {
            LocalDrive localDrive = getMappedDrive(nRemote);
            // A read-only mapping answers STATUS_READ_ONLY without touching the drive.
            if (localDrive != null && m_bReadOnly[nRemote])
            {
                nStatus = STATUS_READ_ONLY;
            }
            else if (localDrive != null)
            {
                try
                {
                    InterfaceNativeLibrary lib = LocalDrives.getNativeLibrary();
                    lib.seekDrive(m_nHandles[nRemote], (long) nFirst * localDrive.getSectorSize());
                    // The data is written whole at the first sector's offset; a short write is
                    // reported as STATUS_FAILED.
                    if (lib.writeDrive(m_nHandles[nRemote], data) == data.length)
                    {
                        nStatus = STATUS_OK;
                        m_lBytesWritten[nRemote] += data.length;
                    }
                }
                catch (ExceptionRequestFailed e)
                {
                    Trace.logError(TRACE_CONTEXT, "ApplianceSession.writeSectors failed", e);
                }
            }
        }
        synchronized (m_out)
        {
            m_out.writeByte(MSG_WRITE_REPLY);
            m_out.writeByte(nRemote);
            m_out.writeInt(nFirst);
            m_out.writeInt(nStatus);
            m_out.flush();
        }
    }

    /**
     * Every few seconds while the session runs: adds drives that have appeared, removes unmapped
     * drives that have gone, and reports drives whose medium changed.
     */
    private void pollLocalDrives()
    {
        // Sleeps first, so the first poll comes one interval after login.
        while (m_bRunning)
        {
            try
            {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException ie)
            {
                // An interrupt only cuts the sleep short; the running flag is checked next.
                ;
            }
            if (!m_bRunning)
            {
                break;
            }
            try
            {
                InterfaceNativeLibrary lib = LocalDrives.getNativeLibrary();
                // The device list is read afresh in every round.
                String[][] szDevices = LocalDrives.findDevices();
                java.util.Set found = new java.util.HashSet();
                boolean bAdded = false;
                boolean bRemoved = false;
                boolean bChanged = false;

                // Devices not yet listed under their name are added, with their capacity read.
                for (int i = 0; i < szDevices[0].length; i++)
                {
                    found.add(szDevices[0][i]);
                    if (m_localDrives.getLocalDriveByName(szDevices[0][i]) == null)
                    {
                        m_localDrives.addDevice(szDevices[0][i], szDevices[1][i]);
                        bAdded = true;
                    }
                }
                // Walks backwards so that removing a drive does not shift the indexes still to be
                // visited.
                for (int i = m_localDrives.getNumberLocalDrives() - 1; i >= 0; i--)
                {
                    LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(i);
                    int nType = (localDrive == null) ? 0 : localDrive.getType();
                    // Only device drives of types 1, 2 and 3 are checked; image files and null
                    // entries are skipped.
                    if (nType != 1 && nType != 2 && nType != 3)
                    {
                        continue;
                    }
                    if (!found.contains(localDrive.getName()))
                    {
                        // A drive that has gone stays in the list while it is mapped.
                        if (!localDrive.isMapped())
                        {
                            m_localDrives.removeLocalDrive(localDrive);
                            bRemoved = true;
                        }
                    }
                    else if (lib.storageCheckVerify(localDrive.getName()))
                    {
                        // storageCheckVerify returning true is taken as a medium change, so the
                        // capacity is read again.
                        m_localDrives.updateCapacity(localDrive);
                        bChanged = true;
                    }
                }

                // Listeners are called after the whole scan, at most once per kind of change in a
                // round.
                if (m_localDriveChangeListener != null)
                {
                    if (bAdded)
                    {
                        m_localDriveChangeListener.listenerLocalDriveAdded();
                    }
                    if (bRemoved)
                    {
                        m_localDriveChangeListener.listenerLocalDriveRemoved();
                    }
                    if (bChanged)
                    {
                        m_localDriveChangeListener.listenerLocalDriveChanged();
                    }
                }
            }
            catch (ExceptionRequestFailed e)
            {
                // A failed round is logged and polling carries on at the next interval.
                Trace.logError(TRACE_CONTEXT, "ApplianceSession.pollLocalDrives failed", e);
            }
        }
    }
}
