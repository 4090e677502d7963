/*
 * Lists the plug-ins a package uses, with each plug-in's minimum version and the server version,
 * and marks each name with an icon chosen from the usage's version comparison. setPackage drives
 * the flow: it gets the usages from the package, loading them behind a waiting dialog when the
 * content is not yet loaded. It then links each usage to the server's module of the same name and
 * hands the result to setElements. The three icons are static and shared by every instance.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.PolicyStateHelper;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class PackagePluginUsageListPanel extends GenericListPanel {

	static Icon warningIcon = UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.WARNING);

	static Icon errorIcon = UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.EVENTLOG.ERROR);

	static Icon emptyIcon = UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.EMPTY);
		
	
	protected void initialize()
	{
		super.initialize();
	
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the minimum version, is rendered left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
	
	}
	
	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
	 */
	protected String[] getInformationKeys(Object value) {
		String[] keys= {_localizator.getResourceString("DESCRIPTION")}; 
		return keys;
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
	 */
	protected String[] getInformationValues(Object value) 
	{
		PackagePluginUsage pInfo=(PackagePluginUsage) value;
		String[] values={""}; 
		return values;
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		PackagePluginUsage pInfo=(PackagePluginUsage) object;
		switch(column)
		{
		case 0:
			return pInfo.getPluginName();
		case 1:
			return pInfo.getPluginMinVersion();
		case 2:
			return pInfo.getServerVersion();
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("VERSION_COLUMN"),_localizator.getResourceString("SERVER_VERSION_COLUMN")}; 
		
		return values;
	}

	protected Object getObjectValue(Object value, int column) 
	{
		PackagePluginUsage pInfo=(PackagePluginUsage) value;
		switch (column)
		{
			case 0:
				return getTitleInfo(pInfo);

			case 1:
				return pInfo.getPluginMinVersion();

			case 2:
				return pInfo.getServerVersion();
		}
		return "";
	}

	/**
	 * Searches in the plug-in name.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		PackagePluginUsage pInfo=(PackagePluginUsage) value;
		if(pInfo.getPluginName().toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;
		
		return false;
	}
	
	public void setPackage(Package pkg)
	{
		if(pkg!=null)
		{
			IVSOFactoryClient factory=(IVSOFactoryClient)pkg.getFactory();
	
			Collection<PackagePluginUsage> all=fetchUsedPlugins(pkg);
			
			// loading may have failed, in which case nothing is listed
			if(all!=null)
			{
				for (PackagePluginUsage elm : all)
				{
					// The module lookup ignores case; setCurrentPlugin is called only for usages
					// whose module is found.
					ModuleInfo mi=getModuleInfoNamed(factory,elm.getPluginName());
					if(mi!=null)
					{
						elm.setCurrentPlugin(mi);
					}
				}
			}
	
			// Passed even when null, so a failed load leaves the panel with the same null as a
			// null package.
			this.setElements(all);
		}
		else
		{
			this.setElements(null);
		}
	}
	
	protected Collection fetchUsedPlugins(final Package pkg)
	{
		// When the content is already loaded, the usages are read directly on the calling thread
		// with no dialog.
		if (pkg.isContentLoaded())
		{
			return pkg.getUsedPlugin();
		}

		WaitingProcess process = new WaitingProcess()
		{
			@Override
			public Object execute(WaitingToken token) throws Exception
			{
				// A progress of -1 is set with the loading text before the usages are read.
				token.setProgress(-1, _localizator.getResourceString("LOADING_TEXT"));
				return pkg.getUsedPlugin();
			}
		};
		try
		{
			// Any Throwable from the process or the dialog is printed and turned into null, which
			// setPackage then passes on to setElements.
			return (Collection) WaitingDialog.executeProcess(null, process, _localizator.getResourceString("LOADING"), _localizator.getResourceString("LOADING"));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static ModuleInfo getModuleInfoNamed(IVSOFactoryClient factory,String name)
	{
		try
		{
			// The full module list is requested on every call, and setPackage calls this once per
			// usage. An exception is printed and gives null, as does a name with no match.
			ModuleInfo[] all=factory.getAllModuleInfo();
	
			for (ModuleInfo info : all)
			{
				if(info.getModuleName().equalsIgnoreCase(name))
					return info;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		return null;	
	}
	
	protected Object[] getTitleInfo(PackagePluginUsage ppu)
	{
		// Below -2 shows the error icon, exactly 0 the blank icon, and any other value the warning
		// icon; for example -1 or 1 give the warning icon and -3 the error icon.
		int cmp=ppu.getVersionComparison();
		if(cmp<-2)
			return new Object[]{errorIcon,ppu.getPluginName()};

		if(cmp==0)
			return new Object[]{emptyIcon,ppu.getPluginName()};
	
		return new Object[]{warningIcon,ppu.getPluginName()};
	}
}
