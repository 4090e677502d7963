/*
 * Extends the single-item chooser with list tables. After the parent's pre-render setup, it asks
 * the user's factory for the finder attributes of the parameter type. It then splits them into a
 * table header and a detail header. These collections and the table attribute array are kept in
 * session-persisted properties for the page fragments. The selected-values string from the request
 * is kept on the client. Two helpers build the URL of the JSON result page, and one of them
 * carries the current query string along.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * Classic editor chooser.<br>
 * Only one type of item can be displayed.
 *
 * @web.component
 */
public abstract class ChooserList extends ChooserItem {
	private static Logger log = Logger.getLogger(ChooserList.class);

	/**
	 * Table header.
	 * @web.parameter
	 */
	@Persist("session")
	public abstract Collection getTableHeader();
	public abstract void setTableHeader (Collection tableHeader);

	/**
	 * Details header.
	 * @web.parameter
	 */
	@Persist("session")
	public abstract Collection getDetailHeader();
	public abstract void setDetailHeader (Collection detailHeader);

	/**
	 * Attribute product for parse
	 */
	public abstract FinderAttribute getAttr();
	public abstract void setAttr(FinderAttribute attr);

	/**
	 * FinderAttributes shown in the table
	 * @return FinderAttribute[]
	 */
	@Persist("session")
	public abstract FinderAttribute[] getFinderAttributesForTable();
	public abstract void setFinderAttributesForTable(FinderAttribute[] finderAttributesForTable);

	/**
	 * chooserArrayValues field contains all the objects selected
	 * @return String
	 */
	@Persist("client")
	public abstract String getChooserArrayValues();
	public abstract void setChooserArrayValues(String arrayValues);

	public ChooserList() {
	}

	/** do the treatment just before the web component rendering.
	 * Used to get informations about the webform parameter and to have the right selectedLink
	 * associated to the current value stored.
	 */
	public void pageBeginRender (PageEvent event){
		// The parent's setup runs first, so the webform values and selected link are already set
		// when the tables are built.
		super.pageBeginRender(event);
		// Tables are built only for a non-empty webformUuid and a type containing ':'.
		if (Util.getParameter("webformUuid", getRequest()) != null && !Util.getParameter("webformUuid", getRequest()).equals("")){
			if (getType().indexOf(':') != -1){
				setValuesForTables();
			}
		}
		// The chooserArrayValues request parameter replaces the persisted value when present; when
		// it is absent, the previous value is kept.
		if (getRequest().getParameter("chooserArrayValues") != null){
			String chooserArrayValues = getRequest().getParameter("chooserArrayValues");
			setChooserArrayValues(chooserArrayValues);
		}
	}

	/**
	 * Set values for tables.
	 */
	public void setValuesForTables(){
		FinderAttribute finderAttributes[]=null;
		IVSOFactoryClient factory = null;

		String type = getType();
		// An array type is looked up as its element type, e.g. "Array/A:B" becomes "A:B".
		if (type.startsWith("Array/"))
			type = type.substring("Array/".length(), type.length());
		// Removes the "Cursor:" marker: "A:Cursor:B" splits into "A:" and "B" and rejoins as
		// "A:B".
		if (type.indexOf("Cursor:") != -1){
			String t[] = type.split("Cursor:");
			type = t[0] + t[1];
		}
		try{
			factory = WebVisitor.getWebVisitor(getRequestCycle()).getUserFactory();
			// Each checked exception is only logged at debug level, and finderAttributes is left
			// null.
			finderAttributes = factory.getAttributesForType(type);
		} catch (RemoteException e) {
			log.debug("Error when trying to get the factory", e);
		} catch (SDKNoSuchTypeException e) {
			log.debug("Error with the type of the parameter", e);
		} catch (DunesServerException e) {
			log.debug("Error when trying to get the factory", e);
		} catch (FactoryException e) {
			log.debug("Error when trying to get the factory", e);
		}
		//!!!!!!!!!!!!!!!! Attributes for tables creation !!!!!!!!!!!!!!!!!
		Vector<FinderAttribute> attributeTable = new Vector<FinderAttribute>();
		Vector<FinderAttribute> detailAttributeTable = new Vector<FinderAttribute>();
		// Parsing on all the attributes for the current module item.
		for (int i = 0 ; finderAttributes != null && i < finderAttributes.length; i ++){
			FinderAttribute fa = finderAttributes[i];
			// this attribute is for to show on the details table(of the html)
			if (fa.isShowInDescription() && fa.getType() == FinderAttribute.TYPE_ATTRIBUTE){
				detailAttributeTable.add(fa);
			}
			if (fa.isShowInTable()){
				attributeTable.add(fa);
			}
		}
		// The array is created at the exact size, so toArray copies into it instead of allocating
		// a new one.
		setFinderAttributesForTable(new FinderAttribute[attributeTable.size()]);
		attributeTable.toArray(getFinderAttributesForTable());
		// we put the two tables into two collections, these collections will be used on the
		// fragment part.
		setTableHeader(attributeTable);
		setDetailHeader(detailAttributeTable);
	}

	/**
	 * Get the url for json fields.
	 * @return String
	 */
	public String getJsonFieldUrl (){
		String url = null;
		url = getWebviewUrl() + "/system/chooserlist_result.html";
		return url;
	}

	/**
	 * Get the url for json fields, with the current query string.
	 * @return String
	 */
	public String getJsonUrlForList (){
		String url = null;
		url = getWebviewUrl() + "/system/chooserlist_result.html";
		// Appends the current query string so the result page receives the same request
		// parameters.
		url += "?" + getRequest().getQueryString();
		return url;
	}
}
