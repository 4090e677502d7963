/*
 * A modal dialog that polls a workflow token once per second and shows its global state in a
 * header, a progress bar, an info area and a row of buttons. The constructor builds the panes and
 * disables the actions. Opening the window starts a StatusChecker thread, which passes each
 * refresh to the Swing event thread, where updateFields reads the token and sets button actions,
 * colours and text by state. Stopping the checker ends its loop, and the thread then hides the
 * dialog on the event thread. The first button's action is swapped between run-in-background,
 * close and answer-input as the state changes.
 */
package ch.dunes.gui.workflow.input;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.controller.Action_AnswerWorkflowInput;
import ch.dunes.vso.app.finder.FinderDialog;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class WorkflowExecutionWaitingDialog extends JDialog
{
   //---------------------------------------------------------------------
   //  Class data
   //---------------------------------------------------------------------
   private static Localizator _localizator =
      new Localizator(WorkflowInputDialog.class.getClassLoader(),"ch/dunes.gui.workflow.input.WorkflowDialogs");

   /**
    * Shown by downLabel from the moment polling starts; setFinished clears it once the workflow
    * completes, fails or is canceled.
    */
   private static Icon iconProcess = UIUtils.getIconImage(FinderDialog.class, "/ch/dunes/gui/graphics/images/progress_16x16.gif");

   //---------------------------------------------------------------------
   //  Instance data
   //---------------------------------------------------------------------
   private WorkflowToken       token;
   /**
    * The dialog's parent comes from this pane, and it receives the workflow selection from
    * showExecution and every error caught by cancel or answer.
    */
   private ViewerPane          viewerPane;
   /**
    * Stays null until the first windowOpened event, so runInBackground, cancelWorkflow,
    * showExecution and anserwWorkflowInput all rely on the window having been opened.
    */
   private StatusChecker       statusChecker;
   private JLabel              headerLabel;
   private JTextArea           headerDesrcription;
   private JProgressBar        progressBar;
   /**
    * Receives the markup built in updateFields, with <i>, <b> and <e> tags around parts of the
    * text.
    */
   private HyperTextArea       infoArea;
   /**
    * The one button whose action is replaced at run time by setFinished, setWaiting, setContinue
    * and the running branch of updateFields.
    */
   private JButton             runInBackgroundButton;
   private JLabel              downLabel;

   //---------------------------------------------------------------------
   //  Actions
   //---------------------------------------------------------------------
   protected Action action_runInBackground = new AbstractAction(_localizator.getResourceString("RUN_IN_BACKGROUND")) {
      public void actionPerformed(ActionEvent e) {
         runInBackground();
      }
   };

   protected Action action_cancelWorkflow = new AbstractAction(_localizator.getResourceString("CANCEL_EXECUTION")) {
      public void actionPerformed(ActionEvent e) {
         cancelWorkflow();
      }
   };

   protected Action action_showExecution = new AbstractAction(_localizator.getResourceString("SHOW_EXECUTION")) {
      public void actionPerformed(ActionEvent e) {
         showExecution();
      }
   };

   /**
    * Carries the close label but runs runInBackground, so closing stops polling and the checker
    * thread hides the dialog.
    */
   protected Action action_closeWindow = new AbstractAction(_localizator.getResourceString("CLOSE_WINDOW")) {
      public void actionPerformed(ActionEvent e) {
         runInBackground();
      }
   };

   /**
    * Not placed on any button at construction; it only appears when setWaiting swaps it onto
    * runInBackgroundButton.
    */
   protected Action action_anserwWorkflowInput = new AbstractAction(_localizator.getResourceString("ANSWER_INPUT_ACTION")) {
      public void actionPerformed(ActionEvent e) {
         anserwWorkflowInput();
      }
   };


   //---------------------------------------------------------------------
   //  Constructor
   //---------------------------------------------------------------------
   public WorkflowExecutionWaitingDialog(ViewerPane vp, WorkflowToken wt) {
      // Modal, so a caller's setVisible(true) blocks until executeDispose hides the dialog.
      super(UIUtils.getParentFrame(vp),true);
      this.setTitle(_localizator.getResourceString("HEADER"));
      token = wt;
      viewerPane = vp;
      // The title-bar close does nothing; the dialog only goes away when the StatusChecker loop
      // ends.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      initialize();
      // The three button actions start disabled and are first enabled by updateFields according to
      // the token's state.
      disableAll();

      this.addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent e) {
            // Guards against a second thread if the window is opened again, since a Thread object
            // can only be started once.
            if (statusChecker == null) {
               downLabel.setIcon(iconProcess);
               statusChecker = new StatusChecker();
               statusChecker.start();
            }

         }
      });

   }

   private void initialize() {
      getContentPane().setLayout(new BorderLayout());
      getContentPane().setBackground(UIUtils.dunesControlBackground);
      getContentPane().add(createCenterPane(),BorderLayout.CENTER);
      getContentPane().add(createActionPanel(),BorderLayout.SOUTH);
      getContentPane().add(createHeaderPane(),BorderLayout.NORTH);
      // Size is set before centering because centerWindow positions the window using its current
      // size.
      this.setSize(480,200);
      UIUtils.centerWindow(this);
   }

   private JComponent createCenterPane() {
      JPanel center = new JPanel(new BorderLayout());
      center.setBorder(new SoloLineBorder(1,UIUtils.dunesControlBackground));
      center.setOpaque(false);
      infoArea = new HyperTextArea();
      infoArea.setBorder(new EmptyBorder(4,4,4,4));
      infoArea.setBackground(UIUtils.dunesControlBackground);
      center.add(infoArea);
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
      // Indeterminate while the workflow runs; updateFields switches it to a full fixed bar for
      // completed, failed and waiting states.
      progressBar.setIndeterminate(true);
      Border out = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
      Border in = new LineBorder(UIUtils.dunesGray50,3);
      progressBar.setBorder(new CompoundBorder(out,in));
      progressBar.setForeground(UIUtils.dunesBlueSelection);
      progressBar.setBackground(UIUtils.dunesControlBackground);
      center.add(progressBar,BorderLayout.NORTH);

      return center;
   }


   private JButton createButton(Action action) {
      JButton result = UIUtils.getActionButton(action);
      result.setToolTipText("");
      result.setHorizontalAlignment(SwingConstants.LEFT);
      result.setBorderPainted(true);

      Border outB = null, intB;
      outB = new SoloLineBorder(7,UIUtils.dunesGrayText,1);
      intB = BorderFactory.createEmptyBorder(0,4,8,4);
      Border fullBorder = BorderFactory.createCompoundBorder(outB,intB);
      result.setBorder(fullBorder);
      return result;
   }


   private JPanel createActionPanel() {
      JPanel fullPanel = new JPanel(new BorderLayout());
      JPanel buttonPanel = new JPanel();
      FlowLayout l = new FlowLayout(FlowLayout.RIGHT);
      l.setVgap(0);
      buttonPanel.setLayout(l);
      buttonPanel.setOpaque(false);
      runInBackgroundButton = createButton(action_runInBackground);
      buttonPanel.add(runInBackgroundButton);
      JButton but = createButton(action_cancelWorkflow);
      // Keeps the cancel button from becoming the dialog's default button.
      but.setDefaultCapable(false);
      buttonPanel.add(but);
      but = createButton(action_showExecution);
      buttonPanel.add(but);

      fullPanel.setOpaque(true);
      fullPanel.setBackground(UIUtils.dunesControlBackground);
      fullPanel.add(buttonPanel,BorderLayout.EAST);
      fullPanel.doLayout();

      Border outB = new SoloLineBorder(1,UIUtils.dunesGrayBorder,1);
      Border intB = BorderFactory.createEmptyBorder(8,4,0,4);
      Border fullBorder = BorderFactory.createCompoundBorder(outB,intB);
      fullPanel.setBorder(fullBorder);

      downLabel = new JLabel(iconProcess);
      downLabel.setForeground(Color.red);
      downLabel.setVerticalAlignment(SwingConstants.TOP);
      downLabel.setVisible(false);
      fullPanel.add(downLabel,BorderLayout.WEST);
      return fullPanel;
   }


   private JComponent createHeaderPane() {
      JPanel headerPanel = new JPanel(new BorderLayout());
      headerPanel.setBorder(new SoloLineBorder(5,UIUtils.dunesGrayBorder));
      JPanel infoPanel = new JPanel(new BorderLayout());
      infoPanel.setOpaque(true);
      headerLabel = new JLabel(" ");
      headerLabel.setOpaque(false);
      headerLabel.setBorder(new EmptyBorder(4,4,4,4));
      headerLabel.setForeground(UIUtils.dunesBlackColor);
      headerLabel.setFont(UIUtils.getTitleTextFont());
      infoPanel.add(headerLabel,BorderLayout.NORTH);
      headerDesrcription = new JTextArea(" ");
      // Disabled so the text cannot be edited and is drawn in the disabled grey colour set on the
      // next line.
      headerDesrcription.setEnabled(false);
      headerDesrcription.setDisabledTextColor(UIUtils.dunesGrayText);
      headerDesrcription.setOpaque(false);
      headerDesrcription.setFont(UIUtils.getNormalTextFont());
      headerDesrcription.setBorder(new EmptyBorder(4,14,4,4));
      infoPanel.add(headerDesrcription);
      headerPanel.add(infoPanel,BorderLayout.CENTER);
      Icon icon = UIUtils.getIconImage(this.getClass(),"/ch/dunes/gui/graphics/buttons/startWorkflow_60x60.png");
      JLabel label = new JLabel(icon);
      label.setBorder(new EmptyBorder(3,3,3,3));
      headerPanel.add(label,BorderLayout.EAST);
      return headerPanel;
   }

   private JComponent createRightPane() {
      Icon icon = UIUtils.getIconImage(this.getClass(),"/ch/dunes/gui/graphics/buttons/startWorkflow_60x60.png");
      JLabel label = new JLabel(icon);
      label.setBorder(new EmptyBorder(3,3,3,3));
      return label;
   }


   //=====================================================================
   // Action functions
   //=====================================================================
   private void doDisplayInfo() {
      // Called from the checker thread; Swing components may only be touched on the event thread,
      // so the refresh is queued there.
      SwingUtilities.invokeLater(new Runnable(){
            public void run(){
               updateFields();
            }
       });
   }

   private void executeDispose() {
      // Hides rather than disposes; hiding a modal dialog returns control to whoever called
      // setVisible(true).
      SwingUtilities.invokeLater(new Runnable(){
            public void run(){
               WorkflowExecutionWaitingDialog.this.setVisible(false);
            }
       });
   }

   protected void updateFields() {
      // The branches below test this single read, while the header reads getGlobalState again, so
      // the two can disagree if the token changes between calls.
      String state = token.getGlobalState();
      headerLabel.setText(token.getDisplayTitle());
      headerDesrcription.setText(_localizator.getResourceString("STATUS")+" : "+token.getGlobalState());

      //
      // Update information text
      //
      StringBuffer buffer = new StringBuffer("");
      // Text is built only for running: business state is preferred, then the current item name,
      // otherwise the initializing message; the workflow description is appended after it.
      if (state.equals("running")) {
         if (token.getBusinessState() != null) {
            buffer.append(_localizator.getResourceString("CURRENTLY_DOING")+"  :  <i>"+token.getBusinessState()+"</i>\n\n");
         }
         else if (token.getCurrentItemDisplayName() != null) {
            buffer.append(_localizator.getResourceString("CURRENTLY_DOING")+"  :  <i>"+token.getCurrentItemDisplayName()+"</i>\n\n");
         }
         else {
            buffer.append(_localizator.getResourceString("INITIALIZING"));
         }

         // A failure while reading the description is shown inline as an <e> line instead of
         // aborting the refresh.
         try {
            if (token.getCurrentWorkflow() != null &&
                token.getCurrentWorkflow().getDescription() != null) {
               buffer.append(token.getCurrentWorkflow().getDescription());
            }
         }
         catch(Exception e) {
            buffer.append("<e>"+e.getMessage()+"</e>"); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }


      // The completed and failed branches replace this text; for canceled and waiting-signal
      // states the buffer is empty, so the info area is cleared.
      String txt = buffer.toString();
      //
      // Update bar color
      //
      if (state.equals("completed")) {
         progressBar.setIndeterminate(false);
         progressBar.setValue(100);
         progressBar.setBackground(new Color(100,200,100));
         progressBar.setForeground(new Color(50,200,50));
         txt = "<b>"+_localizator.getResourceString("EXECUTION_SUCCESS")+"</b>";
         setFinished();
         runInBackground();
      }
      else if (state.equals("failed")) {
         // Unlike completed, a failed run leaves polling on and the dialog open, with the close
         // action on the first button and cancel disabled.
         setFinished();
         action_runInBackground.setEnabled(true);
         action_cancelWorkflow.setEnabled(false);
         action_showExecution.setEnabled(true);
         progressBar.setIndeterminate(false);
         progressBar.setValue(100);
         progressBar.setBackground(new Color(200,100,100));
         progressBar.setForeground(new Color(200,50,50));
         txt = "<e>"+_localizator.getResourceString("EXECUTION_FAILED")+"</e>";
      }
      else if (state.equals("running")) {
         // Restores the run-in-background action, which undoes setWaiting once an answer sets the
         // state back to running.
         runInBackgroundButton.setAction(action_runInBackground);
         action_runInBackground.setEnabled(true);
         action_cancelWorkflow.setEnabled(true);
         action_showExecution.setEnabled(true);
         progressBar.setForeground(UIUtils.dunesSelectionColor);
         progressBar.setIndeterminate(true);
         progressBar.setBackground(UIUtils.dunesControlBackground);
      }
      else if (state.equals("waiting") || state.equals("waiting-signal")) {
         // Both waiting states put the answer action on the first button, but it is enabled only
         // for "waiting", so for "waiting-signal" the button is shown disabled.
         setWaiting();
         progressBar.setIndeterminate(false);
         progressBar.setValue(100);
         progressBar.setBackground(new Color(200, 200, 100));
         progressBar.setForeground(new Color(200,200,50));
         if ("waiting".equals(state)){
             action_anserwWorkflowInput.setEnabled(true);
             txt = "<b>"+_localizator.getResourceString("EXECUTION_WAITING")+"</b>";
         }else {
             action_anserwWorkflowInput.setEnabled(false);
             txt = "<b>"+_localizator.getResourceString("EXECUTION_WAITING_SIGNAL")+"</b>";
         }
         action_runInBackground.setEnabled(true);
         action_cancelWorkflow.setEnabled(true);
         action_showExecution.setEnabled(true);

      }
      else if (state.equals("canceled")) {
         // Only the button actions change here; the bar keeps its last look.
         setFinished();
         action_runInBackground.setEnabled(true);
         action_cancelWorkflow.setEnabled(false);
         action_showExecution.setEnabled(true);
      }
      else {
         // Any other state disables the three button actions but leaves the answer action as it
         // was.
         action_runInBackground.setEnabled(false);
         action_cancelWorkflow.setEnabled(false);
         action_showExecution.setEnabled(false);
      }

      infoArea.setText(txt);
   }

   protected void setFinished() {
      // The close action runs runInBackground, so pressing it stops the checker and hides the
      // dialog.
      runInBackgroundButton.setAction(action_closeWindow);
      downLabel.setIcon(null);
   }

   protected void setWaiting() {
      runInBackgroundButton.setAction(action_anserwWorkflowInput);
   }

   protected void setContinue() {
      runInBackgroundButton.setAction(action_runInBackground);
   }

   /**
    * stopChecking alone would wait out the current one-second sleep; the interrupt wakes the
    * thread so it exits and hides the dialog at once.
    */
   protected void runInBackground() {
      disableAll();
      statusChecker.stopChecking();
      statusChecker.interrupt();
   }

   /**
    * On success polling continues, so the next refresh shows the canceled state and re-enables the
    * actions; on failure polling stops, hiding the dialog after the current sleep, and the error
    * goes to the viewer pane.
    */
   protected void cancelWorkflow() {
      Exception error = null;
      disableAll();
      if (token != null) {
         try {
            IVSOFactoryClient factory = (IVSOFactoryClient) token.getFactory();
            UserToken ut = factory.getUserToken();
            factory.cancelWorkflow(token,ut);
         }
         catch(Exception e) {
            error = e;
         }
      }
      if (error != null) {
         statusChecker.stopChecking();
         viewerPane.errorHandler(error);
      }
   }

   /**
    * Selects the workflow in the viewer, then stops polling without an interrupt, so the dialog
    * hides within about one second.
    */
   protected void showExecution() {
      disableAll();
      ViewerSelection selection = new ViewerSelection("workflow",token,null);
      viewerPane.setSelection(selection);
      statusChecker.stopChecking();
   }

   /**
    * The answer action is not touched here; updateFields and anserwWorkflowInput control it.
    */
   private void disableAll() {
      action_cancelWorkflow.setEnabled(false);
      action_runInBackground.setEnabled(false);
      action_showExecution.setEnabled(false);
   }

   //=====================================================================
   // Input function
   //=====================================================================
   protected void anserwWorkflowInput(){
       // Does nothing when the token has no pending input. After answering, the state is set to
       // running locally so the next refresh restores the run-in-background button without waiting
       // for the server.
       Exception error = null;
       try{
           WorkflowInput wi=token.getWorkflowInput();
           if (wi!=null){
               Action_AnswerWorkflowInput.anserwWorkflowInput(viewerPane,wi);
               action_anserwWorkflowInput.setEnabled(false);
               token.setGlobalState("running");
           }
       }
       catch(Exception e){
           error = e;
       }
       if (error != null) {
          statusChecker.stopChecking();
          viewerPane.errorHandler(error);
       }

   }
   //=====================================================================
   // INNER CLASS
   //=====================================================================
   private class StatusChecker extends Thread {
      /**
       * Cleared by stopChecking from the event thread or by the loop itself; the loop only sees
       * the change at its next check.
       */
      boolean checkStatus = true;
      public void stopChecking() {
         checkStatus = false;
      }
      public void run() {
         // Each pass queues one refresh and then sleeps 1000 ms, so the display can lag the token
         // by up to a second.
         while(checkStatus) {
            try {
               if (token != null) {
                  doDisplayInfo();
               }
               else {
                  // With no token there is nothing to show, so the loop ends and the dialog is
                  // hidden right away.
                  checkStatus = false;
               }
               Thread.sleep(1000);
            }
            catch (InterruptedException e) {
               // on interrompt le thread
               checkStatus = false;
            }
         }
         // However the loop ends, by flag, interrupt or null token, the dialog is hidden on the
         // event thread.
         executeDispose();
      }
   }

   //=====================================================================
   // Test
   //=====================================================================
   public static void main(String[] args) {
      // Manual test entry point that drives the dialog with a local token instead of a server.
      VSOUIUtils.setVSOLookAndFeel();
      JFrame frame = new JFrame("Test");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      ViewerPane vp = new ViewerPane(new ActionMap());
      frame.getContentPane().add(vp);
      final WorkflowToken wt = new WorkflowToken("001");
      wt.setTitle("My workflow de test :)");
      wt.setGlobalState("running");
      // Simulates a workflow: five business-state updates one second apart, then a switch to
      // "waiting" so the answer button shows.
      Thread t = new Thread() {
         public void run() {
            try {
               for (int i=0;i<5;i++){
                  Thread.sleep(1000);
                  wt.setBusinessState("Business : "+i);
                  if (wt.getGlobalState()!="running") break;
               }
               wt.setGlobalState("waiting");
            }
            catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      };
      t.start();
      WorkflowExecutionWaitingDialog dialog = new WorkflowExecutionWaitingDialog(vp,wt);
      frame.setVisible(true);
      // Blocks here until the dialog is hidden, because the dialog is modal.
      dialog.setVisible(true);
      frame.setVisible(false);
      // Stops the simulation thread if it is still sleeping before the process exits.
      if (t.isAlive()) { t.interrupt(); }
      System.exit(0);
   }

}
