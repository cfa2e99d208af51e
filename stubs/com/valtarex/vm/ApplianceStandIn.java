package com.valtarex.vm;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Stand-in for the KVM appliance, which can't be had here: a small TCP server on this machine
 * that speaks ApplianceSession's protocol with one client at a time. It offers remote drive 0 as a
 * virtual CD, 1 as a virtual floppy and 2 as generic, allows reserve, accepts one user name and
 * password, and prints each request it gets. Lines on its standard input make it act as the
 * target server:
 *   read R FIRST COUNT   reads sectors of remote drive R, prints the byte count and CRC32
 *   write R FIRST FILE   writes FILE's bytes as sectors of remote drive R
 *   unmap R              unmaps remote drive R
 *   lock 1 | lock 0      locks or unlocks the target
 *
 * java -cp target/virtual-media.jar com.valtarex.vm.ApplianceStandIn PORT USER PASSWORD
 */
public class ApplianceStandIn
{
    static final int[] REMOTE_DRIVE_TYPES = { ApplianceSession.REMOTE_CD, ApplianceSession.REMOTE_FLOPPY,
            ApplianceSession.REMOTE_GENERIC };

    private final ServerSocket m_serverSocket;
    private final String m_szUser;
    private final String m_szPassword;
    private final PrintStream m_out;
    private volatile Socket m_socket;
    private volatile DataOutputStream m_client;
    /** Sector size of each mapped remote drive, 0 when unmapped */
    private final int[] m_nSectorSizes = new int[REMOTE_DRIVE_TYPES.length];
    private final LinkedBlockingQueue m_replies = new LinkedBlockingQueue();

    public ApplianceStandIn(int nPort, String szUser, String szPassword, PrintStream out) throws IOException
    {
        m_serverSocket = new ServerSocket(nPort, 1, InetAddress.getLoopbackAddress());
        m_szUser = szUser;
        m_szPassword = szPassword;
        m_out = out;
    }

    public int getPort()
    {
        return m_serverSocket.getLocalPort();
    }

