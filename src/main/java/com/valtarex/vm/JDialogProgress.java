/*
 * Shows a progress dialog for a connection attempt while a background thread counts elapsed
 * seconds once per second. The cancel button and the window's close box both only set a volatile
 * flag, which callers poll through wasCancelHit. The timer thread runs until setCloseFlag is
 * called, and when a nonzero login timeout is reached it calls setCloseFlag itself and raises the
 * flag read by isLoginTimeOut. Callers change the text with setStatus and remove the dialog with
 * terminate.
 */
package com.valtarex.vm;

import com.valtarex.lib.gui.dialogs.JDialogCentered;
import com.valtarex.lib.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JDialogProgress extends JDialogCentered
{
    private static final String CNAME = "JDialogProgress";

    static final ResourceManager RES = ResourceManager.getManager("com.valtarex.vm.Res");

    JPanel panel1 = new JPanel();
    JLabel jLabelStatus = new JLabel();
    JLabel jLabelElapsedTimeDesc = new JLabel();
    JLabel jLabelElapsedTime = new JLabel();
    JButton jButtonCancel = new JButton();
    /**
     * Both flags are volatile because they are written on one thread and read on another: the
     * event thread or the timer thread writes them, and the caller or the timer loop reads them.
     */
    volatile boolean m_bCancelHit = false;
    volatile boolean m_bCloseDlg = false;
    JPanel jPanel1 = new JPanel();
    JPanel panelControls = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    Component componentFill;
    private int m_nLoginTimeout = 0;
    private volatile boolean m_bTimeOut = false;

    public JDialogProgress(Frame frame, String title, boolean modal, int loginTimeOut)
    {
        super(frame, title, modal);
        m_nLoginTimeout = loginTimeOut;
        // With DO_NOTHING_ON_CLOSE the close box does not hide the dialog; the listener below only
        // records a cancel, and the caller decides what happens next.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                // Closing the window counts as cancel
                m_bCancelHit = true;
            }
        });
        try
        {
            jbInit();
            jLabelStatus.setText(RES.getString("JDialogProgress_CONNECTING"));
            pack();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // start thread to update elapsed time
        Runnable run = new Runnable()
        {
            // Touched only by the timer thread, so it needs no synchronization.
            int m_nElapsed = 0;

            public void run()
            {
                while (m_bCloseDlg == false)
                {
                    // The post-increment shows the count before it is increased, so the first tick
                    // displays 0. With a timeout of 3, the ticks show 0, 1 and 2; after the third
                    // tick m_nElapsed is 3, so the timeout fires about two seconds after the
                    // dialog is created.
                    final String szElapsed = m_nElapsed++ + " "
                            + RES.getString("JDialogProgress_SECONDS"); //$NON-NLS-1$
                    // The text is built on the timer thread but applied on the event dispatch
                    // thread, which is where Swing components should be changed.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            jLabelElapsedTime.setText(szElapsed);
                        }
                    });
                    // A timeout of 0 disables the limit, so only setCloseFlag ends the loop.
                    if (m_nLoginTimeout != 0 && m_nElapsed >= m_nLoginTimeout)
                    {
                        setCloseFlag();
                        m_bTimeOut = true;
                    }
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // do nothing
                    }

                }
            }
        };

        // The thread starts even if jbInit failed. Its loop ends only after setCloseFlag, and it
        // exits after its current sleep, up to about a second later.
        new Thread(run).start();
    }

    public JDialogProgress()
    {

        // No owner frame, not modal, and a timeout of 0, so this dialog never times out on its
        // own.
        this(null, "", false, 0);
    }

    /**
     * Lays out one grid: the status text spans row 0, the elapsed label and value share row 1, and
     * a strut in row 2 uses internal padding of 250 by 25 to fix the minimum size, with Cancel in
     * row 3.
     */
    private void jbInit() throws Exception
    {
        componentFill = Box.createHorizontalStrut(8);
        jLabelElapsedTime.setText("0" + " " + RES.getString("JDialogProgress_SECONDS")); //$NON-NLS-1$ //$NON-NLS-2$
        panelControls.setLayout(gridBagLayout1);
        jButtonCancel.setText(RES.getString("JDialogProgress_CANCEL"));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_bCancelHit = true;

            }
        });
        setResizable(false);
        panelControls.add(jLabelStatus, new GridBagConstraints(0, 0, 2, 1, 0.5, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
        panelControls.add(jLabelElapsedTimeDesc, new GridBagConstraints(0, 1, 1, 1, 0.5, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
        panelControls.add(jLabelElapsedTime, new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 0, 11), 0, 0));
        panelControls.add(jButtonCancel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 12, 11, 11), 0, 0));
        panelControls.add(componentFill, new GridBagConstraints(0, 2, 2, 1, 0.5, 0.5
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 250, 25));
        this.getContentPane().add(panelControls, BorderLayout.CENTER);
        setTitle(RES.getString("JDialogProgress_INITIALIZING_CONNECTION"));
        jLabelElapsedTimeDesc.setText(RES.getString("JDialogProgress_ELAPSED_TIME"));

    }

    public boolean isLoginTimeOut()
    {
        return m_bTimeOut;
    }

    public boolean wasCancelHit()
    {
        return m_bCancelHit;
    }

    public void setCloseFlag()
    {
        m_bCloseDlg = true;
    }

    public void setStatus(String szStatus)
    {
        try
        {
            // Only the status text changes; the controls were laid out once by the constructor.
            jLabelStatus.setText(szStatus);
            // Repacking lets the dialog grow so that a longer status text is not clipped.
            pack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does not set the close flag, so the timer thread keeps running unless setCloseFlag is also
     * called.
     */
    public void terminate()
    {
        setVisible(false);
        dispose();
    }

}
