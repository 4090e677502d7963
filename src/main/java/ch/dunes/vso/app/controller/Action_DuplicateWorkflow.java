/*
 * Duplicates a workflow through a modal dialog. duplicateWorkflow builds a localized copy-of name
 * that is free in the source's category and pre-fills the DuplicationChooser with it, the source
 * category and copy-history on, then waits. On accept the workflow is cloned under the chosen name
 * and category, given an object name, and inserted through the source's factory client with or
 * without version history. The inserted workflow then gets its allowed operations set and saved,
 * is added to the category's cached collection and is selected in the viewer. The chooser's keys
 * "workflowName", "workflowCategory" and "copyHistory" link its parameters, fields and accessors.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowHelper;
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
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Static entry point plus the nested dialog; the empty constructor keeps no state.
 */
public class Action_DuplicateWorkflow
{
    /**
     * The nested dialog reads its button, title and field labels from this bundle.
     */
    private static Localizator _localizator = new Localizator(
            Action_DuplicateWorkflow.class.getClassLoader(),
            "ch/dunes/vso/app/controller/DuplicateWorkflow");

    public Action_DuplicateWorkflow()
    {
    }

    /**
     * Blocks while the modal chooser is open; exceptions inside the try reach the caller only
     * through viewerPane.errorHandler. The frame lookup and factory cast come before the try, so
     * their failures propagate instead.
     */
    public static void duplicateWorkflow(ViewerPane viewerPane, Workflow workflow)
    {
        Frame frame = UIUtils.getParentFrame(viewerPane);
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();

        try
        {

            DuplicationChooser chooser = new DuplicationChooser(frame, factory);

            WorkflowCategory currentCategory = workflow.getWorkflowCategory();
            // The prefix comes from the viewer pane's resources, not this class's bundle, and is
            // joined to the source name with one space.
            String newWorkflowNameBase = viewerPane.getResourceString("COPY_OF") + " " + workflow.getName();
            String newWorkflowName = newWorkflowNameBase;

            // Numbering starts at 2: if "<prefix> Flow" exists, i becomes 2, giving "<prefix> Flow
            // (2)". If that exists too, the full rescan started by continue l1 finds it and " (3)"
            // is tried; every match is case-sensitive.
            boolean exists = true;
            int i = 1;
          l1: while (exists)
            {
                Collection<Workflow> col = currentCategory.getWorkflows();
                Iterator<Workflow> iter = col.iterator();
                while (iter.hasNext())
                {
                    Workflow existingWorkflow = iter.next();
                    if (existingWorkflow.getName().equals(newWorkflowName))
                    {
                        i++;
                        newWorkflowName = newWorkflowNameBase + " (" + i + ")";
                        continue l1;
                    }
                }
                // we didn't find it
                exists = false;
            }

            // Pre-fills the form; copy history starts ticked, so accepting without changes keeps
            // the version history.
            chooser.setWokflowName(newWorkflowName);
            chooser.setWorkflowCategory(workflow.getWorkflowCategory());
            chooser.setCopyHistory(true);

            // -1 means Cancel, Escape or closing the window. The name is checked only by the
            // accept action's exact-match test, so the value read back is used as is.
            if (chooser.showChooser() != -1)
            {
                WorkflowCategory newCat = chooser.getWorkflowCategory();
                String newName = chooser.getWorkflowName();
                boolean copyHistory = chooser.getCopyHistory();

                newCat.getWorkflows();

                // Cloned with the new name and a null third argument, then moved to the chosen
                // category; it stays local until insertNewWorkflow.
                Workflow newWorkflow = WorkflowHelper.cloneWorkflow(workflow, newName, null);
                newWorkflow.setWorkflowCategory(newCat);

                // Copies the source's object name, falling back to a fixed generic value when the
                // source has none, so the clone has one set either way.
                if (workflow.getObjectName() != null)
                    newWorkflow.setObjectName(workflow.getObjectName());
                else
                    newWorkflow.setObjectName("Workflow:name=generic");

                // Clearing the version here, together with the null history passed below, makes
                // the copy start without the source's versions.
                if (!copyHistory)
                    newWorkflow.setVersion(null);
                //Force the insert to make a new workflow instead of updating the
                // content of an existing one
                newWorkflow.getWorkflowContent().setWorkflowId(null);
                // The returned workflow replaces the local clone. A null return becomes a
                // DunesServerException that the catch sends to errorHandler.
                newWorkflow = factory.insertNewWorkflow(newWorkflow,
                        newWorkflow.getWorkflowContent(),
                        copyHistory ? newWorkflow.getVersionHistory() : null);

                if (newWorkflow == null)
                    throw new DunesServerException("Unable to duplicate workflow");

                // Set the allowed operations of the new workflow to VEF
                newWorkflow.loadContent();
                // Applied to the inserted instance, between loadContent and saveContent, rather
                // than to the clone before the insert as the script-module action does.
                newWorkflow.setAllowedOperations("vef");
                newWorkflow.saveContent();

                // Updating the cached collection lets the viewer and later name scans include the
                // copy; the category node is then refreshed and the new workflow selected.
                newCat.getWorkflows().add(newWorkflow);
                viewerPane.didModifyObject(newCat);
                ViewerSelection sel = null;
                sel = new ViewerSelection(null, newWorkflow, null);
                viewerPane.setSelection(sel);
            }
        }
        catch (Exception e)
        {
            viewerPane.errorHandler(e);
        }
    }

