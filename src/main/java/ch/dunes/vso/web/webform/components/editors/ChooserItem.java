/*
 * A Tapestry chooser component for a single item type. Before rendering, it loads the webform
 * values named by the request. While rendering, it decides for the selection whether the link can
 * still be chosen. isNotClickable relies on matchExpression, which runs the type's SDK filtering
 * expression through the FinderResultComparison parameter against a FinderResult. The selected
 * link is persisted on the client, so it survives between requests. The remaining helpers build
 * the URLs and element ids that the page scripts use.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.stats.CallTracer;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * Classic editor chooser.<br>
 * Only one type of item can be displayed.
 *
 * @web.component
 */
public abstract class ChooserItem extends ChooserEditor {

	private static Logger log = Logger.getLogger(ChooserItem.class);

	/**
	 * @return FinderResultComparison
	 * @web.parameter
	 */
	public abstract FinderResultComparison getComparison();
	public abstract void setComparison(FinderResultComparison comparison);

	/**
	 * Set the value of selectedLink when user clics on a box
	 * @param selectedLink LightDunesObject or ResultFinder
	 * @web.parameter
	 */
	@Persist("client")
	public abstract Object getSelectedLink();
	public abstract void setSelectedLink(Object selectedLink);

	public ChooserItem() {
	}

	/**
	 * Do the treatment just before the web component render. Used to get informations about
	 * the webform parameter and to have the right selectedLink associated to the current
	 * value stored.
	 */
	public void pageBeginRender (PageEvent event){
		// Nothing is loaded unless the request carries a non-empty webformUuid; otherwise the
		// component renders with its persisted state. When it does load, setValuesFromUrl always
		// runs before setChooserValues.
		if (Util.getParameter("webformUuid", getRequest()) != null && !Util.getParameter("webformUuid", getRequest()).equals("")){
			setValuesFromUrl();
			setChooserValues();
		}
	}

	/**
	 * Get the ModuleInfo which is corresponding to the module type of the current dun item type.
	 * @param type String
	 * @return ModuleInfo
	 */
	public ModuleInfo getModuleInfo (String type) {
		ModuleInfo moduleInfo = null;
		try {
			String moduleName = null;

			// Get the name of the module (the type is made like that).
			int index = type.indexOf(':');
			// The module name is the text before the first ':', so type "A:B" gives "A". A type
			// with no ':' gives index -1, substring throws, and the catch below turns that into a
			// null result.
			moduleName = type.substring(0, index);

			// Get all of the infos from the factory.
			ModuleInfo infos[] = WebVisitor.getWebVisitor(getRequestCycle()).getUserFactory().getAllModuleInfo();
			// The first module whose name matches exactly is used; no match leaves null.
			for (ModuleInfo info : infos)
			{
				if (info.getModuleName().equals(moduleName)){
					moduleInfo = info;
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a factory lookup error, is logged as a warning and yields
			// null rather than propagating.
			log.warn("Error : " + e.getMessage());
			moduleInfo = null;
		}
		return moduleInfo;
	}

	/**
	 * Test if the link of the objects are clickable. If the object is the selectedLink
	 * the link should be not clickable (it is already selected).
	 * Also checks the item against the filtering expression of the TypeQualifier.
	 * @return boolean
	 */
	public boolean isNotClickable (){
		boolean click = true;
		// With nothing selected the result is true.
		if (getSelectedLink() == null)
			return true;

		if (getSelectedLink() instanceof ModuleInfo){
			// the default value is clickable.
			click = true;
		}
		if (getSelectedLink() instanceof FinderResult){
			FinderResult finder = (FinderResult) getSelectedLink();
			// Only a FinderResult of exactly this chooser's type can give false, and only when it
			// passes the filtering expression. Any other selection, including a ModuleInfo,
			// returns true.
			if ((finder.getType()).equals(getType())){
				if (matchExpression(getSelectedLink()))
					click = false;
				else click = true;
			}
			else
				click = true;
		}
		return click;
	}

	/**
	 * Get the url of the vmo partials folder.
	 * @return String
	 */
	public String getOtherPartUrl (){
		String url = null;
		url = getWebviewUrl() + "/system/vmo/partials/";
		return url;
	}

	/**
	 * Get the url of the chooser detail page.
	 * @return String
	 */
	public String getDetailUrl (){
		String url = null;
		url = getWebviewUrl() + "/system/chooserdetail.html";
		return url;
	}

	/**
	 * Get the id of the element for chooser item to call javascript method
	 * @param prefix
	 * @return String
	 */
	public String getFieldId (String prefix){
		return getParameter().getFormId(prefix);
	}

	/**
	 * Method to get the TypeQualifier and test if the type Qualifier is an SDK expression.
	 * If yes, then evaluate it against the link.
	 * @param link Object
	 * @return boolean
	 */
	public boolean matchExpression (Object link){
		// The watcher has to be ended on every return path, which is why each branch below calls
		// w.end() before returning.
		CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("ChooserItem.matchRegEx");
		String filteringExpression = null;

		// Types without ':' skip filtering entirely and always match.
		if (getType().indexOf(':') != -1){
			for (TypeQualifierValue tqv : getTypeQualifierValue()){
				if (tqv.getTypeQualifier() instanceof TQSDKExpression){
					filteringExpression = tqv.getContentValue();
					if (filteringExpression != null){
						// The link is cast to FinderResult. The first SDK-expression qualifier
						// with non-null content, whose type equals this chooser's type ignoring
						// case, decides the result. Later qualifiers are not consulted.
						FinderResult fr = (FinderResult) link;
						if (fr.getType().equalsIgnoreCase(this.getType())){
							// setThis binds the candidate before computeResult so the expression
							// is evaluated against it.
							getComparison().setThis(fr);
							if (getComparison().computeResult(filteringExpression)){
								w.end();
								return true;
							} else {
								w.end();
								return false;
							}
						}
					}
				}
			}
		}
		// With no applicable expression, the item matches by default.
		w.end();
		return true;
	}
}
