package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ResourceManager;

import java.text.MessageFormat;

// Represents and parses DS path information given as a path string.

public class DSPath {
    private final static String CNAME = "DSPath"; //$NON-NLS-1$

    static final ResourceManager RES = ResourceManager.getManager("com.valtarex.vm.Res"); //$NON-NLS-1$
    final static String TRACE_CONTEXT = "VirtualMedia"; //$NON-NLS-1$

    // Maximum accepted length of a RIP id
    private final static int RIP_ID_EXPECTED_LENGTH = 13;

    
    // Constructor. Parses the given path string
    public DSPath(String szPathString) throws ExceptionRequestFailed {
        // Each key is found by its first occurrence anywhere in the string, not by position, so
        // keys may come in any order. Values end at the first comma or space, except s:.
        int nIndex;

        // Look for "a:" (IP address)
        nIndex = szPathString.indexOf("a:"); //$NON-NLS-1$
        // The address is the only key that is always required.
        if (nIndex >= 0) {
            m_szIPAddress = getStringParam(szPathString.substring(nIndex + 2));
        } else {
            throw new ExceptionRequestFailed("Address not found in path"); //$NON-NLS-1$
        }

        // Look for "p:" (port)
        nIndex = szPathString.indexOf("p:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            try {
                m_nPortNumber = getIntParam(szPathString.substring(nIndex + 2));

                // With this option set, the number is moved to the TCP port and the port becomes
                // 0. The check below then requires an r: value instead.
                if (OptionsFile.getBoolean("TcpPortSpecifiedOnPath", false)) { //$NON-NLS-1$
                    m_nTcpPortNumber = m_nPortNumber;
                    m_nPortNumber = 0;
                }
            } catch (NumberFormatException e) {
                throw new ExceptionRequestFailed("Invalid port number found in path");
            }
        }
        // Look for "u:" (username)
        nIndex = szPathString.indexOf("u:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            m_szUserName = getStringParam(szPathString.substring(nIndex + 2));
        } else {
            // This same option makes both u: and w: mandatory.
            if( OptionsFile.getBoolean("UserNameMustBeOnPath", false )) { //$NON-NLS-1$
                throw new ExceptionRequestFailed("No user name");
            }
        }

        // Look for "w:" (password)
        nIndex = szPathString.indexOf("w:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            m_szPassword = getStringParam(szPathString.substring(nIndex + 2));
        } else {
            if( OptionsFile.getBoolean("UserNameMustBeOnPath", false )) { //$NON-NLS-1$
                throw new ExceptionRequestFailed("No password");
            }
        }
        
        // Look for "r:" (RIP id)
        nIndex = szPathString.indexOf("r:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            m_szRIPId = getStringParam(szPathString.substring(nIndex + 2));
            // Any length up to 13 characters is accepted, including empty.
            if (m_szRIPId.length() > RIP_ID_EXPECTED_LENGTH)
                throw new ExceptionRequestFailed("RIP ID wrong length");
        }

        // Make sure we got one or the other, not both
        if ((m_nPortNumber != 0) && (m_szRIPId.length() > 0)) {
            throw new ExceptionRequestFailed("Both RIP ID and port number specified in path");
        }

        // After these two checks, exactly one of port and RIP id is set. A port of 0 counts as
        // absent.
        if ((m_nPortNumber == 0) && (m_szRIPId.length() == 0)) {
            throw new ExceptionRequestFailed("Neither RIP ID or port number specified in path");
        }
        
