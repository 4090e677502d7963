/*
 * Scans workflows, policies, script modules or whole packages with a ScriptingVersionConverter_3
 * built from a Properties object that holds only the vendor key. When the scan yields
 * ConvertionElement entries, they are listed in a dialog whose Convert & Save button gives result
 * 1 and whose Cancel button gives -1. If the scan yields nothing, an up-to-date notice is shown
 * instead. After Cancel the scanned objects are invalidated, and single objects are also reloaded.
 * After Convert & Save the caller gets true, or the package members that produced elements.
 */
package ch.dunes.vso.app.tools.convertion;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.DunesGenericDialog;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ScriptingConverterDialog extends DunesGenericDialog {
	
	/**
	 * Message strings come from the ConvertionMessages bundle, loaded through ConvertionElement's
	 * class loader, and are shared by every static method for titles, progress text and notices.
	 */
	protected static Localizator _local = new Localizator(ConvertionElement.class.getClassLoader(),"ch/dunes/vso/app/tools/convertion/ConvertionMessages");

	private ConvertionElementListPanel listPanel;
	
	/**
	 * Backing list for the panel; setConvertionElements replaces its whole contents rather than
	 * appending to it.
	 */
	private Vector<ConvertionElement> elements = new Vector<ConvertionElement>();

	public ScriptingConverterDialog(Frame owner) {
		super(owner, true);

		// Result codes pair by index with the labels below: Cancel gives -1 and Convert & Save
		// gives 1. Callers only test for -1.
		int[] opts = { -1, 1 };

		String[] lbls = { "Cancel", "Convert & Save" };

		initialize(createComponent(), lbls, opts);

		setTitle(_local.getResourceString("TITLE"));
	}

	/**
	 * Same setup as the Frame constructor, for use when the owner is another dialog.
	 */
	public ScriptingConverterDialog(Dialog owner) {
		super(owner, true);

		int[] opts = { -1, 1 };

		String[] lbls = { "Cancel", "Convert & Save" };

		initialize(createComponent(), lbls, opts);

		setTitle(_local.getResourceString("TITLE"));
	}

	/**
	 * The constructor calls this before initialize, so listPanel exists before reloadData can run.
	 */
	protected Component createComponent() {
		this.listPanel = new ConvertionElementListPanel();
		return this.listPanel;
	}
	
	/**
	 * Hands the current element list to the panel; setConvertionElements calls it after refilling
	 * the list.
	 */
	public void reloadData() {
		this.listPanel.setElements(this.elements);
	}
	
	/**
	 * Clears the list and then copies, so a second call replaces the entries instead of merging
	 * them; a null argument would make addAll throw.
	 */
	public void setConvertionElements(Collection<ConvertionElement> eles) {
		this.elements.clear();
		this.elements.addAll(eles);
		reloadData();
	}
	
	/**
	 * Vendor shortcut; the fixed string becomes the converter's vendor property. The other
	 * For-vendor wrappers follow the same pattern.
	 */
	public static boolean convertWorkflowForVMware(Frame parent,Workflow wf) {
		return convertWorkflowForVendor(parent,wf,"VMware");
	}
	
	public static boolean convertWorkflowForMicrosoft(Frame parent,Workflow wf) {
		return convertWorkflowForVendor(parent,wf,"Microsoft");
	}
	
	public static Collection<IPackageable> convertPackageForVMware(Frame parent,final ch.dunes.model.pkg.Package pack) {
		return convertPackageForVendor(parent, pack,"VMware");
	}
	
	public static Collection<IPackageable> convertPackageForMicrosoft(Frame parent,final ch.dunes.model.pkg.Package pack) {
		return convertPackageForVendor(parent, pack,"Microsoft");
	}
	
	/**
	 * Scans every package element inside WaitingDialog while a progress bar shows. Returns the
	 * package members that need conversion after Convert & Save. Returns null on Cancel, when the
	 * scan throws, or when nothing needs converting.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static Collection<IPackageable> convertPackageForVendor(Frame parent,final ch.dunes.model.pkg.Package pack,final String vendor) {
		// The waiting process fills these and the code reads them after it ends. allEles collects
		// every ConvertionElement; packEles holds each member that produced at least one element,
		// with no duplicates.
		final Vector allEles = new Vector();
		final Vector packEles = new Vector();

		WaitingProcess pro = new WaitingProcess() {
			@Override
			public Object execute(WaitingToken token) throws Exception {

				pack.invalidate();

				token.setProgress(-1, _local
						.getResourceString("CHECKING_ELEMENT_TO_CONVERT"));

				Properties props = new Properties();
				props.setProperty("vendor",vendor);
				
				ScriptingVersionConverter conv = new ScriptingVersionConverter_3(props);

				Collection elements = pack.getPackageElements();
				int size = elements.size();
				int count = 0;
				for (Iterator iElement =  elements.iterator(); iElement.hasNext();) {
					PackageElement element = (PackageElement) iElement.next();

					count++;

					// count is incremented before the percentage is computed, so 4 elements report
					// 25, 50, 75 and 100. Dividing by a double keeps the fractions. An empty
					// package never enters the loop, so size 0 is never used as a divisor.
					token
							.setProgress(count * 100 / (double) size,
									_local
											.getResourceString("CHECKING_ELEMENT")
											+ " <i>" + count + " / " + size + "</i>");

					IPackageable pkgElement = element.getObject();

					if (pkgElement != null) {

						Collection eles = null;

						// Each supported type has its content loaded before it is converted; any
						// other type leaves eles null and is skipped.
						if (pkgElement instanceof Workflow) {
							// load it to be sure...
							Workflow wf = (Workflow) pkgElement;
							wf.loadContent();
							eles = conv
									.convertWorkflowToVersion((Workflow) pkgElement);
						} else {
							if (pkgElement instanceof PolicyGeneric) {
								((PolicyGeneric) pkgElement).loadContent();
								eles = conv
										.convertPolicyGenericToVersion((PolicyGeneric) pkgElement);
							} else {
								if (pkgElement instanceof ScriptModule) {
									((ScriptModule) pkgElement).loadContent();
									eles = conv
											.convertScriptModuleToVersion((ScriptModule) pkgElement);
								}
							}
						}

						if (eles != null && eles.size() > 0) {
							// The contains check keeps packEles free of repeats if the package
							// lists the same object twice.
							if (!packEles.contains(pkgElement))
								packEles.add(pkgElement);
							allEles.addAll(eles);
						}
					}
				}

				return null;
			}
		};

		// Any throwable from the process, including one from the converter, ends the method with
		// null and shows no dialog.
		try {
			WaitingDialog.executeProcess(parent, pro, _local
					.getResourceString("CHECKING_PACKAGE"), _local
					.getResourceString("CHECKING_PACKAGE"));
		}

		catch (Throwable e) {

			e.printStackTrace();
			return null;
		}

		if (allEles != null && allEles.size() > 0) {
			// getResultCode is read right after setVisible, which relies on setVisible returning
			// only once the user has closed the dialog.
			ScriptingConverterDialog dlg = new ScriptingConverterDialog(parent);
			dlg.setConvertionElements(allEles);
			dlg.setSize(640, 480);
			UIUtils.centerWindow(dlg);
			dlg.setVisible(true);

			if (dlg.getResultCode() == -1) {
				// On Cancel every package member is invalidated, including those whose content the
				// scan loaded.
				PackageHelper.invalidateAllElements(pack);
				return null;
			}

			else
				return packEles;
		}

		else {
			DunesDialog2.runInfoDialogDialog(parent, "", _local
					.getResourceString("PACKAGE_UP_TO_DATE_HEADER"), _local
					.getResourceString("PACKAGE_UP_TO_DATE_TEXT"),
					new String[] { "Ok" }, new int[] { -1 });
		}

		return null;
	}

	/**
	 * @return true if wf has been saved (with convertion)
	 */
	public static boolean convertWorkflowForVendor(Frame parent, Workflow wf,String vendor) {
		
		// Same converter setup as the package path, but with no waiting dialog: conversion runs on
		// the calling thread and wf is not loaded first.
		Properties props = new Properties();
		props.setProperty("vendor",vendor);
		
		ScriptingVersionConverter conv = new ScriptingVersionConverter_3(props);

		Collection eles = conv.convertWorkflowToVersion(wf);

		if (eles != null && eles.size() > 0) {
			ScriptingConverterDialog dlg = new ScriptingConverterDialog(parent);
			dlg.setConvertionElements(eles);
			dlg.setSize(640, 480);
			UIUtils.centerWindow(dlg);
			dlg.setVisible(true);

			// On Cancel, wf is invalidated and then reloaded so the caller keeps a freshly loaded
			// workflow, and false is returned.
			if (dlg.getResultCode() == -1) {
				wf.invalidate();
				wf.loadContent();
				return false;
			}

			else return true;
		}

		else {
			DunesDialog2.runInfoDialogDialog(parent, "", _local
					.getResourceString("WORKFLOW_UP_TO_DATE_HEADER"), _local
					.getResourceString("WORKFLOW_UP_TO_DATE_TEXT"),
					new String[] { "Ok" }, new int[] { -1 });
		}

		// Reached after the up-to-date notice, or falls through there; nothing was converted.
		return false;
	}
	
	public static boolean convertPolicyGenericForVMware(Frame parent,PolicyGeneric pol) {
		return convertPolicyGenericForVendor(parent,pol,"VMware");
	}
	
	public static boolean convertPolicyGenericForMicrosoft(Frame parent,PolicyGeneric pol) {
		return convertPolicyGenericForVendor(parent,pol,"Microsoft");
	}
	
	/**
	 * Same flow as convertWorkflowForVendor for a PolicyGeneric. Returns true only after Convert &
	 * Save, and false on Cancel (after pol is invalidated and reloaded) or when nothing needs
	 * converting.
	 */
	public static boolean convertPolicyGenericForVendor(Frame frame, PolicyGeneric pol,String vendor) {
		Properties props = new Properties();
		props.setProperty("vendor",vendor);
		ScriptingVersionConverter conv = new ScriptingVersionConverter_3(props);

		Collection eles = conv.convertPolicyGenericToVersion(pol);

		if (eles != null && eles.size() > 0) {
			ScriptingConverterDialog dlg = new ScriptingConverterDialog(frame);
			dlg.setConvertionElements(eles);
			dlg.setSize(640, 480);
			UIUtils.centerWindow(dlg);
			dlg.setVisible(true);

			if (dlg.getResultCode() == -1) {
				pol.invalidate();
				pol.loadContent();
				return false;
			}

			else return true;
		}

		else {
			DunesDialog2.runInfoDialogDialog(frame, "", _local
					.getResourceString("POLICY_UP_TO_DATE_HEADER"), _local
					.getResourceString("POLICY_UP_TO_DATE_TEXT"),
					new String[] { "Ok" }, new int[] { -1 });
		}

		return false;
	}
	
	public static boolean convertScriptModuleForVMware(Frame parent,ScriptModule mod) {
		return convertScriptModuleForVendor(parent,mod,"VMware");
	}
	
	public static boolean convertScriptModuleForMicrosoft(Frame parent,ScriptModule mod) {
		return convertScriptModuleForVendor(parent,mod,"Microsoft");
	}
	
	/**
	 * Same flow again for a ScriptModule, with its own up-to-date message keys.
	 */
	public static boolean convertScriptModuleForVendor(Frame frame, ScriptModule mod,String vendor) {
		Properties props = new Properties();
		props.setProperty("vendor",vendor);
		ScriptingVersionConverter conv = new ScriptingVersionConverter_3(props);

		Collection eles = conv.convertScriptModuleToVersion(mod);

		if (eles != null && eles.size() > 0) {
			ScriptingConverterDialog dlg = new ScriptingConverterDialog(frame);
			dlg.setConvertionElements(eles);
			dlg.setSize(640, 480);
			UIUtils.centerWindow(dlg);
			dlg.setVisible(true);

			if (dlg.getResultCode() == -1) {
				mod.invalidate();
				mod.loadContent();
				return false;
			}

			else return true;
		}

		else {
			DunesDialog2.runInfoDialogDialog(frame, "", _local
					.getResourceString("SCRIPT_MODULE_UP_TO_DATE_HEADER"), _local
					.getResourceString("SCRIPT_MODULE_UP_TO_DATE_TEXT"),
					new String[] { "Ok" }, new int[] { -1 });
		}

		return false;
	}
}
