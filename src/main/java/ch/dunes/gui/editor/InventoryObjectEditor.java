package ch.dunes.gui.editor;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.model.type.TypeConverter;

import java.awt.Window;

/**
 * InventoryObjectEditor allows to select an object of a given class. 
 */
public class InventoryObjectEditor
	extends DunesObjectEditor
{

	
	/**
	 * Used only to resolve the type name in getType.
	 */
	private Class vmaClass;
	/**
	 * Constructor
	 * @param c the class of the edited objects.
	 */
	public InventoryObjectEditor(Class c
	)
	{
		super();
		this.vmaClass = c;
	}

	


	public void selectElement() 
	{
		// With enumerated values the superclass selection is used, otherwise the tree browser.
		if (possibleValues != null)
		{
			super.selectElement();
		}
		else
		{
			selectByTreeView();
		}	
	}
	
	/**
	 * display a hierarchy tree browser 
	 * 
	 */
	public void selectByTreeView() {
		Window win = UIUtils.getParentWindow( 
			mainComponent
		);
		Object root = null;
		String dlgTitle = mainComponent.getText();

		
		mainComponent.setLoading(true);

		Processable loadTheTree =
			new Processable() 
		{
				public Object execute() throws Exception 
			{
					Thread.sleep(1000);
					return factory.getServerObject();
				}
			};

			try 
		{
				root = ProcessDialog.executeProcess(
				win, 
				loadTheTree,	
				"Loading...",
				""
			);
			} 
			catch (Exception e)
		{
				// A load failure is reported and leaves the root null.
				ExceptionCenter.getDefaultCenter().raisesException(win, e, false);
				root = null;
			} 
			finally
		{
				// Reset in finally so the loading state is cleared even when loading fails.
				mainComponent.setLoading(false);
			}

		String className = getType(); 

			try 
	{
				invalidateTitle();
			}
			catch (Exception ex) 
		{
				ex.printStackTrace();
			}
	}

	
	protected String getType()
	{
		return TypeConverter.getSharedConverter().getBestMatchingTypeForClass(vmaClass);
	}
}