    /** Accepts clients on a thread of its own */
    public void start()
    {
        Thread accept = new Thread(new Runnable()
        {
            public void run()
            {
                while (!m_serverSocket.isClosed())
                {
                    try (Socket socket = m_serverSocket.accept())
                    {
                        m_socket = socket;
                        serve(socket);
                    }
                    catch (IOException e)
                    {
                        m_out.println("connection closed (" + e + ")");
                    }
                    m_client = null;
                }
            }
        }, "ApplianceStandIn");
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops listening and drops the client */
    public void close() throws IOException
    {
        m_serverSocket.close();
        if (m_socket != null)
        {
            m_socket.close();
        }
    }

    private void serve(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        m_out.println("client connected from " + socket.getRemoteSocketAddress());
        java.util.Arrays.fill(m_nSectorSizes, 0);
        while (true)
        {
            int nMessage = in.readUnsignedByte();
            if (nMessage == ApplianceSession.MSG_LOGIN)
            {
                String szUser = in.readUTF();
                String szPassword = in.readUTF();
                String szRIPId = in.readUTF();
                int nChannel = in.readInt();
                boolean bOk = m_szUser.equals(szUser) && m_szPassword.equals(szPassword);
                m_out.println("login user=" + szUser + " rip=" + szRIPId + " channel=" + nChannel + (bOk ? " accepted" : " refused"));
                synchronized (out)
                {
                    if (bOk)
                    {
                        out.writeByte(ApplianceSession.MSG_LOGIN_OK);
                        out.writeByte(REMOTE_DRIVE_TYPES.length);
                        for (int i = 0; i < REMOTE_DRIVE_TYPES.length; i++)
                        {
                            out.writeByte(REMOTE_DRIVE_TYPES[i]);
                        }
                        out.writeBoolean(true);
                        out.writeBoolean(false);
                        m_client = out;
                    }
                    else
                    {
                        out.writeByte(ApplianceSession.MSG_LOGIN_REFUSED);
                        out.writeUTF("wrong user name or password");
                    }
                    out.flush();
                }
            }
            else if (nMessage == ApplianceSession.MSG_MAP)
            {
                int nRemote = in.readUnsignedByte();
                boolean bReadOnly = in.readBoolean();
                int nSectorSize = in.readInt();
                int nSectors = in.readInt();
                String szName = in.readUTF();
                m_nSectorSizes[nRemote] = nSectorSize;
                m_out.println("map " + nRemote + " " + szName + " sectors=" + nSectors + "x" + nSectorSize + " readOnly=" + bReadOnly);
            }
            else if (nMessage == ApplianceSession.MSG_UNMAP)
            {
                int nRemote = in.readUnsignedByte();
                m_nSectorSizes[nRemote] = 0;
                m_out.println("unmap " + nRemote);
            }
            else if (nMessage == ApplianceSession.MSG_RESERVE)
            {
                m_out.println("reserve " + in.readBoolean());
            }
            else if (nMessage == ApplianceSession.MSG_USB_RESET)
            {
                m_out.println("usb reset " + in.readShort());
            }
            else if (nMessage == ApplianceSession.MSG_READ_REPLY)
            {
                int nRemote = in.readUnsignedByte();
                int nFirst = in.readInt();
                int nStatus = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                CRC32 crc = new CRC32();
                crc.update(data);
                m_replies.add("read " + nRemote + " " + nFirst + ": " + statusText(nStatus) + " " + data.length
                        + " bytes crc32=" + String.format("%08x", crc.getValue()));
            }
            else if (nMessage == ApplianceSession.MSG_WRITE_REPLY)
            {
                int nRemote = in.readUnsignedByte();
                int nFirst = in.readInt();
                m_replies.add("write " + nRemote + " " + nFirst + ": " + statusText(in.readInt()));
            }
            else
            {
                throw new IOException("unknown message " + nMessage);
            }
        }
    }

    private static String statusText(int nStatus)
    {
        return (nStatus == ApplianceSession.STATUS_OK) ? "ok" : (nStatus == ApplianceSession.STATUS_READ_ONLY) ? "refused (read-only)" : "failed";
    }

    /**
     * Carries out one command line as the target server; a read or write waits for the client's
     * answer and prints it.
     */
    public void command(String szLine) throws IOException, InterruptedException
    {
        String[] words = szLine.trim().split("\\s+");
        DataOutputStream out = m_client;
        if (out == null)
        {
            m_out.println("no client logged in");
            return;
        }
        boolean bAwaitReply = false;
        synchronized (out)
        {
            if (words[0].equals("read") && words.length == 4)
            {
                out.writeByte(ApplianceSession.MSG_READ);
                out.writeByte(Integer.parseInt(words[1]));
                out.writeInt(Integer.parseInt(words[2]));
                out.writeInt(Integer.parseInt(words[3]));
                bAwaitReply = true;
            }
            else if (words[0].equals("write") && words.length == 4)
            {
                int nRemote = Integer.parseInt(words[1]);
                int nSectorSize = m_nSectorSizes[nRemote];
                if (nSectorSize == 0)
                {
                    m_out.println("remote drive " + nRemote + " is not mapped");
                    return;
                }
                byte[] file = Files.readAllBytes(Paths.get(words[3]));
                byte[] data = new byte[(file.length + nSectorSize - 1) / nSectorSize * nSectorSize];
                System.arraycopy(file, 0, data, 0, file.length);
                out.writeByte(ApplianceSession.MSG_WRITE);
                out.writeByte(nRemote);
                out.writeInt(Integer.parseInt(words[2]));
                out.writeInt(data.length);
                out.write(data);
                bAwaitReply = true;
            }
            else if (words[0].equals("unmap") && words.length == 2)
            {
                out.writeByte(ApplianceSession.MSG_UNMAPPED);
                out.writeByte(Integer.parseInt(words[1]));
                m_nSectorSizes[Integer.parseInt(words[1])] = 0;
            }
            else if (words[0].equals("lock") && words.length == 2)
            {
                out.writeByte(ApplianceSession.MSG_LOCK);
                out.writeBoolean(words[1].equals("1"));
            }
            else
            {
                m_out.println("commands: read R FIRST COUNT | write R FIRST FILE | unmap R | lock 1 | lock 0");
                return;
            }
            out.flush();
        }
        if (bAwaitReply)
        {
            Object reply = m_replies.poll(10, TimeUnit.SECONDS);
            m_out.println((reply != null) ? reply : "no answer from the client");
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.out.println("usage: ApplianceStandIn PORT USER PASSWORD");
            System.exit(2);
        }
        ApplianceStandIn standIn = new ApplianceStandIn(Integer.parseInt(args[0]), args[1], args[2], System.out);
        standIn.start();
        System.out.println("appliance stand-in listening on port " + standIn.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String szLine;
        while ((szLine = stdin.readLine()) != null)
        {
            if (szLine.trim().length() > 0)
            {
                try
                {
                    standIn.command(szLine);
                }
                catch (IOException | RuntimeException e)
                {
                    System.out.println("command failed: " + e);
                }
            }
        }
        // With standard input closed, the stand-in serves until it is stopped
        Thread.currentThread().join();
    }
}
