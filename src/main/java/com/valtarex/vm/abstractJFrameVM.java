package com.valtarex.vm;

import javax.swing.JFrame;

/**
 * The virtual media window as the appliance session sees it: the session reports mapping, local
 * drive and appliance state changes through these calls.
 */
public abstract class abstractJFrameVM extends JFrame
{
    protected SessionParameters m_sessionParameters;

    /** A remote drive has been mapped or unmapped */
    public abstract void listenerDiskMapping(int nRemoteDrive, boolean bMapped);

    /** A local drive has appeared */
    public abstract void listenerLocalDriveAdded();

    /** A local drive has gone */
    public abstract void listenerLocalDriveRemoved();

    public abstract void listenerLocalDriveRemoved(int nDriveNumber, boolean bIsMapped);

    /** A local drive's medium has changed */
    public abstract void listenerLocalDriveChanged();

    /** The drive has been mapped read-only */
    public abstract void setReadOnly(int nDriveNumber);

    /** Whether the appliance allows the KVM to be reserved */
    public abstract void setReserveEnabled(boolean bEnabled);

    /** Whether the target is locked */
    public abstract void setLockState(boolean bLocked);
}
