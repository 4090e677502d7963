/*
 * Finder context that searches the scripting API descriptions for names containing a given text.
 * createComponent builds the form: an editable text combo with a case-sensitivity box, plus three
 * scope boxes for classes, for methods and attributes, and for types and enumerations.
 * executeSearch reads the form and records the text in the combo's history. It then walks the
 * default datasource's global objects, types and enumerations, followed by those of each SDK
 * module. Each hit goes out through apiElementFound together with a stack of parent descriptions:
 * empty for global elements, holding the module for module elements, and extended by the owning
 * object for methods and attributes.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.TypeDescription;
import ch.dunes.vso.api.view.ApiDatasource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class FCApiSearch extends FinderContext{

	/**
	 * Editable combo whose items are the recent searches, newest first, capped at 10 by
	 * appendOldSearch.
	 */
	private JComboBox textCombo;
	private JCheckBox caseSensitive;
	
	private JCheckBox classSearch;
	private JCheckBox methodSearch;
	private JCheckBox typeSearch;
	
	public FCApiSearch(FinderDialog finder){
		super(finder);
	}
	
	@Override
	public String getName() {
		return "ApiSearch";
	}
	
	@Override
	public Icon getIcon(){
		return null;
	}

	@Override
	public void createComponent(JPanel panel) {
		// box layout
		BoxLayout panelLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(panelLayout);
		// description text
		JTextArea info = new JTextArea(_localizator.getResourceString("SEARCH_FOR_API_ELEMENT"));
		info.setEditable(false);
		info.setEnabled(false);
		info.setBorder(new EmptyBorder(0, 8, 8, 0));
		info.setDisabledTextColor(UIUtils.dunesGrayText);
		info.setOpaque(false);
		info.setFont(VCOFonts.DESCRIPTION);
		info.setUI(new VMOTextAreaUI());
		panel.add(info);
		
		// inside panel with grid bag layout
		JPanel centerPanel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque(false);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		
		int pos = 0;
		
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		caseSensitive = new JCheckBox(_localizator.getResourceString("CASE_SENSITIVE"));
		caseSensitive.setFont(VCOFonts.FIELD);
		caseSensitive.setForeground(UIUtils.dunesGrayText);
		caseSensitive.setOpaque(false);
		// Starts with no items; the case-sensitivity box sits on the same row as the text field,
		// and pos moves each new field to the next grid row.
		textCombo = ControllerHelper.createPopup(centerPanel, pos++, _localizator.getResourceString("TEXT_TO_SEARCH"), layout, c, caseSensitive, new String[]{});
		// renderer and combo stuff
		textCombo.setUI(new VCOComboBoxUI());
		textCombo.setRenderer(new VCOComboBoxRenderer());
		// editor to enable search on "enter" key
		textCombo.setEditor(new VCOComboBoxEditor());
		textCombo.setEditable(true);
		// Pressing Enter in the editor starts a search at once.
		textCombo.getEditor().addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// call find
				askFinderToSearch();
			}
		});
		
		classSearch = ControllerHelper.createCheckBoxField(centerPanel, pos++, _localizator.getResourceString("CLASS_SEARCH"), layout, c, null);
		// All three scopes start selected, so by default every kind of element is searched.
		classSearch.setSelected(true);
		methodSearch = ControllerHelper.createCheckBoxField(centerPanel, pos++, _localizator.getResourceString("METHOD_SEARCH"), layout, c, null);
		methodSearch.setSelected(true);
		typeSearch = ControllerHelper.createCheckBoxField(centerPanel, pos++, _localizator.getResourceString("TYPE_SEARCH"), layout, c, null);
		typeSearch.setSelected(true);
		
		panel.add(centerPanel);
		
	}

	@Override
	public void setup(Object reference) {
		if (reference != null){
			// The reference becomes the search text and is selected, so typing replaces it; a null
			// reference keeps the current text.
			textCombo.getEditor().setItem(reference);
			textCombo.getEditor().selectAll();
		}
	}

	@Override
	public boolean isFindValid() {
		// input is valid
		return true;
	}

	@Override
	public void executeSearch() throws InterruptedException{
		String textToFind = textCombo.getEditor().getItem().toString();
		boolean sensitive = caseSensitive.isSelected();
		boolean doMethodSearch = methodSearch.isSelected();
		boolean doTypeSearch = typeSearch.isSelected();
		boolean doClassSearch = classSearch.isSelected();
		
		// The history is updated before the search runs, so even a search with no hits is
		// remembered.
		appendOldSearch(textToFind);
		
		Vector<ObjectDescription> objects = ApiDatasource.getDefaultApiDatasource().getAllObjects();
		Vector<BrowsableDescription> stack = new Vector<BrowsableDescription>();
		// Global objects are reported with an empty stack.
		searchForObjects(objects, textToFind, sensitive, doClassSearch, doMethodSearch, stack);
		// types
		if (doTypeSearch){
			searchForTypes(ApiDatasource.getDefaultApiDatasource().getAllTypes(), textToFind, sensitive, stack);
			searchForEnumerations(ApiDatasource.getDefaultApiDatasource().getAllEnumerations(), textToFind, sensitive, stack);
		}
		
		// search in modules
		Vector<SDKModule> modules = ApiDatasource.getDefaultApiDatasource().getAllSKDModules();
		for (SDKModule module: modules){
			// A new stack per module keeps each module's results apart from global results and
			// from other modules.
			Vector<BrowsableDescription> moduleStack = new Vector<BrowsableDescription>();
			moduleStack.add(module);
			objects = module.getObjectDescriptions();
			searchForObjects(objects, textToFind, sensitive, doClassSearch, doMethodSearch, moduleStack);
			// types
			if (doTypeSearch){
				searchForTypes(module.getTypeDescriptions(), textToFind, sensitive, moduleStack);
				searchForEnumerations(module.getEnumerationDescriptions(), textToFind, sensitive, moduleStack);
			}
		}
	}
	
	private void searchForObjects(List<ObjectDescription> objects, String textToFind, boolean sensitive, boolean classSearch, boolean methodSearch, Vector<BrowsableDescription> stack){
		if (objects != null){
			for (ObjectDescription od: objects){
				if (classSearch){
					// A class match is reported against the parent stack only; the object itself
					// is not added.
					if (matchString(od.getName(), textToFind, sensitive)){
						apiElementFound(stack, od);
					}
				}
				if (methodSearch){
					// Copying the stack before adding od leaves the caller's stack unchanged for
					// the following objects.
					Vector<BrowsableDescription> objStack = new Vector<BrowsableDescription>(stack);
					objStack.add(od);
					// test methods
					Vector<MethodDescription> methodes = od.getMethods();
					for (MethodDescription md: methodes){
						if (matchString(md.getName(), textToFind, sensitive)){
							apiElementFound(objStack, md);
						}
					}
					// test attributes
					Vector<AttributeDescription> attributes = od.getAttributes();
					for (AttributeDescription ad: attributes){
						if (matchString(ad.getName(), textToFind, sensitive)){
							apiElementFound(objStack, ad);
						}
					}
				}
			}
		}
	}
	
	private void searchForTypes(List<TypeDescription> types, String textToFind, boolean sensitive, Vector<BrowsableDescription> stack){
		// Matches are reported with the stack as given, with no owning object added.
		for (TypeDescription td: types){
			if (matchString(td.getName(), textToFind, sensitive)){
				apiElementFound(stack, td);
			}
		}
	}
	
	private void searchForEnumerations(List<EnumerationDescription> enums, String textToFind, boolean sensitive, Vector<BrowsableDescription> stack){
		for (EnumerationDescription e: enums){
			if (matchString(e.getName(), textToFind, sensitive)){
				apiElementFound(stack, e);
			}
		}
	}
	
	public void apiElementFound(Vector<BrowsableDescription> stack, BrowsableDescription bd){
		ApiFound found = new ApiFound(bd);
		// The stack Vector is passed on as is, so elements found at the same level share one
		// instance.
		found.setStack(stack);
		elementFound(found);
	}
	
	private boolean matchString(String str, String inputedText, boolean sensitive){
		// Case-insensitive matching lowers both sides, so "getName" matches input "NAME"; with
		// case sensitivity on, that same pair does not match.
		String text = sensitive ? str : str.toLowerCase();
		String input = sensitive ? inputedText : inputedText.toLowerCase();
		return text.contains(input);
	}
	
	private void appendOldSearch(String txt){
		synchronized(textCombo){
			// try to remove old value
			for (int i=0; i<textCombo.getItemCount(); i++){
				String str = textCombo.getItemAt(i).toString();
				if (str.equals(txt)){
					textCombo.removeItemAt(i);
					break;
				}
			}
			// insert
			textCombo.insertItemAt(txt, 0);
			// no more than 10 items
			while (textCombo.getItemCount() > 10){
				textCombo.removeItemAt(textCombo.getItemCount() - 1);
			}
			// Puts the searched text back into the editor after the list has been changed.
			textCombo.getEditor().setItem(txt);
		}
	}
}
