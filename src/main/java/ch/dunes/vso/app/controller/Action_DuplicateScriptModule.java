/*
 * Duplicates a script module through a modal dialog. duplicateScriptModule finds a name that is
 * free in the source's category and pre-fills the DuplicationChooser with that name, the source
 * category and copy-history on, then waits for the user. If the dialog is accepted and the chosen
 * name is still free in the chosen category, the source is cloned and inserted through the
 * source's factory client, with or without its version history. The new module is then added to
 * the category's cached collection and selected in the viewer. DuplicationChooser builds its form
 * from a one-step, one-group presentation whose keys "name", "cat" and "copyHistory" tie the
 * parameters, the displayed fields and the accessor methods together.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.presentation.input.PresentationInputViewChangedEvent;
import ch.dunes.gui.presentation.input.PresentationInputViewListener;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Holds only a static entry point and the nested dialog; the public constructor is empty and keeps
 * no state.
 */
public class Action_DuplicateScriptModule
{
    /**
     * Shared by the outer method and the nested dialog's field initializers; keys such as
     * OK_BUTTON and DUPLICATE_SCRIPT_MODULE are looked up in the bundle at this path.
     */
    private static Localizator _localizator = new Localizator(
            Action_DuplicateScriptModule.class.getClassLoader(),
            "ch/dunes/vso/app/controller/DuplicateScriptModule");

    public Action_DuplicateScriptModule()
    {
    }

    /**
     * Runs on the calling thread and blocks while the modal chooser is open. Failures inside the
     * try reach the caller only through viewerPane.errorHandler.
     */
    public static void duplicateScriptModule(ViewerPane viewerPane, ScriptModule source)
    {
        Frame frame = UIUtils.getParentFrame(viewerPane);
        // This cast and the frame lookup sit outside the try, so an exception here propagates to
        // the caller instead of reaching errorHandler.
        VSOFactoryClient factory = (VSOFactoryClient) source.getFactory();

        try
        {
            // The chooser is built before the name search but not shown until showChooser, so its
            // field values can still be set.
            DuplicationChooser chooser = new DuplicationChooser(frame, factory);

            ScriptModuleCategory currentCategory = source.getScriptModuleCategory();
            String newScriptModuleNameBase = source.getName();
            String newScriptModuleName = newScriptModuleNameBase;

            // Proposes the first free name by rescanning the category after each collision. With
            // "foo" and "foo_1" present, "foo" collides (i=1, "foo_1"), the rescan hits "foo_1"
            // (i=2, "foo_2"), and a final clean scan ends with "foo_2". The match here is
            // case-sensitive.
            boolean exists = true;
            int i = 0;
          l1: while (exists)
            {
                Collection<ScriptModule> col = currentCategory.getScriptModules();
                Iterator<ScriptModule> iter = col.iterator();
                while (iter.hasNext())
                {
                    ScriptModule existingModule = iter.next();
                    if (existingModule.getName().equals(newScriptModuleName))
                    {
                        i++;
                        newScriptModuleName = newScriptModuleNameBase + "_" + i;
                        // Restarts the outer loop so the whole collection is scanned again for the
                        // new candidate, since an entry already passed may match it.
                        continue l1;
                    }
                }
                // no scriptmodule has the same name as the new script
                exists = false;
            }
            // Pre-fills the form; copy history starts ticked, so accepting without changes keeps
            // the version history.
            chooser.setScriptModuleName(newScriptModuleName);
            chooser.setScriptModuleCategory(source.getScriptModuleCategory());
            chooser.setCopyHistory(true);

            // showChooser blocks until the dialog closes. -1 covers Cancel, Escape and closing the
            // window, since result only becomes 1 in the accept action.
            if (chooser.showChooser() != -1)
            {
                ScriptModuleCategory newCat = chooser.getScriptModuleCategory();
                String newName = chooser.getScriptModuleName();
                boolean copyHistory = chooser.getCopyHistory();
                // A second check after the dialog closes, this one ignoring case. A name like
                // "Foo" is refused when "foo" already exists, even though the dialog's exact-match
                // check let it through.
                if (moduleNameAlreadyExists(chooser.getScriptModuleName(), chooser.getScriptModuleCategory()))
                {
                    DialogHelper.elementAlreadyExist(frame);

                }
                else
                {
                    newCat.getScriptModules();
                    // The clone gets the new name and then the chosen category; it stays local
                    // until insertNewScriptModule sends it to the factory.
                    ScriptModule newSm = ScriptModuleHelper.cloneScriptModule(source, newName);
                    newSm.setAllowedOperations("vef");
                    newSm.setScriptModuleCategory(newCat);

                    // Without history the version is cleared and null history is passed below, so
                    // the copy starts without the source's versions.
                    if (!copyHistory)
                        newSm.setVersion(null);

                    // The returned module replaces the local clone, so the steps that follow work
                    // on the factory's result. A null return is turned into an exception that the
                    // catch hands to errorHandler.
                    newSm = factory.insertNewScriptModule(
                            newSm, newSm.getScriptModuleContent(), copyHistory ? newSm.getVersionHistory() : null);

                    if (newSm == null)
                    {
                        throw new DunesServerException("Unable to duplicate Action");
                    }

                    // Adding to the category's collection lets the viewer and the next
                    // duplicate-name scan see the module without a reload; the pane is then told
                    // the category changed, and the new module is selected.
                    newCat.getScriptModules().add(newSm);
                    
                    viewerPane.didModifyObject(newCat);
                    ViewerSelection sel = new ViewerSelection(null, newSm, null);
                    viewerPane.setSelection(sel);
                }
            }
        }
        catch (Exception e)
        {
            viewerPane.errorHandler(e);
        }
    }