        // Look for "c:" (cascade channel)
        nIndex = szPathString.indexOf("c:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            try {
                m_nChannel = getIntParam(szPathString.substring(nIndex + 2));
            } catch (NumberFormatException e) {
                throw new ExceptionRequestFailed("Invalid cascade channel number found in path");
            }
        }

        // Look for "d:" (device_id)
        nIndex = szPathString.indexOf("d:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            m_szDeviceID = getStringParam(szPathString.substring(nIndex + 2));

        }

        // Look for "s:" (server_name)
        nIndex = szPathString.indexOf("s:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            // The server name is not cut at a comma or space. It takes the rest of the string, so
            // it only ends early when quoted.
            m_szServerName = szPathString.substring(nIndex + 2);

            // if server name contains quotation marks, skip them
            if (m_szServerName.length() > 0) {
                // With a leading quote, the text up to the last quote is kept. Without a closing
                // quote, everything after the opening quote is kept.
                if (m_szServerName.charAt(0) == '"') {
                    m_szServerName = m_szServerName.substring(1);
                    nIndex = m_szServerName.lastIndexOf('"');
                    if (nIndex >= 0) {
                        m_szServerName = m_szServerName.substring(0, nIndex);
                    }
                }
            }
        }
        // Look for login timeout "l:"
        nIndex = szPathString.indexOf("l:"); //$NON-NLS-1$
        if (nIndex >= 0) {
            String szTimeOut = getStringParam(szPathString.substring(nIndex + 2));
            try {
                // A missing or non-numeric value leaves the default of 30.
                m_nLoginTimeOut = Integer.parseInt(szTimeOut);
            } catch (Exception e) {
                // If invalid number leave the default
            }
        }
    }

    /**
     * This constructor does no validation. Port, RIP id and channel stay at 0 or empty.
     */
    public DSPath(String szIpAddress, String szDeviceID, String szServerName) {
        Trace.logInfo(TRACE_CONTEXT, "DSPath constructor" + //$NON-NLS-1$
                " szIpAddress=" + szIpAddress + //$NON-NLS-1$
                " szDeviceID=" + szDeviceID + //$NON-NLS-1$
                " + szServerName=" + szServerName); //$NON-NLS-1$
        m_szIPAddress = szIpAddress;
        m_szDeviceID = szDeviceID;
        m_szServerName = szServerName;
    }

    // Get values. Values are fixed after constructor is called
    public final String getIPAddress() {
        return m_szIPAddress;
    }

    public final int getPortNumber() {
        return m_nPortNumber;
    }

    public final String getRIPId() {
        return m_szRIPId;
    }

    public final int getCascadeChannel() {
        return m_nChannel;
    }

    public final String getDeviceID() {
        return m_szDeviceID;
    }

    public final String getServerName() {
        // Returns the display name, so an empty server name falls back to the RIP id, port or
        // default text.
        return getDisplayName();
    }

    public final String getUserName() {
        return m_szUserName;
    }

    public final String getPassword() {
        return m_szPassword;
    }

    public final int getLoginTimeOut() {
        return m_nLoginTimeOut;
    }

    public final int getTcpPortNumber() {
        return m_nTcpPortNumber;
    }
    // Get the XXX from a key:value pair that looks like: <key>:[like XXX] or
    // <key>:[like XXX
    // with more stuff]
    private String getStringParam(String szParamString) {
        // For "abc def,x" the value is "abc", cut at whichever of comma or space comes first. With
        // neither present, the rest of the string is the value.
        int nBreak1 = szParamString.indexOf(","); //$NON-NLS-1$
        int nBreak2 = szParamString.indexOf(" "); //$NON-NLS-1$

        // Find the character that marks the end of the string
        int nEnd = 0;
        if ((nBreak1 >= 0) && (nBreak2 >= 0)) {
            // Use whichever comes first
            nEnd = (nBreak1 > nBreak2) ? nBreak2 : nBreak1;
        } else if (nBreak1 >= 0) {
            nEnd = nBreak1;
        } else if (nBreak2 >= 0) {
            nEnd = nBreak2;
        } else {
            nEnd = szParamString.length();
        }

        return szParamString.substring(0, nEnd);
    }

    private int getIntParam(String szParamString) throws NumberFormatException {
        int nBreak1 = szParamString.indexOf(","); //$NON-NLS-1$
        int nBreak2 = szParamString.indexOf(" "); //$NON-NLS-1$

        // Find the character that marks the end of the string
        int nEnd = 0;
        if ((nBreak1 >= 0) && (nBreak2 >= 0)) {
            // Use whichever comes first
            nEnd = (nBreak1 > nBreak2) ? nBreak2 : nBreak1;
        } else if (nBreak1 >= 0) {
            nEnd = nBreak1;
        } else if (nBreak2 >= 0) {
            nEnd = nBreak2;
        } else {
            nEnd = szParamString.length();
        }
        // An empty or non-numeric value throws NumberFormatException, which the constructor turns
        // into ExceptionRequestFailed. A leading minus sign is accepted.
        return Integer.parseInt(szParamString.substring(0, nEnd));
    }

    // Look at the DS path string we've got, and try to come up with something
    // sane
    // to call it - what the user would probably call it, if you will
    public String getDisplayName() {
        String szServerName = m_szServerName;
        // Order of preference: explicit server name, then RIP id, then port (each with the channel
        // only when it is above 0), then the default resource text.
        if (szServerName.length() == 0) {
            if (m_szRIPId.length() > 0) {
                if (m_nChannel > 0) // cascade channel specified
                {
                    Object[] args = { m_szRIPId, Integer.toString(m_nChannel) };
                    szServerName = MessageFormat.format(RES.getString("DSPath_DISPLAY_NAME_RIP"), //$NON-NLS-1$
                            args);
                } else {
                    szServerName = m_szRIPId;
                }
            } else if (m_nPortNumber > 0) {
                if (m_nChannel > 0) {
                    Object[] args = { Integer.toString(m_nPortNumber), Integer.toString(m_nChannel) };
                    szServerName = MessageFormat.format(
                            RES.getString("DSPath_DISPLAY_NAME_PORT"), args); //$NON-NLS-1$

                } else {
                    szServerName = Integer.toString(m_nPortNumber);
                }
            } else {
                szServerName = RES.getString("DSPath_DISPLAY_NAME_DEFAULT"); //$NON-NLS-1$
            }
        }
        return szServerName;
    }

    public String toString() {
        // Uses the raw server name, not the display name.
        return m_szServerName + "_" + m_szIPAddress + "_" + m_szDeviceID + "_" + m_szRIPId + "_" + Integer.toString(m_nPortNumber) + "_"
                + Integer.toString(m_nChannel);
    }

    /**
     * IP address and RIP id are compared ignoring case. Device ID, server name, credentials and
     * timeout do not affect the result.
     */
    public boolean areEqual(DSPath path) {
        // if ip address, rip id, port number and channel number are same
        if (this.m_szIPAddress.equalsIgnoreCase(path.m_szIPAddress)
                && this.m_szRIPId.equalsIgnoreCase(path.m_szRIPId)
                && this.m_nPortNumber == path.m_nPortNumber
                && this.m_nChannel == path.m_nChannel) {
            return true;
        } else {
            return false;
        }

    }

    private String m_szIPAddress    = "";
    private int    m_nPortNumber    = 0;
    private String m_szRIPId        = "";
    private int    m_nChannel       = 0; // for DS Cascade
    private String m_szDeviceID     = "";
    private String m_szServerName   = "";
    private String m_szUserName     = "";
    private String m_szPassword     = "";
    private int    m_nLoginTimeOut  = 30;
    private int    m_nTcpPortNumber = 0;
}