    /**
     * Modal dialog with the same protocol as the script-module chooser: set values, call
     * showChooser, and read values only when it does not return -1.
     */
    public static class DuplicationChooser extends JDialog
    {
        private PresentationInputView inputView;
        private ParameterPresentation presentation;
        private IVSOFactoryClient factory;
        // -1 when cancelled, 1 when accepted
        private int result = -1;
        /**
         * Accept first requires a category; with none, a warning using the WORKFLOW_CATEGORY label
         * is shown and the dialog stays open. Then the name is matched exactly against that
         * category's workflows, and a clash also keeps the dialog open.
         */
        private Action actionAccept =
                new AbstractAction(
                _localizator.getResourceString("OK_BUTTON"),
                null)
        {

            public void actionPerformed(ActionEvent e)
            {


                boolean exists = false;

                 // Reads the field directly rather than through getWorkflowCategory; both use the
                 // same key and cast.
                 WorkflowCategory currentCategory = (WorkflowCategory)inputView.getValue("workflowCategory");
                if (currentCategory == null)
                {
                    JOptionPane.showMessageDialog(DuplicationChooser.this,
                            _localizator.getResourceString("WORKFLOW_CATEGORY"),
                            _localizator.getResourceString("DUPLICATE_WORKFLOW"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                String workflow = getWorkflowName();
                Collection<Workflow> col = currentCategory.getWorkflows();
                Iterator<Workflow> iter = col.iterator();
                while (iter.hasNext())
                {
                    Workflow existingWorkflow = iter.next();
                    if (existingWorkflow.getName().equals(workflow))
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
                    // Only this branch sets result to 1; dispose ends showChooser's modal wait.
                    result = 1;
                    dispose();
                }




            }
        };
        /**
         * Shared with the Escape binding; it resets result so showChooser reports cancellation.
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
         * Both constructors make the dialog modal over the parent and build the form at once, so
         * the factory is assigned before init needs it.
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
         * Builds the three parameters and a one-step, one-group presentation listing them, hands
         * them to the input view, then lays out the dialog.
         */
        private void init()
        {
            this.setTitle(_localizator.getResourceString("DUPLICATE_WORKFLOW"));

            inputView = new PresentationInputView();
            inputView.setFactory(this.factory);

            //
            // Construct parameters
            //
            IParameter pWorkflowName = new ScriptModuleParameter(
                    "workflowName",
                    "string");
            IParameter pCategory = new ScriptModuleParameter(
                    "workflowCategory",
                    "WorkflowCategory");
            IParameter pCopyHistory = new ScriptModuleParameter(
                    "copyHistory",
                    "boolean");
            //
            //	context
            //
            Vector<IParameter> parameters = new Vector<IParameter>();
            // The keys "workflowName", "workflowCategory" and "copyHistory" must stay identical
            // across the parameters, the presentation entries and the accessors below.
            parameters.add(pWorkflowName);
            parameters.add(pCategory);
            parameters.add(pCopyHistory);

            // Passed empty; the form uses only the three parameters.
            Vector<Attribute> attributes = new Vector<Attribute>();

            //
            // BUILD PRESENTATION
            //
            presentation = new ParameterPresentation();
            PresentationStep step = new PresentationStep();
            step.setTitle(_localizator.getResourceString("DUPLICATE_WORKFLOW"));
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
            // This name field carries no regular-expression qualifier, so the accept action's
            // duplicate check is the only name test in this class.
            paramName.setParameterName("workflowName");
            paramName.setDescription(_localizator.getResourceString("NEW_WORKFLOW_NAME"));
            paramName.setParameter(pWorkflowName);
            group.addElement(paramName);
            //
            //	Category Parameter
            //
            PresentationParameter paramCategory = new PresentationParameter();
            paramCategory.setParameterName("workflowCategory");
            paramCategory.setDescription(_localizator.getResourceString("WORKFLOW_CATEGORY"));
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
            
            // Called once the presentation is fully built. No validation listener is attached
            // here, so OK stays enabled and the accept action does the checks.
            inputView.setupPresentationInputView(presentation, parameters, attributes);
            inputView.setup();

            this.setLayout(new BorderLayout());
            this.add(inputView, BorderLayout.CENTER);
            this.add(createActionPanel(), BorderLayout.SOUTH);
            // pack then sizes the dialog to its preferred layout size before centring.
            this.setSize(640, 480);
            this.pack();
            UIUtils.centerWindow(this);
        }

        public void setWokflowName(String val)
        {
            inputView.setValue("workflowName", val);
        }

        public String getWorkflowName()
        {
            return (String) inputView.getValue("workflowName");
        }

        public void setWorkflowCategory(WorkflowCategory cat)
        {
            inputView.setValue("workflowCategory", cat);
        }

        public WorkflowCategory getWorkflowCategory()
        {
            return (WorkflowCategory) inputView.getValue("workflowCategory");
        }

        public void setCopyHistory(boolean val)
        {
            inputView.setValue("copyHistory", val);
        }

        /**
         * Unboxes the stored Boolean; duplicateWorkflow sets one through setCopyHistory before
         * showing the dialog.
         */
        public boolean getCopyHistory()
        {
            return ((Boolean) inputView.getValue("copyHistory")).booleanValue();
        }

        /**
         * Same button look as the script-module dialog: a SoloLineBorder outside and 4 pixels of
         * horizontal padding inside.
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
            // Two equal cells, Cancel then OK. The cells take the larger preferred size, so both
            // buttons end up the same width.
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
            // EAST right-aligns the buttons in the bottom bar.
            fullPanel.add(buttonPanel, BorderLayout.EAST);
            fullPanel.doLayout();


            // Escape cancels the dialog
            cancelButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    "cancel");
            // WHEN_IN_FOCUSED_WINDOW lets Escape trigger actionCancel from anywhere in the dialog.
            cancelButton.getActionMap().put("cancel", actionCancel);
            return fullPanel;
        }

        /**
         * Modal, so this returns only after the dialog closes; result is -1 unless accept passed
         * its checks.
         */
        public int showChooser()
        {
            this.setVisible(true);
            return result;
        }
    }
}