    /**
     * Case-insensitive scan of the category's modules; returns true on the first match and false
     * for an empty category.
     */
    private static boolean moduleNameAlreadyExists(String choice, ScriptModuleCategory category)
    {
        //Check if name already exists in the category
        Collection sms = category.getScriptModules();
        for (Iterator iterator = sms.iterator(); iterator.hasNext();)
        {
            ScriptModule sm = (ScriptModule) iterator.next();

            if (sm.getName().equalsIgnoreCase(choice))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Modal dialog holding the duplicate form. Callers set its values, call showChooser, then read
     * the values back only when the return is not -1.
     */
    public static class DuplicationChooser extends JDialog
    {
        /**
         * Holds the form fields; each accessor below reads or writes it by parameter name, so init
         * must set it up before any accessor is used.
         */
        private PresentationInputView inputView;
        private ParameterPresentation presentation;
        private IVSOFactoryClient factory;
        // -1 when cancelled, 1 when accepted
        private int result = -1;
        /**
         * On accept the typed name is checked against the selected category with an exact,
         * case-sensitive match. On a clash a message is shown and the dialog stays open so the
         * user can edit the name.
         */
        private Action actionAccept =
                new AbstractAction(
                _localizator.getResourceString("OK_BUTTON"),
                null)
        {

            public void actionPerformed(ActionEvent e)
            {


                boolean exists = false;

                ScriptModuleCategory currentCategory = getScriptModuleCategory();

                String scriptModule = getScriptModuleName();
                Collection<ScriptModule> col = currentCategory.getScriptModules();
                Iterator<ScriptModule> iter = col.iterator();
                while (iter.hasNext())
                {
                    ScriptModule existingModule = iter.next();
                    if (existingModule.getName().equals(scriptModule))
                    {
                        exists = true;
                        break;
                    }
                }

                if (exists)
                {
                    DialogHelper.elementAlreadyExist(null);
                }
                else
                {
                    // Only this branch sets result to 1; dispose ends the modal wait in
                    // showChooser.
                    result = 1;
                    dispose();
                }




            }
        };
        /**
         * Also bound to Escape in createActionPanel; it resets result to -1 before closing.
         */
        private Action actionCancel =
                new AbstractAction(
                _localizator.getResourceString("CANCEL_BUTTON"),
                null)
        {

            public void actionPerformed(ActionEvent e)
            {
                result = -1;
                dispose();
            }
        };

        /**
         * Both constructors make the dialog modal over the given parent and build the form at
         * once, so the factory is assigned before init reads it.
         */
        public DuplicationChooser(Frame parent, IVSOFactoryClient factoryClient)
        {
            super(parent, true);
            this.factory = factoryClient;
            init();
        }

        public DuplicationChooser(Dialog parent, IVSOFactoryClient factoryClient)
        {
            super(parent, true);
            this.factory = factoryClient;
            init();
        }

        /**
         * Builds three parameters and a presentation with one step and one group that shows them.
         * It then ties validation to the OK button and lays out the dialog.
         */
        private void init()
        {
            this.setTitle(_localizator.getResourceString("DUPLICATE_SCRIPT_MODULE"));


            inputView = new PresentationInputView();
            inputView.setFactory(this.factory);

            //
            // Construct parameters
            //
            IParameter pName = new ScriptModuleParameter(
                    "name",
                    "string");
            IParameter pCategory = new ScriptModuleParameter(
                    "cat",
                    "Module");
            IParameter pCopyHistory = new ScriptModuleParameter(
                    "copyHistory",
                    "boolean");
            //
            //	context
            //
            Vector<IParameter> parameters = new Vector<IParameter>();
            // The names "name", "cat" and "copyHistory" must match the presentation parameters
            // below and the getValue/setValue keys in the accessors; renaming one without the
            // others breaks the link.
            parameters.add(pName);
            parameters.add(pCategory);
            parameters.add(pCopyHistory);

            // Passed empty; the form depends only on the three parameters.
            Vector<Attribute> attributes = new Vector<Attribute>();

            //
            // BUILD PRESENTATION
            //
            presentation = new ParameterPresentation();
            PresentationStep step = new PresentationStep();
            step.setTitle(_localizator.getResourceString("DUPLICATE_SCRIPT_MODULE"));
            presentation.addElement(step);
            //
            //	Information group
            //
            PresentationGroup group = new PresentationGroup();
            group.setTitle(_localizator.getResourceString("INFORMATION"));
            group.setDescription(_localizator.getResourceString("INFORMATION_DESC"));
            step.addElement(group);
            //
            //	Name parameter
            //
            PresentationParameter paramName = new PresentationParameter();
            paramName.setParameterName("name");
            paramName.setDescription(_localizator.getResourceString("NEW_SCRIPT_MODULE_NAME"));
            // Restricts the name to a letter or underscore followed by letters, digits or
            // underscores: "my_module2" passes, while "2module" and "my-module" do not.
            paramName.addTypeQualifierValue(
                    TypeQualifierValue.createStaticTypeQualifierValue(
                    "regexp", "string", "[A-Za-z_]+[A-Za-z0-9_]*"));
            paramName.setParameter(pName);
            group.addElement(paramName);
            //
            //	Category Parameter
            //
            PresentationParameter paramCategory = new PresentationParameter();
            paramCategory.setParameterName("cat");
            paramCategory.setDescription(_localizator.getResourceString("SCRIPT_MODULE_CATEGORY"));
            paramCategory.setParameter(pCategory);
            group.addElement(paramCategory);
            //
            //	Copy History Parameter
            //
            PresentationParameter paramCopyHistory = new PresentationParameter();
            paramCopyHistory.setParameterName("copyHistory");
            paramCopyHistory.setDescription(_localizator.getResourceString("COPY_HISTORY"));
            paramCopyHistory.setParameter(pCopyHistory);
            group.addElement(paramCopyHistory);

            // After each change the whole presentation is validated. A non-null error string
            // disables OK, so the button cannot accept an invalid form.
            inputView.addPresentationInputViewListener(new PresentationInputViewListener()
            {

                public void viewDidChange(PresentationInputViewChangedEvent event)
                {
                    String errorString = inputView.validatePresentation();
                    if (errorString != null)
                        actionAccept.setEnabled(false);
                    else
                        actionAccept.setEnabled(true);
                }

                public void viewValidationStarted(PresentationInputViewChangedEvent event)
                {
                }

                public void viewValidationEnded(PresentationInputViewChangedEvent event)
                {
                }
            });

            // Runs after the presentation and parameter list are complete, because it receives
            // them as built.
            inputView.setupPresentationInputView(presentation, parameters, attributes);
            inputView.setup();

            this.setLayout(new BorderLayout());
            this.add(inputView, BorderLayout.CENTER);
            this.add(createActionPanel(), BorderLayout.SOUTH);
            // pack then replaces this size with the layout's preferred size before the window is
            // centred.
            this.setSize(640, 480);
            this.pack();
            UIUtils.centerWindow(this);
        }

        /**
         * The setter and getter use the same key, so the getter returns what the user last entered
         * or what the setter placed.
         */
        public void setScriptModuleName(String val)
        {
            inputView.setValue("name", val);
        }

        public String getScriptModuleName()
        {
            return (String) inputView.getValue("name");
        }

        public void setScriptModuleCategory(ScriptModuleCategory cat)
        {
            inputView.setValue("cat", cat);
        }

        public ScriptModuleCategory getScriptModuleCategory()
        {
            return (ScriptModuleCategory) inputView.getValue("cat");
        }

        public void setCopyHistory(boolean val)
        {
            inputView.setValue("copyHistory", val);
        }

        public boolean getCopyHistory()
        {
            // Unboxes the stored value, so a Boolean must be present; duplicateScriptModule sets
            // one through setCopyHistory before showing the dialog.
            return ((Boolean) inputView.getValue("copyHistory")).booleanValue();
        }
        
        /**
         * Gives both buttons the same look: an outer SoloLineBorder plus 4 pixels of empty padding
         * on the left and right.
         */
        private JButton getCommonButton(Action action)
        {
            JButton result = UIUtils.getActionButton(action);
            result.setToolTipText(""); //do not expose tooltips
            result.setHorizontalAlignment(JButton.LEFT);
            result.setBorderPainted(true);
            Border outB = null;
            outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
            Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
            Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
            result.setBorder(fullBorder);

            return result;
        }

        private JPanel createActionPanel()
        {
            JPanel fullPanel = new JPanel(new BorderLayout());
            JPanel buttonPanel = new JPanel();
            // One row of two equal cells, Cancel on the left and OK on the right. Both cells take
            // the larger of the two preferred sizes, so the buttons end up the same width.
            GridLayout layout = new GridLayout(1, 2);
            buttonPanel.setLayout(layout);
            buttonPanel.setOpaque(false);

            JButton cancelButton = getCommonButton(actionCancel);
            cancelButton.setPreferredSize(new Dimension(80, 24));
            cancelButton.setDefaultCapable(false); //we don't want to catch the enter key

            buttonPanel.add(cancelButton);

            JButton okButton = getCommonButton(actionAccept);
            okButton.setDefaultCapable(false); //we don't want to catch the enter key
            buttonPanel.add(okButton);

            fullPanel.setOpaque(true);
            fullPanel.setBackground(UIUtils.dunesControlBackground);
            // Placing the button row at EAST right-aligns it in the full-width bottom bar.
            fullPanel.add(buttonPanel, BorderLayout.EAST);
            fullPanel.doLayout();


            // Escape cancels the dialog
            cancelButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    "cancel");
            // The binding uses WHEN_IN_FOCUSED_WINDOW, so Escape works wherever focus is in the
            // dialog, and this entry routes it to the same action as the Cancel button.
            cancelButton.getActionMap().put("cancel", actionCancel);
            return fullPanel;
        }

        /**
         * Returns only after the modal dialog closes, with whatever the last action left in
         * result: -1 unless OK passed its name check.
         */
        public int showChooser()
        {
            this.setVisible(true);
            return result;
        }
    }
}
