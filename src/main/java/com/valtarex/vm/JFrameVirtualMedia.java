/*
 * Shows a window that lists the local drives and image files the user can map to a remote
 * appliance session, with a collapsible details table of the session's remote drives that shows
 * live byte counts and durations. start() parses the path and connects and logs in on a worker
 * thread while it watches a progress dialog. It then calls init(), which binds the session,
 * registers this window for mapping and local-drive callbacks, builds the details model and starts
 * the refresh thread. Neither table is edited in place: callbacks, drops and Add Image replace the
 * whole TableModelClient, and setRow replaces a details row's labels. Checking or clearing a Map
 * cell in the client table is what maps or unmaps a drive, and work that arrives from other
 * threads is posted to the Swing event thread.
 */
package com.valtarex.vm;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.gui.LaunchBrowserHelp;
import com.valtarex.lib.util.ResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Acts as its own DropTargetListener for both the frame and the client table; only drop() does any
 * work, and the four drag callbacks are empty.
 */
public class JFrameVirtualMedia 
extends abstractJFrameVM 
implements DropTargetListener {
	
	/**
	 * Trace context shared by most log calls in this class and its inner classes.
	 */
	static final String TRACE_CONTEXT = "VirtualMedia";
	
	private static final String CNAME = "JFrameVirtualMedia";
	
	/**
	 * Localised strings. The extension keys JFrameVirtualMedia_DOT_ISO and
	 * JFrameVirtualMedia_DOT_IMG decide which dropped, chosen or listed files count as disk
	 * images.
	 */
	static final ResourceManager	RES = ResourceManager.getManager("com.valtarex.vm.Res");

	/**
	 * Stays null until init() runs. The close handlers, the listeners, the details model and the
	 * refresh thread all read it, so those paths assume init() has already been called.
	 */
	ApplianceSession 		m_applianceSession = null;
	/**
	 * Backing list for the client table. TableModelClient row n is built from
	 * getLocalDriveByIndex(n), which is why row indexes and local drive indexes are used
	 * interchangeably throughout this class.
	 */
	LocalDrives				m_localDrives;
      
       /*
        * GUI
        */
	
	JPanel panel1 = new JPanel();

	JPanel jPanelButtons 			= new JPanel();
	/**
	 * Holds USB Reset and Reserve KVM; it is shown and hidden together with the details table.
	 */
	JPanel jPanelDetailsButtons 	= new JPanel();

	JScrollPane jScrollPaneClientView 		= new JScrollPane();
	JScrollPane jScrollPaneDetailsView 		= new JScrollPane();

	JLabel 		jLabelClientView 		= new JLabel();
	JLabel 		jLabelDetails 			= new JLabel();

	JTable jTableClientView 				= new JTable();
	JTable jTableDetailsView 				= new JTable();

	JButton jButtonExit 			= new JButton();
	JButton jButtonAddImage			= new JButton();
	JButton jButtonHelp				= new JButton();
	JButton jButtonDetails 			= new JButton();
	JButton jButtonUsbReset 		= new JButton();
	JLabel	jLabelStatusIndicator	= new JLabel();

	// Panel Managers:
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * gridBagLayout1 lays out the details buttons, gridBagLayout2 the main buttons, gridBagLayout3
	 * panel1 and gridBagLayout4 the content pane, as assigned in jbInit.
	 */
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();

	/**
	 * Starts disabled in jbInit until setReserveEnabled turns it on; its selected state is the
	 * value sent to cmdReserveKVM.
	 */
	JCheckBox jCheckBoxReserveKVM = new JCheckBox();
      
       /*
        * Specific member vars
        */
	boolean 		m_bDetailsShowing = false;
	/**
	 * Read by jbInit to decide whether a Help button is added, so it must be set before jbInit
	 * runs; null or empty means no Help button.
	 */
	String			m_szHelpURL = "";
	/**
	 * Created on the first Add Image and then kept, so later dialogs reuse the same chooser and
	 * its last folder.
	 */
	JFileChooser	m_fileChooser = null;
		
	/**
	 * Builds the window before any session exists: inLocalDrives fills the client table at once,
	 * while the details table waits for init(). bLocked sets the initial visibility of the lock
	 * icon. Any exception during setup is printed, and the partly built frame is still returned.
	 */
	public JFrameVirtualMedia(SessionParameters inSessionParams, LocalDrives inLocalDrives, boolean bLocked, String szHelpURL) {
		
		// Make this window a drop target:
		new DropTarget(this, this);
		// Drops that land on the client table are sent to the same drop() handler as drops on the
		// frame.
		new DropTarget(jTableClientView, this);

		this.m_sessionParameters = inSessionParams;

		// Local drives have been setup:
		m_localDrives = inLocalDrives;

		//set the application icon
		setIconImage(Icons.getImageIcon(Icons.ICON_VM).getImage());

		//set whether or not this panel displays locked host
		jLabelStatusIndicator.setVisible(bLocked);

		//set the url for the help page
		m_szHelpURL = szHelpURL;
		
		try {
			// jbInit reads m_szHelpURL, so it must run after the assignment above.
			jbInit();

		    // Set up client view:
			TableModelClient tableModelClient = new TableModelClient();
			// Columns are created from the model only this once. Later model swaps turn this off,
			// so the renderers and widths set below survive them.
			jTableClientView.setAutoCreateColumnsFromModel(true);
			// With auto-resize off, the widths set below are kept and the table scrolls sideways
			// instead of squeezing its columns.
			jTableClientView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTableClientView.getTableHeader().setReorderingAllowed(false);
			jTableClientView.getTableHeader().setResizingAllowed(true);
			jTableClientView.setModel(tableModelClient);
			jTableClientView.setShowHorizontalLines(false);
			jTableClientView.setShowVerticalLines(false);
			jTableClientView.setOpaque(true);

			// Client View - Drive Text:
			jTableClientView.getColumn("Text").
					setCellRenderer(new TableCellRendererClient());
			// getColumn finds columns by identifier, which for auto-created columns is the model's
			// column name. So "Text", "Map" and "ReadOnly" must match TableModelClient.columnNames
			// exactly.
			jTableClientView.getColumn("Text").setMinWidth(400);
			jTableClientView.getColumn("Text").setWidth(400);

			// Client View - Map Column:
			jTableClientView.getColumn("Map").
					setCellRenderer(new TableCellRendererClient());
			jTableClientView.getColumn("Map").setMinWidth(50);
			jTableClientView.getColumn("Map").setWidth(50);

			// Client View - Read Only Column:
			jTableClientView.getColumn("ReadOnly").
					setCellRenderer(new TableCellRendererClient());
			jTableClientView.getColumn("ReadOnly").setMinWidth(70);
			jTableClientView.getColumn("ReadOnly").setWidth(70);

			// One header renderer is shared by all three columns and picks its text from the
			// column index passed in; that index stays correct only because reordering is disabled
			// above.
			final TableHeaderRendererClient theRenderer = new TableHeaderRendererClient();
			jTableClientView.getColumn("Map").setHeaderRenderer(theRenderer);
			jTableClientView.getColumn("ReadOnly").setHeaderRenderer(theRenderer);
			jTableClientView.getColumn("Text").setHeaderRenderer(theRenderer);

			jTableClientView.setRowHeight(25);
			jTableClientView.setSelectionBackground(Color.blue);
			jTableClientView.setBackground(Color.white);
			jScrollPaneClientView.getViewport().setBackground(Color.white);
			jTableClientView.setVisible(true);
			
			// Details View:  Don't build table model until init()
			// is called:
			jTableDetailsView.setAutoCreateColumnsFromModel(true);
			jTableDetailsView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTableDetailsView.getTableHeader().setReorderingAllowed(false);
			jTableDetailsView.getTableHeader().setResizingAllowed(true);
			jTableDetailsView.setShowHorizontalLines(false);
			jTableDetailsView.setShowVerticalLines(false);
			jTableDetailsView.setBackground(java.awt.Color.white);
			jTableDetailsView.setOpaque(true);
			jTableDetailsView.setMinimumSize(new Dimension(400, 100));
			
			jScrollPaneDetailsView.getViewport().setBackground(java.awt.Color.white);

			// Packs while jbInit still has the details parts hidden, so the first size fits only
			// the client view.
			pack();

			// Closing is left to the WINDOW_CLOSING listener below, which asks for confirmation
			// when drives are mapped.
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			/*
			*
			* Setup key listeners for all the gui widgets
			*
			*/
			jTableDetailsView.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					this_DetailskeyPressed(e);
				}
			});

			// Tab handling in both tables replaces the table's own cell-to-cell Tab movement with
			// moves between the tables and the buttons.
			jTableClientView.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					this_ClientkeyPressed(e);
				}
			});

			jButtonExit.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// For Enter, getKeyChar returns the newline character, whose value equals
					// VK_ENTER, so this test matches Enter. Exit goes through WINDOW_CLOSING so
					// that the close confirmation still applies.
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						dispatchEvent(new WindowEvent(JFrameVirtualMedia.this, WindowEvent.WINDOW_CLOSING));
					}
				}
			});

			jButtonAddImage.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						actionPerformedAddImage();
					}
				}
			});

			jButtonHelp.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						Help_ActionListener();
					}
				}
			});

			jButtonDetails.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						Details_ActionListener();
					}
				}
			});

			jButtonUsbReset.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						USB_Reset_ActionListener();
					}
				}
			});

			jCheckBoxReserveKVM.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						e.consume();
						// Enter toggles the box by hand, as a click would, before the new state is
						// sent.
						if (jCheckBoxReserveKVM.isSelected()) {
							jCheckBoxReserveKVM.setSelected(false);
						} else{
							jCheckBoxReserveKVM.setSelected(true);
						}
						CheckBoxReserve_ActionListener();
					}
				}
			});

			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent arg0) {
					// Whenever the frame gains focus, it is raised in front of other windows.
					JFrameVirtualMedia.this.toFront();
					JFrameVirtualMedia.this.show();
				}

				public void focusLost(FocusEvent arg0) {                
				}

			});

			// Notification when exiting application:
			this.addWindowListener(new WindowAdapter() {

				// Terminates the session before hiding and disposing. If the user declines, the
				// window stays open and the session keeps running.
				public void windowClosing(WindowEvent e) {
					if (didUserConfirmOnClose()) {
						m_applianceSession.terminate();
						setVisible(false);
						dispose();
					}
				}
			});

		} catch(Exception e) {
			// Setup failures are only printed; the constructor still completes.
			e.printStackTrace();
		}
	}

	/**
	 * Tab from the client table goes to Exit. Shift+Tab goes back to USB Reset when details are
	 * showing, or to Details otherwise. The modifier test requires Shift alone, so Shift held with
	 * other modifiers counts as a plain Tab.
	 */
	void this_ClientkeyPressed(KeyEvent e) {
		if(e.getKeyChar() == KeyEvent.VK_TAB) {
			e.consume();
			if(e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK) {
				if(m_bDetailsShowing) {
					jButtonUsbReset.requestFocus();
				} else {
					jButtonDetails.requestFocus();
				}
			} else {
				jButtonExit.requestFocus();
			}
		} else if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_ENTER) ) {
			// Right arrow and Enter are consumed so the table does not act on them.
			e.consume();
		}
	}
	
	/**
	 * In the details table, Tab moves to USB Reset and Shift+Tab back to Details; Right arrow and
	 * Enter are swallowed as in the client table.
	 */
	void this_DetailskeyPressed(KeyEvent e) {
		if(e.getKeyChar() == KeyEvent.VK_TAB) {
			e.consume();
			if(e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK) {
				jButtonDetails.requestFocus();
			} else {
				jButtonUsbReset.requestFocus();
			}
		} else if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_ENTER) ) {
			e.consume();
		}
	}

		/**
		* User wants to close this window. If appropriate, confirm that question from them. 
		* If they desire (or there is no need for confirmation, then close the window.
		* 
		* @return true if close performed, otherwise false (when user rejected the request
		* when confirmation is involved).
		*/
		public boolean closeWindow() {
			String Context = "JFrameVirtualMedia.closeWindow";
			Trace.logInfo(TRACE_CONTEXT, Context);

			// Stays true unless the confirmation is shown and answered with anything other than
			// Yes; in that case the session is left running and the window open.
			boolean state = true;
		    if (didUserConfirmOnClose()) {
				Trace.logInfo(TRACE_CONTEXT, Context + " user confirmed to close");
		    	m_applianceSession.terminate();
		    	setVisible(false);
		    	dispose();
		    } else {
					Trace.logInfo(TRACE_CONTEXT, Context + " user rejected close");
					state = false;
		    }
		    return state;
		  }


	/**
	 * A "window closing" request has been issued, so actually close the window only if the user overrides or if the
	 * window has to be closed anyway (no mapped drives), then return true, or else do not close.
	 */
	private boolean didUserConfirmOnClose() {
	    // Starts as OK_OPTION, so with no mapped drives no dialog appears and the close goes
	    // ahead.
	    int		 		 answer = JOptionPane.OK_OPTION;
		Object[] props;

	    int numMapped = m_localDrives.getNumberOfMappedDrives();
	    // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so answering Yes passes the test
	    // below, while No or closing the dialog refuses. For example, with 2 mapped drives the
	    // message is formatted with "2" and shown.
	    if (numMapped > 0) {
	    	String msg;
	    	// The count is passed to MessageFormat as a string, so it is inserted as is, without
	    	// number formatting.
	    	props = new Object[] {"" + numMapped};	              
	    	msg = java.text.MessageFormat.format(RES.getString("JFrameVirtualMedia_MAPPED_DRIVES"),props);
	    	answer = JOptionPane.showConfirmDialog(this, 
	    			msg,
	    			RES.getString("JFrameVirtualMedia_CLOSE_PROGRAM_REQUEST"),
	    			JOptionPane.YES_NO_OPTION,
	    			JOptionPane.QUESTION_MESSAGE);
	    }
	    
	    if (answer == JOptionPane.OK_OPTION) {
	    	return true;
	    } else {
	    	return false;
	    }
	}

	/*
	 * Allow the user to DnD files into this window. We only want to deal with
	 * files of type .img or .iso.
	 */
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop(DropTargetDropEvent dtde) {
		List 	 fileList;
		File	 fileItem;
		boolean  bIsImage;
		int		 nFileType = 0;
		int 	 nSectorSize = 0;
		
		try {
	      // Only a list of files is accepted; a drag of any other flavour is rejected outright.
	      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	    	  
	          // The drop is accepted as a copy and completed before the files are checked, so the
	          // dialogs below appear after the drag has finished.
	          dtde.acceptDrop(DnDConstants.ACTION_COPY);
	          
	          // Obtain list of files dropped:
	          Transferable t = dtde.getTransferable();
	          fileList = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
	          
	          dtde.dropComplete(true);
	          
	          // Check file type:
	          for (int i = 0; i < fileList.size(); i++) {
	        	  
	        	  // Get the selected filename and add the file to the list only if it is ISO or IMG:
	        	  String szFileName = ((File)fileList.get(i)).getName();
	        	  
	        	  // Assume initially that it's invalid:
	        	  nSectorSize = 0;
	        	  
	        	  // Copy to lowercase:
	        	  szFileName = szFileName.toLowerCase();
	        		  
	        	  // Validate extension:
	        	  if ((szFileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_ISO"))) ||
	        			  (szFileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_IMG")))) {
	        		  
	        		  bIsImage = true;
	        		  
	        	  } else {
	        		  
	        		  // A file without the ISO or IMG extension only gets a message, and the loop
	        		  // goes on to the next dropped file.
	        		  bIsImage = false;
	        		  
	        		  // Display message to user:
	        		  String msg = "";
	        		  Object[] props = new Object[] {szFileName};	              
		        	  msg = java.text.MessageFormat.format(RES.getString("JFrameVirtualMedia_INVALID_FILE"), props);
		        	  JOptionPane.showMessageDialog(this, msg, RES.getString("JFrameVirtualMedia_CANNOT_ADD_FILE"), JOptionPane.INFORMATION_MESSAGE);
	        	  }
	        		  
	        	  if (bIsImage) {
	        			
	        		  // Determine file type and sector size:
	        		  if (szFileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_ISO"))) {
	        			  
	        			  // Type 5 with 2048-byte sectors for ISO and type 6 with 512-byte sectors
	        			  // for IMG are the same codes that TableModelClient later shows as ISO
	        			  // and floppy image files.
	        			  nFileType = 5;
		        		  nSectorSize = 2048;
		
	        		  } else if (szFileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_IMG"))) {

	        			  nFileType = 6;	        				
		         		  nSectorSize = 512;		        				
	        		  }
		        		  
		        	 // See if this drive is already in the list, and if not, add it:
		        	 try {
		        		 // Get the name of the image file:
		        	 	fileItem = ((File)fileList.get(i));
		        		  
		        	 	// Duplicates are matched on absolute path. A duplicate ends the whole
		        	 	// drop, so files after it in the list are not looked at.
		        	 	if (m_localDrives.isFileAlreadyInList(fileItem.getAbsolutePath())) {
		        	 		
		        			String msg = RES.getString("JFrameVirtualMedia_FILE_ALREADY_AVAILABLE_FOR_MAPPING");
		        			JOptionPane.showMessageDialog(this, msg , RES.getString("JFrameVirtualMedia_FILE_NOT_ADDED"), JOptionPane.INFORMATION_MESSAGE);
		        			return;
		        	 	
		        	 	} else {
						     // The sector count is the file length divided by the sector size,
						     // rounded down. A 1,474,560-byte IMG gives 2880 sectors of 512 bytes,
						     // and a 4,194,304-byte ISO gives 2048 sectors of 2048 bytes.
						     m_localDrives.addDriveFromImageFile(nFileType, 
						    		 							 fileItem.getAbsolutePath(),
						    		 							 nSectorSize, 
						    		 							 (int)(fileItem.length() / nSectorSize));
		        	 		bIsImage = true;
		        	 	}
		        	 	
		        	 } catch (ExceptionRequestFailed ex) {
		        		 
     		        	// Display message to user:
		        		 JOptionPane.showMessageDialog(this, 
		        				 						RES.getString("JFrameVirtualMedia_UNKNOWN_FILE_TYPE"), 
		        				 						RES.getString("JFrameVirtualMedia_CANNOT_ADD_IMAGE_FILE"),
		        				 						JOptionPane.ERROR_MESSAGE);    
		        		 // A failed add also ends processing of the remaining dropped files,
		        		 // though drives added earlier in the loop stay in the list.
		        		 return;
		        	 }
	        		
	        		/*
	        		 * If there is a handle to an image file, then add this file
	        		 * to the list.		        		  
	        		 */
		        	if (bIsImage) {
		        		
		        		// Rebuild the client view:
		        		jTableClientView.setAutoCreateColumnsFromModel(false);
		        		
		        		// The client model is rebuilt after each added file; auto column creation
		        		// is switched off first so the custom columns survive.
		        		TableModelClient table = new TableModelClient();
		        		jTableClientView.setModel(table);
		        	}
	          	}
	         }
	      } else {
          	// Anything that is not a file list leaves the drop unaccepted.
          	dtde.rejectDrop();
	      }
	    } catch (IOException io) { 
	    	// Transfer errors are only printed; drives already added from the list stay in it.
	    	io.printStackTrace();
	    } catch (UnsupportedFlavorException ufe) {
	    	ufe.printStackTrace();
	    }
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent arg0) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent arg0) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent arg0) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent arg0) {
	}

	/**
	 * Must run once, after a logged-in session exists and before the window is used. The details
	 * model's constructor blocks until the session reports it is initialised, so this call waits
	 * for it. The refresh thread is started last because it casts the details table's model, which
	 * must already be a TableModelDetails.
	 */
	public void init(final ApplianceSession inApplianceSession) {
		
		m_applianceSession = inApplianceSession;
		// Set the parent of this session
		m_applianceSession.setParent(this);

		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.init registering listeners");

		// These registrations are what lead the session to call listenerDiskMapping and the local
		// drive listeners below.
		m_applianceSession.registerDiskMappingListener(this);
		m_applianceSession.registerLocalDriveChangeListener(this);
		
        setTitle(m_applianceSession.getPath().getServerName() + RES.getString("JFrameVirtualMedia_VIRTUAL_MEDIA_SESSION"));

        // window cross-referencer
        if (m_applianceSession.getIFaceViewer() != null) {
            // The window is registered with the session's viewer, under its title, only when a
            // viewer exists.
            m_applianceSession.getIFaceViewer().registerWindow(this, getTitle(), 9);
        }

		// Set up the details view table:
		TableModelDetails tableModelDetails = new TableModelDetails();
		// Building this model polls the session every 50 ms until it is initialised, so the
		// details table gets one row per remote drive the session then reports.
		jTableDetailsView.setModel(tableModelDetails);
		
		// Row renderers:
		TableCellRendererDetails tableCellRendererDetails = new TableCellRendererDetails();
		
		// Details View - Drive Text:
		jTableDetailsView.getColumn("TargetDrive").setCellRenderer(tableCellRendererDetails);
		// Identifiers again come from the model's column names, so these strings must match
		// TableModelDetails.columnNames.
		jTableDetailsView.getColumn("TargetDrive").setMinWidth(100);
		jTableDetailsView.getColumn("TargetDrive").setWidth(100);
		
		// Details View - Mapped To Text:
		jTableDetailsView.getColumn("MappedTo").setCellRenderer(tableCellRendererDetails);
		jTableDetailsView.getColumn("MappedTo").setMinWidth(150);
		jTableDetailsView.getColumn("MappedTo").setWidth(150);
		
		// Details View - Read Bytes:
		jTableDetailsView.getColumn("ReadBytes").setCellRenderer(tableCellRendererDetails);
		jTableDetailsView.getColumn("ReadBytes").setMinWidth(75);
		jTableDetailsView.getColumn("ReadBytes").setWidth(75);
		
		// Details View - Write Bytes:
		jTableDetailsView.getColumn("WriteBytes").setCellRenderer(tableCellRendererDetails);
		jTableDetailsView.getColumn("WriteBytes").setMinWidth(75);
		jTableDetailsView.getColumn("WriteBytes").setWidth(75);
		
		// Details View - Duration:
		jTableDetailsView.getColumn("Duration").setCellRenderer(tableCellRendererDetails);
		jTableDetailsView.getColumn("Duration").setMinWidth(75);
		jTableDetailsView.getColumn("Duration").setWidth(75);

		// Header renderers:
		final TableHeaderRendererDetails tableHeaderRendererDetails = new TableHeaderRendererDetails();
		jTableDetailsView.getColumn("TargetDrive").setHeaderRenderer(tableHeaderRendererDetails);
		jTableDetailsView.getColumn("MappedTo").setHeaderRenderer(tableHeaderRendererDetails);
		jTableDetailsView.getColumn("ReadBytes").setHeaderRenderer(tableHeaderRendererDetails);
		jTableDetailsView.getColumn("WriteBytes").setHeaderRenderer(tableHeaderRendererDetails);
		jTableDetailsView.getColumn("Duration").setHeaderRenderer(tableHeaderRendererDetails);
		
		jTableDetailsView.setRowHeight(25);
		jTableDetailsView.setSelectionBackground(Color.blue);
		jTableDetailsView.setBackground(Color.white);
		jTableDetailsView.setVisible(true);
		
		// Update each REMOTE DRIVE every 100 ms:
		ThreadUpdate threadUpdate = new ThreadUpdate();
		// The thread runs only while the session is running, and no field keeps a reference to it.
		threadUpdate.start();
	}

	// Called when a remote drive has been mapped or unmapped:
	public void listenerDiskMapping(final int nRemoteDrive, final boolean bMapped) {

		// May be called off the event thread. For an unmap, the local drive tied to the remote
		// drive is looked up here, before the GUI work is queued, and its index becomes the client
		// row whose Map box is cleared. A mapping event leaves the client table alone and only
		// redraws the remote drive's details row.
		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerDiskMapping nRemoteDrive=" + nRemoteDrive + " bMapped=" + bMapped);
		
		int nRowToUncheck = -1;
		
		if (bMapped == false) {
			// Get local drive associated with remote drive:
			final LocalDrive localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(nRemoteDrive);
			if (localDrive != null) {
				nRowToUncheck = m_localDrives.getIndexOfLocalDrive(localDrive);
				Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerDiskMapping nRow=" + nRowToUncheck);
			} else {
				Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerDiskMapping localDrive == null");
			}
		}
		
		// Place processing on GUI thread:
		final int finalRowToUncheck = nRowToUncheck;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Set remote drive label accordingly:
				TableModelDetails remoteTable = (TableModelDetails)jTableDetailsView.getModel();
	    		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerDiskMapping.run nRemoteDrive=" + nRemoteDrive + " bMapped=" + bMapped);
	    		// setRow replaces the row's labels: it resets the counters to zero for a mapping
	    		// and blanks them for an unmapping.
	    		remoteTable.setRow(nRemoteDrive, bMapped);
	    		
	    		// And unmap the check box for this row (if there is one) in the client view:
	    		if (finalRowToUncheck >= 0) {
	       			// Stays -1, so nothing is unchecked, for a mapping or when no local drive was
	       			// found.
	       			TableModelClient localTable = (TableModelClient)jTableClientView.getModel();
	       			localTable.uncheckMappedDrive(finalRowToUncheck);
	    		}
			}
		});
	}

	// This listener tells us when a local drive has been added:
	public void listenerLocalDriveAdded() {
		
		// Rebuilding the model from m_localDrives picks up the new drive along with the current
		// map and read-only flags of every drive.
		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerLocalDriveAdded");
		
		// Place processing on GUI thread:
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
	    		// Turned off before setModel so the existing columns keep their renderers and
	    		// widths; the two listeners below do the same.
	    		jTableClientView.setAutoCreateColumnsFromModel(false);
				TableModelClient table = new TableModelClient();
				jTableClientView.setModel(table);
		    }
		  });
	}

	// Rebuild the client view when a local drive has been removed:
	public void listenerLocalDriveRemoved() {
		
		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerLocalDriveRemoved");
		
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
		    	jTableClientView.setAutoCreateColumnsFromModel(false);
				TableModelClient table = new TableModelClient();
				jTableClientView.setModel(table);
		    }
		  });
	}
	
	// Unused callback
	public void listenerLocalDriveRemoved(int driveNumber, boolean IsMapped) {
	}
	
	// listener for when a local drive has been changed
	public void listenerLocalDriveChanged() {
		
		Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.listenerLocalDriveChanged");
		
		// Place processing on GUI thread:
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
		    	jTableClientView.setAutoCreateColumnsFromModel(false);
				TableModelClient table = new TableModelClient();
				jTableClientView.setModel(table);
		    }
		  });
	}

	// Forces the given drive to read only in the client view
	public void setReadOnly(int driveNumber) {
		
		// Walks the client rows, since row n is local drive n, and sets the ReadOnly cell to true
		// on the first drive whose number matches. setValueAt on column 1 only stores and redraws;
		// it never maps a drive. If no row's drive has that number, nothing changes.
		TableModelClient readOnlyTable = (TableModelClient)jTableClientView.getModel();
		int nRowCount = readOnlyTable.getRowCount();

		for (int counter = 0; counter < nRowCount; counter++) {

			LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(counter);
			if (localDrive != null) {
				
				// Is this the drive we're looking for?
				if (localDrive.getDriveNumber() == driveNumber) {
					
					// Make read only column checked:
					readOnlyTable.setValueAt(new Boolean(true), counter, 1);

					// Break out of loop:
					break;
				}
			}
		}
	}
	
	// Enables or disables the reserve KVM checkbox
	public void setReserveEnabled(boolean enabled) {
	     // jbInit starts the checkbox disabled, and only this call changes that.
	     jCheckBoxReserveKVM.setEnabled(enabled);
	}
	
	// Shows or hides the locked indicator
	public void setLockState(final boolean bLocked)  {
		// Posted to the event thread. pack() resizes the non-resizable frame, because showing or
		// hiding the icon changes the width of the header row.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	jLabelStatusIndicator.setVisible(bLocked);
		    	pack();
		    }
		  });
		
	}
	
	/**
	 * Lays out panel1 as a grid: row 0 holds the client label and lock icon, row 1 the client
	 * table and main buttons, and rows 2 and 3 the details label, table and details buttons. The
	 * details parts are added but hidden, for Details_ActionListener to reveal. The negative
	 * internal padding makes the scroll panes smaller than their preferred size.
	 */
	private void jbInit() throws Exception {
		this.setResizable(false);
		panel1.setLayout(gridBagLayout3);
		jPanelButtons.setLayout(gridBagLayout2);
		jPanelDetailsButtons.setLayout(gridBagLayout1);
		
		jLabelClientView.setText(RES.getString("JFrameVirtualMedia_CLIENT_VIEW"));
		jLabelDetails.setText(RES.getString("JFrameVirtualMedia_DETAILS"));
		
		jButtonExit.setText(RES.getString("JFrameVirtualMedia_EXIT"));
		jButtonExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicking Exit posts WINDOW_CLOSING instead of disposing directly, so the close
				// listener and its confirmation decide.
				dispatchEvent(new WindowEvent(JFrameVirtualMedia.this, WindowEvent.WINDOW_CLOSING));
			}});

		jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
		jLabelStatusIndicator.setToolTipText(RES.getString("JFrameVirtualMedia_LOCKED"));

		jButtonAddImage.setText(RES.getString("JFrameVirtualMedia_ADD_IMAGE"));
		jButtonAddImage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPerformedAddImage();
		}});
		
		jButtonHelp.setText(RES.getString("JFrameVirtualMedia_HELP"));
		jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Help_ActionListener();
		}});
		
		jButtonDetails.setText(RES.getString("JFrameVirtualMedia_DETAILS"));
		jButtonDetails.setHorizontalTextPosition(JButton.LEFT);
				
		// A missing arrow image is only logged, and the button then has text without an icon.
		try {
			ImageIcon downArrowIcon = new ImageIcon(JFrameVirtualMedia.class.getResource("images/dnarrow.gif"));
			jButtonDetails.setIcon(downArrowIcon);
		} catch(Exception ex) {
			Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
		}
		
		jCheckBoxReserveKVM.setEnabled(false);
		
		jButtonDetails.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Details_ActionListener();
		}});
		
		jCheckBoxReserveKVM.setText(RES.getString("JFrameVirtualMedia_RESERVE"));
		jCheckBoxReserveKVM.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CheckBoxReserve_ActionListener();
		}});

		jButtonUsbReset.setText(RES.getString("JFrameVirtualMedia_USB_RESET"));
		jButtonUsbReset.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				USB_Reset_ActionListener();
		}});
		
		this.getContentPane().setLayout(gridBagLayout4);
		this.getContentPane().add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, -1));
		
		panel1.add(jScrollPaneClientView, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 6, 0), -66, -300));
		panel1.add(jLabelClientView, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 19, 0, 295), 38, 1));
		panel1.add(jLabelStatusIndicator, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 9, 0, 0), 10, 1));
		panel1.add(jPanelButtons, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 12), 0, 0));
		
		jScrollPaneClientView.getViewport().add(jTableClientView, null);
		jScrollPaneDetailsView.getViewport().add(jTableDetailsView, null);

		jPanelButtons.add(jButtonExit, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 6, 0, 2), 45, 0));
		jPanelButtons.add(jButtonAddImage, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 2), 21, 0));
		// Without a help URL, grid row 3 stays empty and Details keeps row 4.
		if (m_szHelpURL != null && m_szHelpURL.length() > 0)
			jPanelButtons.add(jButtonHelp, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 2), 41, 0));
		
		jPanelButtons.add(jButtonDetails, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 19, 2), 13, 0));	
		
		// The details parts are hidden before they are added, so the first pack() ignores them.
		jScrollPaneDetailsView.setVisible(false);
		jLabelDetails.setVisible(false);
		jPanelDetailsButtons.setVisible(false);
		jButtonUsbReset.setVisible(false);
		jCheckBoxReserveKVM.setVisible(false);
		panel1.add(jScrollPaneDetailsView, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 18, 0), -66, -317));
		panel1.add(jLabelDetails, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 19, 0, 316), 40, 1));
		panel1.add(jPanelDetailsButtons, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		
		jPanelDetailsButtons.add(jButtonUsbReset, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(24, 6, 0, 2), 23, 0));
		jPanelDetailsButtons.add(jCheckBoxReserveKVM, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 8, 2), 7, 0));
	}
	
	/**
	 * Loads the help bundle afresh each time and opens its contents page in the default browser. A
	 * failure in either step is only logged, and no dialog is shown.
	 */
	private void Help_ActionListener() {
	    ResourceBundle helpBundle = null;
	    
	    try {
	        Trace.logInfo("Help", "Loading Help.properties resource bundle");
	        helpBundle = ResourceBundle.getBundle("com.valtarex.vm.Help");
	        Trace.logInfo("Help", "Successfully loaded Help.properties");
	    } catch (Exception e) {
	    	Trace.logError("Help", "FAILED TO LOAD com.valtarex.vm.Help");
	    }
	    
		try {
	        LaunchBrowserHelp.showPage(helpBundle.getString("IDH_HELP_CONTENTS_AND_INDEX"));
		} catch (Exception e) {
	        Trace.logError("Help", "Failed to launch default browser", e);
		}
	}
		
	/**
	 * Sends the checkbox's current state. On failure the box keeps its new state, and a literal,
	 * unlocalised message is shown.
	 */
	private void CheckBoxReserve_ActionListener() {
		try {
			m_applianceSession.cmdReserveKVM(jCheckBoxReserveKVM.isSelected());
		} catch(Exception ex) {
			Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, "Reserve KVM failed", "Reserve KVM Failed", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Asks before resetting. Yes equals OK_OPTION, so it proceeds; any other answer does nothing.
	 * Only an IOException from the reset is reported to the user.
	 */
	private void USB_Reset_ActionListener() {
		int n;
		n = JOptionPane.showConfirmDialog(this, RES.getString("JFrameVirtualMedia_RESETTING_USB_CONNECTION"), 
				RES.getString("JFrameVirtualMedia_USB_RESET_SELECTED"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (n == JOptionPane.OK_OPTION) {
			// Perform USB reset:
			try {
				m_applianceSession.cmdUsbReset((short) -1);
			} catch (IOException ex) {
				Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
		        JOptionPane.showMessageDialog(this, RES.getString("JFrameVirtualMedia_USB_RESET_FAILED"), 
		        		RES.getString("JFrameVirtualMedia_OPERATION_FAILED"),
		   			   JOptionPane.INFORMATION_MESSAGE );
			}
		}
	}
	
	/**
	 * Toggles the details section. m_bDetailsShowing also steers Shift+Tab from the client table,
	 * so it must flip together with the visibility. pack() resizes the fixed-size frame to fit the
	 * new content.
	 */
	private void Details_ActionListener() {
		
		if(m_bDetailsShowing) {
			jScrollPaneDetailsView.setVisible(false);
			jLabelDetails.setVisible(false);
			jPanelDetailsButtons.setVisible(false);
			jButtonUsbReset.setVisible(false);
			jCheckBoxReserveKVM.setVisible(false);
			
			try {
				ImageIcon downArrowIcon = new ImageIcon(JFrameVirtualMedia.class.getResource("images/dnarrow.gif"));
				jButtonDetails.setIcon(downArrowIcon);
			} catch(Exception ex) {
				Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
			}
			pack();
			m_bDetailsShowing = false;
		} else {	
			jScrollPaneDetailsView.setVisible(true);
			jLabelDetails.setVisible(true);
			jPanelDetailsButtons.setVisible(true);
			jButtonUsbReset.setVisible(true);
			jCheckBoxReserveKVM.setVisible(true);
			
			try {
				ImageIcon upArrowIcon = new ImageIcon(JFrameVirtualMedia.class.getResource("images/uparrow.gif"));
				jButtonDetails.setIcon(upArrowIcon);
			} catch(Exception ex) {
				Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
			}
			pack();
			m_bDetailsShowing = true;
		}
	}

	/**
	 * When the resource cannot be loaded, the exception is logged and null is returned.
	 */
	private ImageIcon loadIcon(String strIcon) {
		
		ImageIcon icon = null;
		
		try {
			icon = new ImageIcon(JFrameVirtualMedia.class.getResource(strIcon));

			if(icon == null){
				Trace.logError("VirtualMediaTrace", "Failed to load icon " + strIcon);
			}

      } catch(Exception ex){
          Trace.logError("VirtualMediaTrace", "Failed to load icon " + strIcon, ex);
      }
      
      return icon;
	}


	/**
	* @param nTotalSeconds time in seconds
	* 
	*/
	private String timeFormat(int nTotalSeconds){
		String szDuration = "";
		// Splits the seconds into hours, minutes and seconds, each padded to at least two digits.
		// For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01, 02 and 05 joined
		// by the localised separator. Hours above 99 print in full, so 360000 seconds gives 100
		// hours.
		int nHours = nTotalSeconds / 3600;
		int nMinutes = (nTotalSeconds - (nHours * 3600)) / 60;
		int nSeconds = nTotalSeconds - ((nHours * 3600) + (nMinutes * 60));
		
		String szTimeSeparator = RES.getString("JFrameVirtualMedia_TIME_SEPARATOR");
		
		szDuration =  (nHours > 9) ? (nHours+"")  : ("0"+nHours);
		szDuration += szTimeSeparator;
		szDuration += (nMinutes > 9) ? (nMinutes+"")  : ("0"+nMinutes);
		szDuration += szTimeSeparator;
		szDuration += (nSeconds > 9) ? (nSeconds+"")  : ("0"+nSeconds);
		
		return (szDuration);
	}

	private void actionPerformedAddImage() {

		// Created lazily and then reused across calls.
		if (m_fileChooser == null) {
			m_fileChooser = new JFileChooser();
		}

		// Bring up dialog and preset filter to only show image files:
		m_fileChooser.setFileFilter(new FileFilterISO());
		// The dialog is shown with no parent, so it is not tied to this frame.
		int state = m_fileChooser.showOpenDialog(null);
	    
		m_fileChooser.setAcceptAllFileFilterUsed(false);

		// If cancelled, do nothing:
		if (state == JFileChooser.APPROVE_OPTION) {
			// Open up the file and build the LocalDrive object:
			File selectedFile = m_fileChooser.getSelectedFile();
			int nSectorSize = 0;
			int nFileType = -1;

			// The extension is checked again because the user can type any name in the chooser;
			// the filter only limits what is listed.
			if (selectedFile.getName().toLowerCase().endsWith(RES.getString("JFrameVirtualMedia_DOT_ISO"))) {
				nFileType = 5;
				nSectorSize = 2048;

			} else if (selectedFile.getName().toLowerCase().endsWith(RES.getString("JFrameVirtualMedia_DOT_IMG"))) {
				nFileType = 6;
				nSectorSize = 512;

			} else {

				// Display message to user:
				JOptionPane.showMessageDialog(this, RES.getString("JFrameVirtualMedia_UNKNOWN_FILE_TYPE"), RES.getString("JFrameVirtualMedia_CANNOT_ADD_IMAGE_FILE"), JOptionPane.ERROR_MESSAGE);     

				return;
			}
				
				// See if this drive is already in the list, and if not, add it:
					if (m_localDrives.isFileAlreadyInList(selectedFile.getAbsolutePath())) {
						// A path already in the list is refused with a message, and nothing is
						// added.
						String msg = RES.getString("JFrameVirtualMedia_FILE_ALREADY_AVAILABLE_FOR_MAPPING");
						JOptionPane.showMessageDialog(this, msg , RES.getString("JFrameVirtualMedia_FILE_NOT_ADDED"), JOptionPane.INFORMATION_MESSAGE);
						return;
					}

					try {
					     // The sector count is worked out as in drop(): the length divided by 2048
					     // or 512, rounded down. The client view is rebuilt only when the add
					     // succeeds.
					     m_localDrives.addDriveFromImageFile(nFileType, 
					    		 							 selectedFile.getAbsolutePath(), 
					    		 							 nSectorSize, 
					    		 							 (int)(selectedFile.length() / nSectorSize));
					
					// Rebuild the client view:
					jTableClientView.setAutoCreateColumnsFromModel(false);
					
					TableModelClient table = new TableModelClient();
					jTableClientView.setModel(table);
					} catch (ExceptionRequestFailed ex) {
						// Display message to user:
						JOptionPane.showMessageDialog(this, RES.getString("JFrameVirtualMedia_UNKNOWN_FILE_TYPE"), RES.getString("JFrameVirtualMedia_CANNOT_ADD_IMAGE_FILE"), JOptionPane.ERROR_MESSAGE);
						return;
					}
		}  // if user clicked open
	}

	/*
	 * Main
	 * 
	 */
	public static void main(String[] args) {
	
		/* set this program up with the native look and feel */
		try {
			// If the system look and feel cannot be set, main returns without opening a window.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			return;
		}
		
		try {
		ResourceBundle helpBundle = ResourceBundle.getBundle("com.valtarex.vm.Help");
		// The first argument is the session path; with none, start() throws and the error branch
		// below reports it. The help URL comes from the Help bundle's contents entry.
		JFrameVirtualMedia vm = start((args.length > 0) ? args[0] : null, helpBundle.getString("IDH_HELP_CONTENTS_AND_INDEX"));
		// The program ends with its window:
		vm.addWindowListener(new WindowAdapter() {
			// windowClosed fires after dispose(), so the program exits once a confirmed close has
			// run.
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		
		} catch (Exception e) {
			// Any failure, including the reason text built by start(), is printed, shown in a
			// dialog, and ends the program with status 1.
			System.out.println(e.getMessage());
			JOptionPane.showMessageDialog(null, e.getMessage(), RES.getString("JFrameVirtualMedia_CONNECTION_FAILED"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Parses the DS path, builds the local drives and the window, and connects the session while
	 * a progress dialog counts the seconds; Cancel or the path's login timeout abandons it. Then
	 * the window is initialised and shown.
	 * 
	 * @throws ExceptionRequestFailed naming the reason when no window can be opened
	 */
	static JFrameVirtualMedia start(String szPath, String szHelpURL) throws ExceptionRequestFailed {
		if (szPath == null) {
			throw new ExceptionRequestFailed(RES.getString("JFrameVirtualMedia_NO_PATH"));
		}
		DSPath path;
		try {
			// An invalid path is rethrown with its reason wrapped in the localised invalid-path
			// message.
			path = new DSPath(szPath);
		} catch (ExceptionRequestFailed e) {
			throw new ExceptionRequestFailed(java.text.MessageFormat.format(RES.getString("JFrameVirtualMedia_INVALID_PATH"), new Object[] {e.getMessage()}));
		}
		
		LocalDrives localDrives = new LocalDrives(false);

		// The window is built before the session so it can parent the progress dialog. It stays
		// hidden until init(), and no session parameters are given.
		JFrameVirtualMedia vm = new JFrameVirtualMedia(null, localDrives, false, szHelpURL);	
		final ApplianceSession session = new ApplianceSession(path, localDrives);
		// The path's login timeout is handed to the dialog, which reports its expiry through
		// isLoginTimeOut().
		final JDialogProgress progress = new JDialogProgress(vm, RES.getString("JDialogProgress_INITIALIZING_CONNECTION"), false, path.getLoginTimeOut());
		progress.setVisible(true);
		
		// Connect and log in on a thread of their own, so this thread can watch the dialog:
		final ExceptionRequestFailed[] failure = new ExceptionRequestFailed[1];
		// A one-element array carries the thread's failure back, since an anonymous class can only
		// capture final locals.
		Thread connectThread = new Thread(new Runnable() {
			public void run() {
				try {
					session.connect();
					// The status text is changed on the event thread because the dialog is a Swing
					// component.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progress.setStatus(RES.getString("JDialogProgress_LOGGING_IN"));
						}
					});
					session.login();
				} catch (ExceptionRequestFailed e) {
					failure[0] = e;
				}
			}
		});
		connectThread.start();
		
		String szAbandoned = null;
		// Polls every 100 ms. The loop ends when the connect thread finishes or when Cancel or the
		// timeout sets a reason. Cancel is checked first, so if both hold, the cancel message is
		// the one used.
		while (connectThread.isAlive() && szAbandoned == null) {
			if (progress.wasCancelHit()) {
				szAbandoned = RES.getString("JFrameVirtualMedia_CONNECTION_CANCELLED");
			} else if (progress.isLoginTimeOut()) {
				Object[] props = new Object[] {"" + path.getLoginTimeOut()};
				szAbandoned = java.text.MessageFormat.format(RES.getString("JFrameVirtualMedia_LOGIN_TIMED_OUT"), props);
			} else {
				try {
					connectThread.join(100);
				} catch (InterruptedException ie) {
					;
				}
			}
		}
		// The dialog is closed whichever way the loop ended.
		progress.setCloseFlag();
		progress.terminate();
		
		// An abandon reason takes precedence over a connect or login failure when choosing what to
		// throw. In either case the session is terminated and the hidden window disposed first.
		if (szAbandoned != null || failure[0] != null) {
			Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.start abandoned: " + ((szAbandoned != null) ? szAbandoned : failure[0].getMessage()));
			session.terminate();
			vm.dispose();
			throw (szAbandoned != null) ? new ExceptionRequestFailed(szAbandoned) : failure[0];
		}
		
		// Only a session that connected and logged in reaches init(), which then waits for the
		// session's own initialisation before building the details view.
		vm.init(session);
		vm.setVisible(true);
		return vm;
	}

	/**
	 * Limits the Add Image chooser to folders and to files whose lower-case names end in the
	 * localised ISO or IMG extension.
	 */
	public class FileFilterISO extends FileFilter {
		
		/**
		 * A file meets criteria if it is a directory or if it ends in .iso or .img
		 * @param file
		 * @return
		 */
		public boolean accept(File file) {
			// Hidden entries are refused before the directory test, so hidden folders are not
			// listed, while other folders are, so the user can browse into them.
			if (file.isHidden()) {
				return false;
			} else if (file.isDirectory()) {
				return true;
			} else {
				String fileName = file.getName().toLowerCase(); 
				if (fileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_ISO"))) {
					return true;
				} else if (fileName.endsWith(RES.getString("JFrameVirtualMedia_DOT_IMG"))) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Descriptive name to appear when choosing file type
		 * @return a description of what this filter will choose
		 */
		public String getDescription() {
			return(RES.getString("JFrameVirtualMedia_DISK_IMAGE_FILE_ISO_IMG"));
		}
	}
	
	// Main job of this thread is to update details on bytes in/out and duration
	private class ThreadUpdate extends Thread {

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			// Each inner pass sleeps 100 ms and then posts a refresh. After ten passes the outer
			// loop starts another ten, and both loops end once isSessionRunning() returns false.
			// Interrupts are ignored, so the thread stops only when the session does.
			while (m_applianceSession.isSessionRunning()) {
				
				int nCycles = 1000 / 100;
				
				while (m_applianceSession.isSessionRunning()  && (nCycles-- > 0)) {
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						;
					}
					
					// Set remote drive contents and duration accordingly, on the event thread, which
					// paints the table and rebuilds its rows in setRow:
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Runs on the event thread and edits the labels stored in the details
							// model in place; fireTableCellUpdated makes the table repaint each
							// changed cell.
							TableModelDetails model = (TableModelDetails)jTableDetailsView.getModel();
					    		
							for (int counter = 0; counter < m_applianceSession.getNumberRemoteDrives(); counter++) {
					    	
								// Only update mapped drives:
								if (m_localDrives.getRemoteDriveToLocalDriveMapping(counter) != null) {
									// Unmapped rows are skipped and keep the blank labels setRow
									// gave them.
									int duration = m_applianceSession.getDuration(counter);
									long bytesRead = m_applianceSession.getBytesRead(counter);
									long bytesWritten = m_applianceSession.getBytesWritten(counter);
						    
								   // Update bytes read:
								   JLabel label = (JLabel)model.getValueAt(counter, 2);
								   // Counts of a million or more are shown as whole millions plus
								   // thousands padded to three digits, e.g. 1,234,567 gives "1.234M" and
								   // 1,050,000 gives "1.050M". Smaller counts are shown in full.
								   if (bytesRead >= 1000000) {
									   label.setText("" + (bytesRead / 1000000) + "." + String.format("%03d", (bytesRead % 1000000) / 1000) + "M");   
								   } else {						    
									   label.setText("" + bytesRead);
								   }
								   model.fireTableCellUpdated(counter, 2);
						    
								   // Update bytes written:
								   label = (JLabel)model.getValueAt(counter, 3);
								   if (bytesWritten >= 1000000) {
									   label.setText("" + (bytesWritten / 1000000) + "." + String.format("%03d", (bytesWritten % 1000000) / 1000) + "M");   
								   } else {						    
									   label.setText("" + bytesWritten);
								   }   
								   model.fireTableCellUpdated(counter, 3);
						    
								   // Update duration:
								   label = (JLabel)model.getValueAt(counter, 4);
								   // The duration is formatted by timeFormat as padded hours,
								   // minutes and seconds.
								   label.setText(timeFormat(duration));
								   model.fireTableCellUpdated(counter, 4);
								}  // if drive is mapped
							} // for remote drives
						}
					});
				}
			}   
		}
	}
	
	/**
	 * Holds one row per remote drive, with five columns of JLabels that TableCellRendererDetails
	 * draws directly. Rows change only through setRow and the refresh thread; the table itself
	 * cannot edit them.
	 */
	public class TableModelDetails extends AbstractTableModel {
		
	    private String[] 	columnNames = {"TargetDrive", "MappedTo", "ReadBytes", "WriteBytes", "Duration"}; 
	    private Object[][] 	dataVirtualMappings;
		
	    // Build the remote drive table once the session has been initialized:
	    public TableModelDetails() {
	    	
	    	// The constructor blocks the calling thread, polling every 50 ms with interrupts
	    	// ignored, until the session reports it is initialised; init() is where it is built.
	    	int nRemoteDrive;
	    	int nTotalRemoteDrives;
	    	
		    // Wait until the session has been initialized:
		    while (!(m_applianceSession.hasSessionBeenInitialized())) {
		    	try {
		    		Thread.sleep(50);
		    	} catch (InterruptedException ie) {
		    		;
		    	}
		    }
		    
		    // Get number of remote drives:
		    nTotalRemoteDrives = m_applianceSession.getNumberRemoteDrives();
		    
		    // The row count is fixed when the model is built, so a different number of remote
		    // drives would need a new model.
		    dataVirtualMappings = new Object[nTotalRemoteDrives][5];
		    
		    for (nRemoteDrive = 0; nRemoteDrive < nTotalRemoteDrives; nRemoteDrive++) {
		    
		    	// Every row starts out unmapped.
		    	setRow(nRemoteDrive, false);
		    }
	    }
	    
		public int getColumnCount() {
			return columnNames.length;
		}
		
        public int getRowCount() {
            return dataVirtualMappings.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return dataVirtualMappings[row][col];
        }

        public Class getColumnClass(int c) {
            // Takes each column's class from the value in row 0; every value this model stores is
            // a JLabel.
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
        	return false;
        }
        
        /**
         * Does nothing: the table never edits these cells, because isCellEditable returns false.
         */
        public void setValueAt(Object value, int row, int col) {
        }
        
        // Set a row in the remote drive list:
        public void setRow(int nRemoteDrive, boolean isMapped) {
        	
        	int nIcon = Icons.ICON_FLOPPY;
        	String szLocalDriveType = "";
        	String szRemoteDriveType = "";
        	int nRemoteDriveType;
        	int nLocalDriveType;
        	
        	// Get remote drive type which host has requested we map to:
        	nRemoteDriveType = m_applianceSession.getRemoteDriveType(nRemoteDrive);
	         
        	// A remote type that matches none of the three constants leaves the target drive text
        	// empty.
        	if (nRemoteDriveType == ApplianceSession.REMOTE_CD) {
	        	szRemoteDriveType = RES.getString("JFrameVirtualMedia_VIRTUAL_CD");
	        } else if (nRemoteDriveType == ApplianceSession.REMOTE_FLOPPY) {
	        	szRemoteDriveType = RES.getString("JFrameVirtualMedia_VIRTUAL_FLOPPY");	        	
			} else if (nRemoteDriveType == ApplianceSession.REMOTE_GENERIC) {
			 	 szRemoteDriveType = RES.getString("JFrameVirtualMedia_GENERIC");	 
			}
			 
			dataVirtualMappings[nRemoteDrive][0] = new JLabel(szRemoteDriveType);

			// Set each column accordingly:
			if (isMapped) {
            	// Get local drive that maps to this remote drive:
				LocalDrive localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(nRemoteDrive);
				// A mapped row requires the session to know the local drive for this remote drive.
				// The local type code picks the icon and label, and codes outside 1 to 4 keep the
				// floppy icon with an empty type.
				nLocalDriveType = localDrive.getType();
				
        		// Determine local drive type:
				if (nLocalDriveType == 2) {
					nIcon = Icons.ICON_CDDRIVE;
					szLocalDriveType = RES.getString("JFrameVirtualMedia_COMPACT_DISK");

				} else if (nLocalDriveType == 1) {
					nIcon = Icons.ICON_FLOPPY;
					szLocalDriveType = RES.getString("JFrameVirtualMedia_FLOPPY");

				} else if (nLocalDriveType == 3) {
					nIcon = Icons.ICON_REMOVEABLEDISK;
					szLocalDriveType = RES.getString("JFrameVirtualMedia_HARD_DISK");

				} else if (nLocalDriveType == 4) {
					nIcon = Icons.ICON_REMOVEABLEDISK;
					szLocalDriveType = RES.getString("JFrameVirtualMedia_GENERIC");	
				}

				dataVirtualMappings[nRemoteDrive][1] = new JLabel(localDrive.getName() + " - " + szLocalDriveType, 
	                				   			  				 Icons.getIcon(nIcon),
	                				   			  				 JLabel.LEFT);
				// Counters restart at zero for a new mapping, and ThreadUpdate overwrites them
				// while the drive stays mapped.
				dataVirtualMappings[nRemoteDrive][2] = new JLabel("0");
				dataVirtualMappings[nRemoteDrive][3] = new JLabel("0");
				dataVirtualMappings[nRemoteDrive][4] = new JLabel(RES.getString("JFrameVirtualMedia_ZERO_ZERO_ZERO"));
				
			} else {
				dataVirtualMappings[nRemoteDrive][1] = new JLabel(RES.getString("JFrameVirtualMedia_NOT_MAPPED"));
				dataVirtualMappings[nRemoteDrive][2] = new JLabel("");
				dataVirtualMappings[nRemoteDrive][3] = new JLabel("");
				dataVirtualMappings[nRemoteDrive][4] = new JLabel("");
			}
            // Update events tell the table to repaint the replaced cells.
            fireTableCellUpdated(nRemoteDrive, 1);
            fireTableCellUpdated(nRemoteDrive, 2);
            fireTableCellUpdated(nRemoteDrive, 3);
            fireTableCellUpdated(nRemoteDrive, 4);
        }
	}
	    
	/**
	 * Returns the stored JLabel itself, recoloured for selection, so text changes made by
	 * ThreadUpdate show on the next paint. Any value that is not a JLabel renders as null.
	 */
	public class TableCellRendererDetails implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int nRow, int nCol) {
			
			JLabel label;
			
			if (obj instanceof JLabel) {
				
				label = (JLabel)obj;
				label.setOpaque(true);
				label.setBackground(isSelected ? Color.blue  :Color.white);
				label.setForeground(isSelected ? Color.white :Color.blue);
				label.setIconTextGap(5);
				return label;
			} else {
				return null;
			}
		}
	}

	/**
	 * A single JLabel is reused for every details header cell, with its text chosen by the column
	 * index. Column indexes beyond 4 keep whatever text was set last.
	 */
	public class TableHeaderRendererDetails extends JLabel implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected,boolean hasFocus, int row, int column) {
			
			if (column == 0) {
			    setText(RES.getString("JFrameVirtualMedia_TARGET_DRIVE"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 1 ) {
			   	setText(RES.getString("JFrameVirtualMedia_MAPPED_TO"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 2) {
			    setText(RES.getString("JFrameVirtualMedia_READ_BYTES"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 3) {
			    setText(RES.getString("JFrameVirtualMedia_WRITE_BYTES"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 4) {
			    setText(RES.getString("JFrameVirtualMedia_DURATION"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			}
			return this;
		}
	}

	/**
	 * Works the same way for the client headers; Map and Read Only get centred text and a raised
	 * border.
	 */
	public class TableHeaderRendererClient extends JLabel implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected,boolean hasFocus, int row, int column) {
			
			if (column == 0) {
				setText(RES.getString("JFrameVirtualMedia_MAPPED"));
				setHorizontalAlignment(JLabel.CENTER);
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 1 ) {
				setText(RES.getString("JFrameVirtualMedia_READ_ONLY"));
				setHorizontalAlignment(JLabel.CENTER);
				setBorder(BorderFactory.createRaisedBevelBorder());
			} else if (column == 2 ) {
				setText(RES.getString("JFrameVirtualMedia_DRIVE"));
				setBorder(BorderFactory.createRaisedBevelBorder());
			}
			return this;
		}
	}
	
	// Table model for client view that lists drives available for mapping:
	public class TableModelClient extends AbstractTableModel {
		
	    /**
	     * Only these three columns are shown, since getColumnCount follows this array and not the
	     * width of the row arrays.
	     */
	    private String[] 	columnNames = {"Map", "ReadOnly", "Text"}; 
	    private Object[][] 	dataVirtualMappings;
		
	    public TableModelClient() {
		    int nRow;
		    int nDrives;
		    int nIcon;
		    int nType;
		    String szDriveType;
		    LocalDrive localDrive;
		    
		    nDrives = m_localDrives.getNumberLocalDrives();
		    
	    	// Each row is five slots wide: slots 0 to 2 are the shown cells, slot 3 is not filled,
	    	// and slot 4 keeps the LocalDrive for getLocalDrive().
	    	dataVirtualMappings = new Object[nDrives][5];
		      
	    	for (nRow = 0; nRow < nDrives; nRow++) {

		       localDrive = m_localDrives.getLocalDriveByIndex(nRow);

		       nIcon = Icons.ICON_FLOPPY;
		       szDriveType = "";
		       // Type codes here are 1 floppy, 2 CD, 3 removable disk, 5 ISO image and 6 floppy
		       // image. Any other code keeps the floppy icon with an empty type text.
		       nType = localDrive.getType();
		    	   
		       // Determine local drive type:
		       if (nType == 2) {
		           nIcon = Icons.ICON_CDDRIVE;
		           szDriveType = RES.getString("JFrameVirtualMedia_COMPACT_DISK");

		       } else if (nType == 1) {
		    	   nIcon = Icons.ICON_FLOPPY;
		    	   szDriveType = RES.getString("JFrameVirtualMedia_FLOPPY");

		       } else if (nType == 3) {
		    	   nIcon = Icons.ICON_REMOVEABLEDISK;
		    	   szDriveType = RES.getString("JFrameVirtualMedia_REMOVABLE_DISK");

		       } else if (nType == 5) {
		    	   nIcon = Icons.ICON_CDDRIVE;
		    	   szDriveType = RES.getString("JFrameVirtualMedia_ISO_IMAGE_FILE");
		    	   
		       } else if (nType == 6) {
		    	   nIcon = Icons.ICON_FLOPPY;
		    	   szDriveType = RES.getString("JFrameVirtualMedia_FLOPPY_IMAGE_FILE");
		       }

		       Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.TableModelClient nRow=" + nRow + " isMapped=" + localDrive.isMapped() + " isReadOnly=" + localDrive.isReadOnly() + " name=" + localDrive.getName());
		       
		       // Build the table row:
		       dataVirtualMappings[nRow][0] = new Boolean(localDrive.isMapped());
		       // The map and read-only flags are copied from the drive when the model is built,
		       // which is why the listeners rebuild the whole model when drives change.
		       dataVirtualMappings[nRow][1] = new Boolean(localDrive.isReadOnly());
		       dataVirtualMappings[nRow][2] = new JLabel(localDrive.getName() + " - " + szDriveType,
		    		    									 Icons.getIcon(nIcon),
		    		    	                                 JLabel.LEFT);
		       dataVirtualMappings[nRow][4] = localDrive;
	    	}
	    }
	    
		public int getColumnCount() {
			return columnNames.length;
		}
		
        public int getRowCount() {
            return dataVirtualMappings.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return dataVirtualMappings[row][col];
        }

        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        /**
         * JTable asks this when the user starts an edit. The Map cell is always editable. The Read
         * Only cell is refused when the drive is read only or when this row's Map cell is checked,
         * and the refusal posts a message explaining why. Drive text cannot be edited.
         */
        public boolean isCellEditable(final int nRow, int nColumn) {
        	
        	// Map column is always dynamically editable:
        	if (nColumn == 0) {
        		return true;
    		} else if (nColumn == 1) {

    			// If drive is read only, or if drive is mapped, then disallow editing
        		// of read only cell by displaying message box:
        		if ((m_localDrives.getLocalDriveByIndex(nRow).isReadOnly()) ||
        				(((Boolean)dataVirtualMappings[nRow][0]).booleanValue())) {
    				
        			// Place processing on GUI thread:
            		SwingUtilities.invokeLater(new Runnable() {
            		    public void run() { 
                    		// Display message to user as to why they can't edit the read only flag for this drive:
                    		String msg = "";
                    		
                        	LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(nRow);
                        	
                        	// CD drives and ISO images get the CD message and floppy images their
                        	// own. Other drives get the mapped message or the administrator
                        	// message, depending on whether they are mapped.
                        	int nType = localDrive.getType();

                        	// Determine local drive type:
                        	if (nType == 2 || nType == 5) {
                        		msg = RES.getString("JFrameVirtualMedia_CDS_ALWAYS_READ_ONLY"); 
                        		
                        	} else if (nType == 6) {
		              			msg = RES.getString("JFrameVirtualMedia_FLOPPY_IMAGE_ALWAYS_READ_ONLY"); 
        			   			
                        	} else {
                	        	if (localDrive.isMapped()) {
                	        		msg = RES.getString("JFrameVirtualMedia_READ_ONLY_STATUS_CANNOT_BE_CHANGED_WHILE_DRIVE_IS_MAPPED"); 
                	        	} else {
                	        		msg = RES.getString("JFrameVirtualMedia_ALL_DRIVES_HAVE_BEEN_SET_TO_READ_ONLY_BY_ADMINISTRATOR");
                	        	}
                        	}
                        	
                			JOptionPane.showMessageDialog(JFrameVirtualMedia.this, msg , RES.getString("JFrameVirtualMedia_READ_ONLY_CANNOT_BE_CHANGED"), JOptionPane.INFORMATION_MESSAGE);
            		    }
            		  });
            		
            		return false;
            	} else {
            		return true;
            	}
    		} else {
    			return false;
    		}
        }
        
        public void setValueAt(Object value, int row, int col) {
        	
        	int nDriveNumber;
        	LocalDrive localDrive;
        	
        	// The new value is stored and drawn first, so the Map box already shows as checked
        	// while the mapping request runs.
        	dataVirtualMappings[row][col] = value;
        	fireTableCellUpdated(row, col);
        	
        	// Map selected:
        	if (col == 0) {
        		if (((Boolean)value).booleanValue()) {
        				// The wait cursor covers the mapDrive call, which runs on the event
        				// thread.
        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        				
        				// Get local drive number:
        				localDrive = m_localDrives.getLocalDriveByIndex(row);
        				if (localDrive != null) {
        					nDriveNumber = localDrive.getDriveNumber();
        					Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.TableModelClient.setValueAt mapping nDriveNumber=" + nDriveNumber + " drive name=" + localDrive.getName() + " drive description=" + localDrive.getDescription());
        					// The read-only flag comes from this row's ReadOnly cell. Success
        					// redraws that cell so it reflects the drive's new state, and failure
        					// clears the Map box again.
        					if (m_applianceSession.mapDrive(nDriveNumber, isDriveReadOnly(row))) {
        						
        						fireTableCellUpdated(row, col + 1);
        					} else {
        						uncheckMappedDrive(row);
        					}
        				}

        				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        				
        		} else {

        			// Get name of drive being unmapped:
        			Object[] props = new Object[] {((JLabel)dataVirtualMappings[row][2]).getText()};	              
		        	// The confirmation names the drive by the text of its column 2 label.
		        	String msg = java.text.MessageFormat.format(RES.getString("JFrameVirtualMedia_UNMAP_DRIVE_CONFIRM"),props);
        			// Ask user if they are sure they want to remove the selected drive:
		        	int n = JOptionPane.showConfirmDialog(JFrameVirtualMedia.this, msg, RES.getString("JFrameVirtualMedia_UNMAP_DRIVE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);
		            if (n == JOptionPane.OK_OPTION) {
    				   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    				   // The row index is passed to unmapDrive as it is.
    				   m_applianceSession.unmapDrive(row);
    				   fireTableCellUpdated(row, col + 1);
    				   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    				} else {
        		        // Declining puts the checkbox back to checked and redraws it.
        		        dataVirtualMappings[row][col] = new Boolean(true);
        		        fireTableCellUpdated(row, col);
    				}	        	
        		}
        	}  

        }  // setValueAt()
        
        // Clears the map check box for the given row:
        public void uncheckMappedDrive(int nRow) {
        	Trace.logInfo(TRACE_CONTEXT, "JFrameVirtualMedia.uncheckMappedDrive nRow=" + nRow);
        	// Only the cell changes here; the LocalDrive itself is not touched.
        	dataVirtualMappings[nRow][0] = new Boolean(false);
        	fireTableCellUpdated(nRow, 0);
			return;
		}

		public boolean isDriveReadOnly(int row) {
        	// Reads the ReadOnly cell's current value, which the user or setReadOnly may have
        	// changed since the model was built.
        	return (((Boolean)dataVirtualMappings[row][1]).booleanValue());
        }

        public LocalDrive getLocalDrive(int nRow) {
        	// Returns the drive kept in slot 4, which no shown column displays.
        	return ((LocalDrive)dataVirtualMappings[nRow][4]);
        }
     }  

	/**
	 * Labels are recoloured and returned as they are. Booleans get a new CheckBoxSpecial on every
	 * paint, carrying the row and column so each box can look up its drive.
	 */
	public class TableCellRendererClient implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int nRow, int nCol) {
			
			JLabel label;
			Boolean bool;
			
			if (obj instanceof JLabel) {
				
				label = (JLabel)obj;
				label.setOpaque(true);
				label.setBackground(isSelected ? Color.blue  :Color.white);
				label.setForeground(isSelected ? Color.white :Color.blue);
				label.setIconTextGap(5);
				return label;
					
			} else if (obj instanceof Boolean) {
				bool = (Boolean)obj;
		
				return new CheckBoxSpecial(nRow, nCol, bool, isSelected);
							
			} else {
				return null;
			}
		}
	}

	/**
	 * Draws a Boolean cell with custom checkbox images, enabled or disabled according to the drive
	 * in that row.
	 */
	private class CheckBoxSpecial extends JCheckBox {
		
		public CheckBoxSpecial(int nRow, int nColumn, Boolean bool, boolean isSelected) {
			
			super();

			LocalDrive localDrive = null;
			this.setHorizontalAlignment(JLabel.CENTER);
			this.setBackground(isSelected ? Color.blue  :Color.white);
			this.setForeground(isSelected ? Color.white :Color.blue);

			try {
				localDrive = m_localDrives.getLocalDriveByIndex(nRow);
				// If the row has no drive, the box keeps its default icons and stays unchecked.
				if (localDrive != null) {
					int nType = localDrive.getType();

					// Set checkbox icons to use custom check mark images:
					setIcon(new ImageIcon(Icons.class.getResource("images/check_box_not_selected.gif")));
					setSelectedIcon(new ImageIcon(Icons.class.getResource("images/check_box_selected_enabled.gif")));
					setDisabledIcon(new ImageIcon(Icons.class.getResource("images/disabled_not_selected_checkbox.gif")));
					setDisabledSelectedIcon(new ImageIcon(Icons.class.getResource("images/check_box_selected_disabled.gif")));

					// Use tool tip to explain each value for each read only cell:
					if (nColumn == 1) {
						// A Read Only box is drawn disabled when all drives are read only, when
						// the drive is mapped, or when it is a CD, an ISO image or a floppy image.
						// The tooltip gives the first matching reason, checked in the order CD or
						// ISO, floppy image, mapped, then all read only.
						boolean enabled = !((m_localDrives.getReadOnly()) ||
									        ((localDrive.isMapped())) ||
									  	        (nType == 2) ||
		    			   						    (nType == 5) ||
		    			   					        (nType == 6));
						setEnabled(enabled);

						// Show description as to why drive is not enabled:
						if (enabled) {
							setToolTipText("");
						} else {
							if ((nType == 2) || (nType == 5)) {
								setToolTipText(RES.getString("JFrameVirtualMedia_CDS_ALWAYS_READ_ONLY")); 
							} else if (nType == 6) {
								setToolTipText(RES.getString("JFrameVirtualMedia_FLOPPY_IMAGE_ALWAYS_READ_ONLY"));
							} else if (localDrive.isMapped()) {
								setToolTipText(RES.getString("JFrameVirtualMedia_READ_ONLY_STATUS_CANNOT_BE_CHANGED_WHILE_DRIVE_IS_MAPPED")); 
							} else if (m_localDrives.getReadOnly()) {
								setToolTipText(RES.getString("JFrameVirtualMedia_ALL_DRIVES_HAVE_BEEN_SET_TO_READ_ONLY_BY_ADMINISTRATOR"));
							}		
						}
					}

					// The Map column is never disabled here; only the Read Only column checks the
					// conditions above. The selected state comes from the cell value, not from the
					// drive.
					this.setSelected(bool.booleanValue());
				}
			} catch(Exception ex) {
				// Any failure, such as a missing checkbox image, is logged, and the box is
				// returned with whatever setup had been done.
				Trace.logError(TRACE_CONTEXT, ex.getMessage(), ex);
			}
		}
	}	
}
