/*
 * Shows a modal list of versionable elements with check boxes and lets the user cancel, export, or
 * raise the version of the checked ones. Building the dialog in the constructor also shows it.
 * Because it is modal, the constructor returns only after the window is disposed, so
 * runLocallyModifiedDialog can read resultButton straight afterwards. The increment button opens a
 * second dialog for the version kind and comment. For each checked element it then sets a new
 * version, appends a history entry and saves both through the element's factory, and finally
 * closes with result 0.
 */
package ch.dunes.vso.app.util;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.version.PakageIncrementVersion;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.VCOCheckListPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class LocallyModifiedDialog
    extends JDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * Looks up the title and button labels in the Util resources found through this class's
     * loader; one instance is shared by all dialogs.
     */
    static Localizator _localizator = new Localizator(
        LocallyModifiedDialog.class.getClassLoader(), "ch/dunes/vso/app/util/Util");

    /**
     * Elements listed at creation; createUI hands them to the list panel, and the checked ones are
     * later read from the panel, not from this collection.
     */
    private Collection<IVersionable> locallyModifiedElements;
    private VCOCheckListPanel locallyModifiedList = new VCOCheckListPanel();
    /**
     * Read only by getBottomComponent, so it must be set before createUI runs, as the constructor
     * does.
     */
    private boolean viewExportButton = false;
    // Value returned when closing dialog
    public int resultButton = -1;

    // If viewExportButton is true, a button "Export" is added to the dialog
    public LocallyModifiedDialog(Collection<IVersionable> locallyModifiedElements, boolean viewExportButton)
    {
        this.locallyModifiedElements = locallyModifiedElements;
        this.viewExportButton = viewExportButton;
        createUI();
    }

    /**
     * Shows the dialog without the export button; like the two-argument form, it returns only
     * after the dialog closes.
     */
    public LocallyModifiedDialog(Collection<IVersionable> locallyModifiedElements)
    {
        this(locallyModifiedElements, false);
    }

    /**
     * Returns -1 when the user cancels or closes the window without a button, 0 after a successful
     * version increment, and 1 for export. The value is read after the constructor returns, which
     * relies on the modal dialog having been shown and closed inside it.
     */
    public static int runLocallyModifiedDialog(Collection<IVersionable> locallyModifiedElements, boolean viewExportButton)
    {
        LocallyModifiedDialog dialog = new LocallyModifiedDialog(locallyModifiedElements, viewExportButton);
        return (dialog.resultButton);
    }

    private void createUI()
    {
        // Modality must be set before setVisible below, otherwise the constructor would return at
        // once with resultButton still -1.
        setModal(true);
        setResizable(true);
        setSize(600, 500);
        UIUtils.centerWindow(this);
        setTitle(_localizator.getResourceString("SHOW_LOCALLYMODIFIED"));
        setLayout(new BorderLayout());

        setLayout(new BorderLayout());
        setLocallyModifiedList(locallyModifiedElements);
        add(locallyModifiedList, BorderLayout.CENTER);
        add(getBottomComponent(), BorderLayout.SOUTH);

        // Blocks here until a button action disposes the dialog or the window is closed, because
        // the dialog is modal.
        setVisible(true);
    }

    private void setLocallyModifiedList(Collection<IVersionable> locallyModifiedElements)
    {
        locallyModifiedList.setElements(locallyModifiedElements);
    }

    private JComponent getBottomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // Cancel and increment are always present; the command strings are what the listener in
        // getCommonButton dispatches on.
        JButton bCancel = getCommonButton(_localizator.getResourceString("CANCEL_ACTION"), "cmd.cancel");
        JButton bSave = getCommonButton(_localizator.getResourceString("INCREMENT_ACTION"), "cmd.increment");

        buttonPanel.add(bCancel);
        buttonPanel.add(bSave);
        if (viewExportButton)
        {
            JButton bExport = getCommonButton(_localizator.getResourceString("EXPORT_ACTION"), "cmd.export");
            buttonPanel.add(bExport);
        }
        // Putting the left-flowing button row in the EAST slot keeps the buttons together at the
        // right edge of the bottom bar.
        panel.add(buttonPanel, BorderLayout.EAST);
        panel.setBorder(new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER));

        return (panel);
    }

    /**
     * Builds a button through UIUtils with this dialog as context, uses the label's first
     * character as the mnemonic, and frames it with a line border outside and padding inside. Each
     * call attaches a new listener that dispatches on the action command, so a new button needs
     * only a new command string and a branch here.
     */
    private JButton getCommonButton(String name, String cmd)
    {
        JButton result = null;
        result = UIUtils.getActionButton(name, cmd, null, this);
        // The label must not be empty, since charAt(0) throws on an empty string.
        result.setMnemonic(name.charAt(0));

        result.setToolTipText("");
        result.setHorizontalAlignment(SwingConstants.LEFT);

        result.setBorderPainted(true);
        Border outB = null;
        outB = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);

        Border intB = BorderFactory.createEmptyBorder(0, 4, 4, 12);

        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        result.setBorder(fullBorder);

        // resultButton is set before dispose unblocks the constructor; increment sets it only once
        // the new versions are saved.
        result.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String command = e.getActionCommand();
                if (command.equals("cmd.cancel"))
                {
                    resultButton = -1;
                    cancelAction();
                } else if (command.equals("cmd.increment"))
                {
                    incrementVersionAction();
                } else if (command.equals("cmd.export"))
                {
                    // Export also just closes the dialog; the caller tells it apart from cancel
                    // only by resultButton being 1.
                    resultButton = 1;
                    cancelAction();
                }
            }
        });

        return (result);
    }

    private void cancelAction()
    {
        dispose();
    }

    /**
     * With nothing checked the click is ignored and the dialog stays open.
     */
    private void incrementVersionAction()
    {
        if (locallyModifiedList.getSelectedElementsCount() > 0)
        {
            incrementVersion();
        }
    }

    /**
     * Reads isCanceled, typeVersion and comment right after setVisible returns, which relies on
     * the version dialog blocking until it is closed. If it was cancelled nothing changes and this
     * dialog stays open. Otherwise each checked element of the five handled types is given a new
     * version and saved, and elements of any other type are passed over.
     */
    private void incrementVersion()
    {
        Frame parentFrame = UIUtils.getParentFrame(this);

        PakageIncrementVersion dialog = new PakageIncrementVersion(parentFrame);
        UIUtils.centerWindow(dialog);
        dialog.setVisible(true);

        try
        {
            if (!dialog.isCanceled)
            {
                int typeVersion = dialog.typeVersion;
                String comment = dialog.comment;
                // Filled from the first checked element's factory and reused for every history
                // entry. The cast requires that factory to be a VSOFactoryClient, and a failed
                // cast ends up in the catch below.
                String username = "";

                for (IVersionable element : locallyModifiedList.getSelectedElements())
                {
                    if (username.length() == 0)
                    {
                        username = ((VSOFactoryClient) ((DunesObject)element).getFactory()).getVSOUser().getDisplayName();
                    }
                    if (element instanceof Workflow)
                    {
                        Workflow workflow = (Workflow) element;
                        // getNextVersion derives the new version string from the current one and
                        // the chosen kind.
                        String nextVersion = dialog.getNextVersion(workflow.getVersion(), typeVersion);
                        workflow.setVersion(nextVersion);
                        // The history is saved before the workflow itself, and both go through the
                        // element's own factory, which must implement IVSOFactory.
                        workflow.getVersionHistory().insertVersionHistoryItem(
                            new VersionHistoryItem(nextVersion, comment, username));
                        ((IVSOFactory) workflow.getFactory()).updateVersionHistory(workflow.getVersionHistory());
                        ((IVSOFactory) workflow.getFactory()).updateWorkflowOnly(workflow);

                        // The signature is taken only after the element has been saved, so the
                        // history records the content that now carries the new version; the
                        // history is then saved a second time.
                        if (VersionableHelper.isLocallyModified(workflow))
                        {
                            byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(workflow);
                            workflow.getVersionHistory().setLastContentSignature(elementContentSignature);
                            ((IVSOFactory) workflow.getFactory()).updateVersionHistory(workflow.getVersionHistory());
                        }
                    } else if (element instanceof ScriptModule)
                    {
                        ScriptModule action = (ScriptModule) element;
                        String nextVersion = dialog.getNextVersion(action.getVersion(), typeVersion);
                        action.setVersion(nextVersion);
                        action.getVersionHistory().insertVersionHistoryItem(
                            new VersionHistoryItem(nextVersion, comment, username));
                        ((IVSOFactory) action.getFactory()).updateVersionHistory(action.getVersionHistory());
                        ((IVSOFactory) action.getFactory()).updateScriptModuleOnly(action);

                        if (VersionableHelper.isLocallyModified(action))
                        {
                            byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(action);
                            action.getVersionHistory().setLastContentSignature(elementContentSignature);
                            ((IVSOFactory) action.getFactory()).updateVersionHistory(action.getVersionHistory());
                        }
                    } else if (element instanceof WebView)
                    {
                        // Web views, policy templates and resources below repeat the workflow
                        // steps with their own update method, so any change to the sequence must
                        // be made in every branch.
                        WebView webView = (WebView) element;
                        String nextVersion = dialog.getNextVersion(webView.getVersion(), typeVersion);
                        webView.setVersion(nextVersion);
                        webView.getVersionHistory().insertVersionHistoryItem(
                            new VersionHistoryItem(nextVersion, comment, username));
                        ((IVSOFactory) webView.getFactory()).updateVersionHistory(webView.getVersionHistory());
                        ((IVSOFactory) webView.getFactory()).updateWebViewOnly(webView);

                        if (VersionableHelper.isLocallyModified(webView))
                        {
                            byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(webView);
                            webView.getVersionHistory().setLastContentSignature(elementContentSignature);
                            ((IVSOFactory) webView.getFactory()).updateVersionHistory(webView.getVersionHistory());
                        }
                    } else if (element instanceof PolicyTemplate)
                    {
                        PolicyTemplate template = (PolicyTemplate) element;
                        String nextVersion = dialog.getNextVersion(template.getVersion(), typeVersion);
                        template.setVersion(nextVersion);
                        template.getVersionHistory().insertVersionHistoryItem(
                            new VersionHistoryItem(nextVersion, comment, username));
                        ((IVSOFactory) template.getFactory()).updateVersionHistory(template.getVersionHistory());
                        ((IVSOFactory) template.getFactory()).updatePolicyTempateOnly(template);

                        if (VersionableHelper.isLocallyModified(template))
                        {
                            byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(template);
                            template.getVersionHistory().setLastContentSignature(elementContentSignature);
                            ((IVSOFactory) template.getFactory()).updateVersionHistory(template.getVersionHistory());
                        }
                    } else if (element instanceof ResourceElement)
                    {
                        ResourceElement resource = (ResourceElement) element;
                        String nextVersion = dialog.getNextVersion(resource.getVersion(), typeVersion);
                        resource.setVersion(nextVersion);
                        resource.getVersionHistory().insertVersionHistoryItem(
                            new VersionHistoryItem(nextVersion, comment, username));
                        ((IVSOFactory) resource.getFactory()).updateVersionHistory(resource.getVersionHistory());
                        ((IVSOFactory) resource.getFactory()).updateResourceElementOnly(resource);

                        if (VersionableHelper.isLocallyModified(resource))
                        {
                            byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(resource);
                            resource.getVersionHistory().setLastContentSignature(elementContentSignature);
                            ((IVSOFactory) resource.getFactory()).updateVersionHistory(resource.getVersionHistory());
                        }
                    }
                }

                // Reached only after every checked element has been saved; the caller then sees 0.
                resultButton = 0;
                dispose();
            }
        } catch (Exception e)
        {
            // Errors are logged and shown to the user. Elements handled before the failure keep
            // their new versions, and the dialog stays open.
            System.err.println("Error : " + e.getMessage());
            e.printStackTrace();
            ExceptionCenter.getDefaultCenter().raisesException(this, e, false);
        }
    }
}
