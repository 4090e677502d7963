/*
 * Shows the licenses stored through an ILicenseFactory in a list, with the server's license
 * properties above it and buttons bound to the import and remove actions. setFactory must come
 * first: it stores the factory, clears the list, reads the management rights and enables the
 * actions. refresh then loads elements and properties, and does nothing while no factory is set.
 * List selection changes feed back into validateActions. Remote failures are caught: a failed load
 * empties the affected view, while failed insert or delete calls show an error dialog. main runs
 * the panel against the in-memory demo factory.
 */
package ch.dunes.vso.app.license;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.license.ILicenseFactory;
import ch.dunes.model.license.LicenseElement;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.list.LicenseElementListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LicenseElementPanel extends JPanel{
	protected Localizator _localizator = new Localizator(LicenseElementPanel.class.getClassLoader(), "ch/dunes/vso/app/license/LicensePanel");
	
	private ILicenseFactory factory;
	
	private LicenseElementListPanel licenseElementListPanel;
	private SimpleAttributeView serverLicenseAttributeView;
	
	/**
	 * Starts true but is overwritten by each setFactory call; it gates both actions in
	 * validateActions.
	 */
	private boolean canManage = true;
	
	/**
	 * Public so callers can place the actions elsewhere; their enabled state is set by
	 * validateActions.
	 */
	public Action action_importLicense = new AbstractAction(_localizator.getResourceString("IMPORT_LICENSE")){
		public void actionPerformed(ActionEvent e){
			importLicense();
		}
	};
	public Action action_removeLicense = new AbstractAction(_localizator.getResourceString("REMOVE_LICENSE")){
		public void actionPerformed(ActionEvent e){
			removeLicense();
		}
	};
	
	public LicenseElementPanel(){
		initialize();
	}
	
	/**
	 * Builds two stacked sections: the server license properties at the top, and the stored
	 * license list at the centre with import and remove buttons aligned right beneath it.
	 */
	protected void initialize(){
		setLayout(new BorderLayout());
		setBackground(UIUtils.dunesControlBackground);
		
		
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		
		JLabel label = new JLabel(_localizator.getResourceString("VSO_SERVER_LICENSES"));
		label.setFont(UIUtils.getTitleTextFont());
		label.setBorder(new EmptyBorder(2,2,2,2));
		
		topPanel.add(label, BorderLayout.NORTH);
		
		JPanel selfPanel = new JPanel(new BorderLayout());
		selfPanel.setOpaque(false);
		selfPanel.setBorder(new EmptyBorder(0,8,8,8));
		
		serverLicenseAttributeView = new SimpleAttributeView();
		selfPanel.add(serverLicenseAttributeView);

		JPanel selfAction = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		selfAction.setOpaque(false);
		selfPanel.add(selfAction, BorderLayout.SOUTH);
		
		topPanel.add(selfPanel, BorderLayout.CENTER);
		
		add(topPanel, BorderLayout.NORTH);
		
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setOpaque(false);
		
		label = new JLabel(_localizator.getResourceString("STORED_LICENSE"));
		label.setFont(UIUtils.getTitleTextFont());
		label.setBorder(new EmptyBorder(2,2,2,2));
		
		listPanel.add(label, BorderLayout.NORTH);

		licenseElementListPanel = new LicenseElementListPanel();
		licenseElementListPanel.setBorder(new EmptyBorder(0,8,8,8));
		licenseElementListPanel.setFilterPanelVisible(false);
		// Every selection change re-evaluates the actions, so remove follows whether an element is
		// selected.
		licenseElementListPanel.addListPanelListener(new ListPanelListener(){
			public void listPanelSelectionChanged(ListPanelEvent e){
				validateActions();
			}
			public void listPanelDidSelect(ListPanelEvent e){
			}
		});
		listPanel.add(licenseElementListPanel, BorderLayout.CENTER);
		
		JPanel listAction = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		listAction.setOpaque(false);
		
		listAction.add(getButton(action_importLicense));
		listAction.add(getButton(action_removeLicense));
		
		listPanel.add(listAction, BorderLayout.SOUTH);
		
		add(listPanel, BorderLayout.CENTER);
	}
	
	private JButton getButton(Action action){
		JButton but = UIUtils.getActionButton(action);
		but.setBorder(new EmptyBorder(2,2,2,2));
		return but;
	}
	
	/**
	 * Does nothing until a factory is set. On a failed load the list is cleared and the stack
	 * trace printed. The property view keeps its previous rows, because updateInformations runs
	 * only after a successful load.
	 */
	public void refresh(){
		if(factory == null) return;
		
		try{
			Collection<LicenseElement> elements = factory.getAllLicenseElements();
			licenseElementListPanel.setElements(elements);
			updateInformations();
		} catch(Exception e){
			e.printStackTrace();
			licenseElementListPanel.setElements(null);
		}
	}
	/**
	 * Copies each server property into two parallel arrays in the same enumeration order, so aK[i]
	 * is shown beside aV[i]; the demo factory yields one row, thekey with thevalue. Any failure,
	 * including a null Properties, shows an empty view.
	 */
	private void updateInformations(){
		try{
			Properties prop = factory.getServerLicenseInformation();

			Vector<String> keys = new Vector<String>();
			Vector<String> vals = new Vector<String>();
			
			Enumeration ks = prop.keys();
			while(ks.hasMoreElements()){
				String k = (String)ks.nextElement();
				keys.add(k);
				vals.add(prop.getProperty(k));
			}
		
			String[] aK = new String[keys.size()];
			keys.toArray(aK);
			String[] aV = new String[vals.size()];
			vals.toArray(aV);
			
			serverLicenseAttributeView.setAttributes(aK, aV);
		} catch(Exception e){
			serverLicenseAttributeView.setAttributes(new String[0], new String[0]);
		}
	}
	
	public ILicenseFactory getFactory(){
		return factory;
	}
	/**
	 * Clears the list but does not reload it, so call refresh afterwards. With a null factory the
	 * rights call throws, canManage becomes false and validateActions disables both actions.
	 */
	public void setFactory(ILicenseFactory factory){
		this.factory = factory;
		licenseElementListPanel.setElements(null);
		try{
			canManage = factory.hasLicenseManagementRights();
		} catch(Exception e){
			canManage = false;
		}
		validateActions();
	}
	
	/**
	 * Import needs management rights, and remove also needs a selected list element. Without a
	 * factory, or on any error, both are disabled.
	 */
	protected void validateActions(){
		if(factory != null){
			try{
				action_importLicense.setEnabled(canManage);
				action_removeLicense.setEnabled(canManage && licenseElementListPanel.getSelectedElement() != null);
			} catch(Exception e){
				action_importLicense.setEnabled(false);
				action_removeLicense.setEnabled(false);
			}
		} else {
			action_importLicense.setEnabled(false);
			action_removeLicense.setEnabled(false);
		}
	}

	
	/**
	 * Lets the user pick a file, reads it once fully into memory, then opens it again to parse a
	 * license element. If the confirmation dialog returns 1, the element is inserted, the list
	 * reloaded and the new element selected. Any exception instead shows an error dialog with its
	 * message and a single Continue button.
	 */
	protected void importLicenseFile(){
		JFileChooser chooser = new JFileChooser((String)null);

		int ret = chooser.showOpenDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION){
			try{
				File f = chooser.getSelectedFile();
				FileInputStream in = new FileInputStream(f);
				// read file content
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				// Reads in 128-byte chunks until read returns -1, writing only the len bytes
				// actually read; a 300-byte file goes through as 128, 128 and 44.
				byte[] buffer = new byte[128];
				int len = in.read(buffer);
				while(len != -1){
					out.write(buffer, 0, len);
					len = in.read(buffer);
				}
				out.flush();
				
				byte[] byteContent = out.toByteArray();
				in.close();
				
				//
				//get content and parse it
				//
				in = new FileInputStream(f);
				LicenseElement element = readLicenseElement(in);
				in.close();
				
				// then show the confirmation dialog
				int importIt = confirmeImportLicenseElement(element);
				// 1 is the value paired with the import button in confirmeImportLicenseElement.
				if(importIt == 1){
					factory.insertLicenseElement(element);
					refresh();
					licenseElementListPanel.setSelectedElement(element);
				}
			} catch(Exception e){
				String message = e.getMessage();
				String title = _localizator.getResourceString("UNABLE_TO_IMPORT_LICENSE_TITLE");
				String header = _localizator.getResourceString("UNABLE_TO_IMPORT_LICENSE_HEADER");
				Window w = UIUtils.getParentWindow(this);
				
				String[] actions = new String[]{
						_localizator.getResourceString("CONTINUE")
				};
				int[] values = new int[]{
						-1
				};
				DunesDialog2.runErrorDialog(w, title, header, message, actions, values);
			}
		}
	}
	private LicenseElement readLicenseElement(FileInputStream in){
		return null;
	}
	
	protected void importLicense(){
	}
	/**
	 * Asks for delete confirmation first; only the result 1 deletes the selected element and
	 * reloads the list. A failed delete shows an error dialog, as the import path does.
	 */
	protected void removeLicense(){
		Window parent = UIUtils.getParentWindow(this);
		int ret = DialogHelper.confirmeDelete(parent, "License");
		if(ret == 1){
			try{
				LicenseElement element = (LicenseElement)licenseElementListPanel.getSelectedElement();
				factory.deleteLicenseElement(element);
				refresh();
			} catch(Exception e){
				String message = e.getMessage();
				String title = _localizator.getResourceString("UNABLE_TO_REMOVE_LICENSE_TITLE");
				String header = _localizator.getResourceString("UNABLE_TO_REMOVE_LICENSE_HEADER");
				Window w = UIUtils.getParentWindow(this);
				
				String[] actions = new String[]{
						_localizator.getResourceString("CONTINUE")
				};
				int[] values = new int[]{
						-1
				};
				DunesDialog2.runErrorDialog(w, title, header, message, actions, values);
			}
		}
	}

	/**
	 * Shows a question dialog with Cancel mapped to -1 and Import to 1, and returns the dialog's
	 * resultValue. The dialog is owned by the panel's window when that window is a Frame or
	 * Dialog; otherwise it has no owner.
	 */
	public int confirmeImportLicenseElement(LicenseElement elements){
		String title = _localizator.getResourceString("IMPORT_LICENSE_TITLE");
		String header = _localizator.getResourceString("IMPORT_LICENSE_HEADER");

		String[] actions = new String[]{_localizator.getResourceString("CANCEL"),
				_localizator.getResourceString("IMPORT_CERTIFICATE")};
		int[] options = new int[]{-1, 1};

		DunesDialog2 dialog = null;		
		Window parent = UIUtils.getParentWindow(this);
		if(parent instanceof Frame){
			dialog = new DunesDialog2((Frame)parent, true, actions, options);
		} else if(parent instanceof Dialog){
			dialog = new DunesDialog2((Dialog)parent, true, actions, options);
		} else {
			dialog = new DunesDialog2((Dialog)null, true, actions, options);			
		}
		
		SimpleAttributeView attView = new SimpleAttributeView();
		attView.setBorder(new EmptyBorder(4,4,4,4));
		attView.setOpaque(false);
				
		dialog.setText(title, header, "");
		dialog.setContentComponent(attView);
		dialog.setImage("/ch/dunes/gui/graphics/images/msgQuestion_104x104.png");
		dialog.setSize(530, 250);

		Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = dialog.getSize();
		// Centres the 530 by 250 dialog on screen: on a 1280 by 1024 screen x is 640 - 265 = 375
		// and y is 512 - 125 = 387.
		int x = (int) (s.getWidth() / 2.0) - (int) (d.getWidth() / 2.0);
		int y = (int) (s.getHeight() / 2.0) - (int) (d.getHeight() / 2.0);
		dialog.setLocation(x, y);
		
		dialog.show();
		return dialog.resultValue;
	}
	
	/**
	 * Test harness that shows the panel against the demo factory. The factory is set before the
	 * frame appears, and the first load is posted with invokeLater so that it runs on the event
	 * thread.
	 */
	public static void main(String[] args){
		try{
			ILicenseFactory client = new DemoILicenseFactory();
			
			final LicenseElementPanel panel = new LicenseElementPanel();
			panel.setFactory(client);
			
			JFrame frame = new JFrame("TEST");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().setLayout(new GridLayout(1,1));
			frame.getContentPane().add(panel);
			frame.setSize(640, 480);
			
			frame.setVisible(true);

			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					panel.refresh();
				};
			});
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * In-memory ILicenseFactory backed by a Vector; it holds four sample elements and grants
	 * management rights.
	 */
	protected static class DemoILicenseFactory implements ILicenseFactory{
		private Vector<LicenseElement> elements;
		
		protected DemoILicenseFactory(){
			elements = new Vector<LicenseElement>();
			elements.add(createLicenseElement("Myself", null, null, new Date(6, 6, 1), "xxx-xxx-xxxx-xxxxx-xx","server license test"));
			elements.add(createLicenseElement("Myself", null, null, new Date(6, 10, 10), "xxx-xxx-xxxx-xxxxx-xx", "server license test (2)"));
			elements.add(createLicenseElement("Myself", "SSH", new Date(6, 1, 1), null, "xxx-xxx-xxxx-xxxxx-xx", "SSH license test"));
			elements.add(createLicenseElement("Myself", "VMA", new Date(6, 1, 1), new Date(2006, 6, 10), "xxx-xxx-xxxx-xxxxx-xx", "VMA license test"));
		}
		/**
		 * Sets owner, plugin target, license string and description on a new element.
		 */
		private LicenseElement createLicenseElement(String owner, 
				String target,
				Date start,
				Date end,
				String key,
				String desc){
			LicenseElement le = new LicenseElement();
			le.setOwner(owner);
			le.setPluginTarget(target);
			le.setLicenseString(key);
			le.setLicenseDescription(desc);
			return le;
		}
		
		/**
		 * Returns the backing Vector itself, so inserts and deletes are seen by the next refresh.
		 */
		public Collection<LicenseElement> getAllLicenseElements()
			throws RemoteException, DunesServerException{
			return elements;
		}

		public void insertLicenseElement(LicenseElement element)
			throws RemoteException, DunesServerException{
			elements.add(element);
		}
		public void deleteLicenseElement(LicenseElement element)
			throws RemoteException, DunesServerException{
			// Vector.remove drops the first element equal to the argument, if there is one.
			elements.remove(element);
		}

		public Properties getServerLicenseInformation()
			throws RemoteException, DunesServerException{
			Properties test = new Properties();
			test.setProperty("thekey", "thevalue");
			return test;
		}
		public boolean hasLicenseManagementRights()
			throws RemoteException, DunesServerException{
			return true;
		}

		/**
		 * Collects elements whose plugin target equals the argument; a null target matches none
		 * and yields an empty collection.
		 */
		public Collection<LicenseElement> getLicenseElementsForTarget(String target)
			throws RemoteException, DunesServerException{
			Vector<LicenseElement> retElts = new Vector<LicenseElement>();
			Iterator<LicenseElement>elts = elements.iterator();
			while(elts.hasNext()){
				LicenseElement elt = elts.next();
				if(target != null && target.equals(elt.getPluginTarget())){
					retElts.add(elt);
				}
			}
			return retElts;
		}

		/**
		 * Applies the same filter to owner; a null owner yields an empty collection.
		 */
		public Collection<LicenseElement> getLicenseElementsForOwner(String owner)
			throws RemoteException, DunesServerException{
			Vector<LicenseElement> retElts = new Vector<LicenseElement>();
			Iterator<LicenseElement>elts = elements.iterator();
			while(elts.hasNext()){
				LicenseElement elt = elts.next();
				if(owner != null && owner.equals(elt.getOwner())){
					retElts.add(elt);
				}
			}
			return retElts;
		}
	}
}
