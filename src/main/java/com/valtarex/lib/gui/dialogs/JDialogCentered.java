package com.valtarex.lib.gui.dialogs;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that centres itself over its owner, or over the screen when it has none, each time it
 * is shown.
 */
public class JDialogCentered extends JDialog
{
    public JDialogCentered(Frame owner, String szTitle, boolean bModal)
    {
        super(owner, szTitle, bModal);
    }

    public void setVisible(boolean bVisible)
    {
        if (bVisible)
        {
            // A null or hidden owner centres the dialog on the screen
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(bVisible);
    }
}
