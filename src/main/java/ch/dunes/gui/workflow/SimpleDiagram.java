/*
 * A standalone Swing frame for trying the workflow editor. main builds it, and the toolbar buttons
 * go through actionPerformed to add tasks or conditions, build a two-task test diagram, load or
 * save workflow XML, and toggle marks on selected figures. New figures are placed below the first
 * selected figure, added to the view's model, repainted and selected. The frame is also the
 * drag-and-drop delegate for its view: dragFigureEnter adds the dragged figure as a live preview,
 * dragFigureOver moves it, dropFigure swaps it for a clone whose workflow item goes into
 * currentWorkflow, and dragFigureExit removes the preview.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Figure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.editor.dnd.FigureDragSelection;
import ch.dunes.gui.workflow.editor.dnd.FigureDragTarget;
import ch.dunes.gui.workflow.editor.dnd.FigureDragTargetDelegate;
import ch.dunes.gui.workflow.editor.palette.WorkflowPaletteView;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

public class SimpleDiagram extends JFrame implements ActionListener, FigureDragTargetDelegate
{
    private WorkflowView workflowView;
    
    /**
     * The model that saveFile writes and that dropFigure inserts items into; openFile replaces it.
     */
    private Workflow currentWorkflow;
    
    /**
     * Built with this frame as its delegate, so drags over workflowView call the drag methods at
     * the end of this class.
     */
    private FigureDragTarget dragTarget;

    protected SimpleDiagram()
    {
        super("Simple diagram");
        // Starts from a workflow parsed from minimal XML holding only the name NEW.
        currentWorkflow = Workflow.importFromXml("<workflow name='NEW'/>");
        
        workflowView = new WorkflowView();
        workflowView.setEditalbe(true);
        
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(workflowView, BorderLayout.CENTER);
        content.add(createToolBar(), BorderLayout.NORTH);

        WorkflowPaletteView palette = new WorkflowPaletteView();
        palette.setMinimumSize(new Dimension(30,30));
        content.add(palette, BorderLayout.WEST);

        dragTarget = new FigureDragTarget(this, workflowView);
    }
    
    
    /**
     * Each action command string must match one compared in actionPerformed, or its button does
     * nothing.
     */
    public JToolBar createToolBar()
    {
        JToolBar tb = new JToolBar();
        
        JButton addProcessButton = new JButton("Add Process");
        addProcessButton.setActionCommand("cmd.process.add");
        addProcessButton.addActionListener(this);
        tb.add(addProcessButton);

        JButton addContitionButton = new JButton("Add Condition");
        addContitionButton.setActionCommand("cmd.process.condition");
        addContitionButton.addActionListener(this);
        tb.add(addContitionButton);
        
        JButton testButton = new JButton("TEST");
        testButton.setActionCommand("test");
        testButton.addActionListener(this);
        tb.add(testButton);
        
        JButton openButton = new JButton("Open");
        openButton.setActionCommand("open.file");
        openButton.addActionListener(this);
        tb.add(openButton);
        
        JButton saveButton = new JButton("Save");
        saveButton.setActionCommand("save.file");
        saveButton.addActionListener(this);
        tb.add(saveButton);
        
        JButton toggleMark = new JButton("Toggle mark");
        toggleMark.setActionCommand("toggle-mark");
        toggleMark.addActionListener(this);
        tb.add(toggleMark);
        
        return tb;
    }
    
    
    
    /**
     * Creates a task bound to currentWorkflow, wraps it in a TaskFigure, places it, adds it to the
     * view's model, repaints, and selects it.
     */
    public void addProcess(String name)
    {
        WorkflowItemTask task = new WorkflowItemTask();
        task.setWorkflow(currentWorkflow);
        task.setDisplayName(name);
        
        Figure figure = new TaskFigure(task);
        placeCreatedFigure(figure);
        workflowView.getView().getModel().add(figure);
        workflowView.getView().repaint();
        workflowView.getView().getSelectionModel().add(figure, true);
    }
    
    /**
     * With a selection, the new figure's top-left goes 20px below the first selected figure, at
     * the same x; for example, a selection at (100,80) with height 20 puts it at (100,120).
     * Without a selection, the figure keeps the bounds it was built with.
     */
    private void placeCreatedFigure(Figure f)
    {
        if (workflowView.getView().getSelectionModel().size()>0)
        {
            // The selection model's iteration order decides which figure counts as the first.
            Figure sel = (Figure)workflowView.getView().getSelectionModel().iterator().next();
            Rectangle2D rec = sel.getBounds();
            double x = rec.getX();
            double y = rec.getY()+rec.getHeight()+20;
            f.setBounds(x,y,0,0);
        }
    }

    /**
     * Same steps as addProcess, but for a generic condition and its figure.
     */
    public void addGenericCondition(String name)
    {
        WorkflowItemGenericCondition cond = new WorkflowItemGenericCondition();
        cond.setWorkflow(currentWorkflow);
        cond.setDisplayName(name);
        
        Figure figure = new GenericConditionFigure(cond);
        placeCreatedFigure(figure);
        workflowView.getView().getModel().add(figure);
        workflowView.getView().repaint();
        workflowView.getView().getSelectionModel().add(figure, true);
    }
    /**
     * Same steps as addProcess, but for a custom condition and its figure.
     */
    public void addCustomCondition(String name)
    {
        WorkflowItemCustomCondition cond = new WorkflowItemCustomCondition();
        cond.setWorkflow(currentWorkflow);
        cond.setDisplayName(name);
        
        Figure figure = new CustomConditionFigure(cond);
        placeCreatedFigure(figure);
        workflowView.getView().getModel().add(figure);
        workflowView.getView().repaint();
        workflowView.getView().getSelectionModel().add(figure, true);
    }

    
    
    /**
     * Adds two 300x20 task figures at y 10 and y 80 and joins them with a normal ItemLink, giving
     * a quick sample for the link renderer.
     */
    public void testAdd()
    {
		WorkflowItemTask task = new WorkflowItemTask();
		task.setDisplayName("Primary Process");

		TaskFigure figure1 = new TaskFigure(task);
		figure1.setBounds(100,10,300,20);
		
		workflowView.getView().getModel().add(figure1);
		
		task = new WorkflowItemTask();
		task.setDisplayName("Secondary Process");
		
		TaskFigure figure2 = new TaskFigure(task);
		figure2.setBounds(100,80,300,20);
        workflowView.getView().getModel().add(figure2);
        
        ItemLink link = new ItemLink(figure1, figure2, ItemLink.TYPE_NORMAL, ItemLink.DRAW_RIGHTS);
        workflowView.getView().getModel().add(link);
        workflowView.getView().repaint();
    }
    
    
    /**
     * Reads the chosen file into a string, parses it into a new workflow, and fills the view from
     * it through WorkflowDiagramGenerator; any failure is printed to the console.
     */
    public void openFile()
    {
        JFileChooser fileChooser = new JFileChooser("S:\\Shared\\Policy4VirtualCenter");
        
        int ret = fileChooser.showDialog(workflowView, "open");

        if (ret==JFileChooser.APPROVE_OPTION)
        {
            try {
                File f = fileChooser.getSelectedFile();
                
                FileReader reader = new FileReader(f);
                
                StringWriter writer = new StringWriter();
                
                // read returns -1 at the end of the file, which ends the copy.
                for (int c=reader.read() ; c!=-1 ; c=reader.read())
                    writer.write(c);
                writer.flush();
                
                reader.close();
                
                // currentWorkflow changes only after the whole file was read and parsed; if an
                // exception is thrown earlier, the old workflow stays.
                currentWorkflow = Workflow.importFromXml(writer.getBuffer().toString());
                
                WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(workflowView.getView());
                generator.fillDiagramWithWorkflow(currentWorkflow, true);
                
                workflowView.repaint();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Cannot load file : " + e);
            }
        }
    }

    /**
     * Serialises currentWorkflow to XML with XmlWorkflowContentWriter and copies it character by
     * character into the chosen file; errors are printed and also shown in a dialog.
     */
    public void saveFile()
    {
        JFileChooser fileChooser = new JFileChooser("S:\\Shared\\Policy4VirtualCenter");
        
        int ret = fileChooser.showDialog(workflowView, "Save");

        if (ret==JFileChooser.APPROVE_OPTION)
        {
            try {
                File f = fileChooser.getSelectedFile();
                
                FileWriter writer = new FileWriter(f);
                
                XmlWorkflowContentWriter xmlWriter = new XmlWorkflowContentWriter();
                
                String xml = xmlWriter.getXmlContentFromWorkflow(currentWorkflow);
                StringReader reader = new StringReader(xml);
                
                for (int c=reader.read(); c!=-1; c=reader.read())
                    writer.write(c);
                writer.flush();
                reader.close();
                writer.close();
                
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Cannot load file : " + e);
                JOptionPane.showMessageDialog(workflowView, "Cannot save file : " + e, "Save", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    
    public static void main(String[] args)
    {
        // The look and feel is set before the frame is built, so its components pick it up.
        UIUtils.setDunesLookAndFeel();
        SimpleDiagram app = new SimpleDiagram();

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        
		// Centres the frame at three quarters of the screen; for example, 1920x1080 gives bounds
		// (240,135,1440,810).
		app.setBounds(dim.width/8, dim.height/8, dim.width*3/4, dim.height*3/4);
        
        app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        app.setVisible(true);
    }
    
    /**
     * Dispatches on the exact command string set in createToolBar; unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        
        if (action.equals("cmd.process.add"))
        {
            addProcess("NEW");
        }
        else if (action.equals("cmd.process.condition"))
        {
            addGenericCondition("a == b");
        }
        else if (action.equals("test"))
        {
            testAdd();
        }
        else if (action.equals("open.file"))
        {
            openFile();
        }
        else if (action.equals("save.file"))
        {
            saveFile();
        }
        else if (action.equals("toggle-mark"))
        {
            toggleFigure();
        }
    }

    
    /**
     * For each selected figure, removes it from the mark model if present and adds it otherwise.
     */
    private void toggleFigure()
    {
        SelectionModel model = workflowView.getView().getSelectionModel();
        
        for (Iterator iter = model.iterator(); iter.hasNext(); )
        {
            Figure f = (Figure)iter.next();
            
            if (workflowView.getView().getMarkModel().contains(f))
                workflowView.getView().getMarkModel().remove(f);
            else
                workflowView.getView().getMarkModel().add(f);
        }
    }

    protected void resizeDiagram(Dimension d)
    {
        workflowView.resizeDiagram(workflowView.getView(), d);
    }


    /**
     * The preview figure shown during a drag; it is null when no drag is in progress.
     */
    private Figure draggingFigure = null;
    
    /**
     * Damages the preview's old area before moving it, so that area is repainted, then centres the
     * preview on the cursor and refreshes it; always returns true.
     */
    public boolean dragFigureOver(FigureDragTarget src, FigureDragSelection sel, Point location, int dropAction)
    {
        if (draggingFigure!=null)
        {
            // The old bounds are copied before moving, to keep the size used for centring; a
            // 300x20 figure at cursor (400,200) gets its top-left at (250,190).
            Rectangle oldRec = (Rectangle)draggingFigure.getBounds().clone();
            workflowView.getView().getUI().damageFigure(draggingFigure);
            draggingFigure.setBounds(location.getX()-(oldRec.getWidth()/2), location.getY()-(oldRec.getHeight()/2), 0, 0);
            workflowView.getView().getUI().refreshFigure(draggingFigure);
        }
        return true;
    }
    
    /**
     * Clones the dropped figure, centres the copy on the drop point, inserts its workflow item
     * into currentWorkflow, swaps the preview for the copy, and makes the copy the only selection.
     * Returns true even when the figure is not a WorkflowItemFigure.
     */
    public boolean dropFigure(FigureDragTarget src, FigureDragSelection sel, Point location, int dropAction)
    {
        Figure figure = sel.getFigure();
        if (figure instanceof WorkflowItemFigure)
        {
            WorkflowItemFigure newOne = (WorkflowItemFigure) figure.clone();
            Rectangle2D rec = newOne.getBounds2D();
            newOne.setBounds(location.getX()-rec.getWidth()/2, location.getY()-rec.getHeight()/2, 0,0);
            currentWorkflow.insertWorkflowItem(newOne.getWorkflowItem());
            // The preview is removed before the copy is added, so the model never holds both.
            cleanDragging();
            workflowView.getView().getModel().add(newOne);
            
            workflowView.getView().getSelectionModel().clear();
            workflowView.getView().getSelectionModel().add(newOne);
            
            workflowView.getView().repaint();
        }
        return true;
    }
    
    /**
     * Removes the preview from the model, refreshes the area it covered, and clears the field;
     * does nothing when no preview exists.
     */
    private void cleanDragging()
    {
        if (draggingFigure!=null)
        {
            workflowView.getView().getModel().remove(draggingFigure);
            workflowView.getView().getUI().refreshRegion(draggingFigure.getBounds());
            draggingFigure=null;
        }
    }

    /**
     * The selection's own figure object, not a copy, is centred on the cursor and added to the
     * model as the preview.
     */
    public void dragFigureEnter(FigureDragTarget src, FigureDragSelection sel, Point location)
    {
        draggingFigure = sel.getFigure();
        Rectangle2D rec = draggingFigure.getBounds2D();
        draggingFigure.setBounds(location.getX()-rec.getWidth()/2, location.getY()-rec.getHeight()/2, 0, 0);
        workflowView.getView().getModel().add(draggingFigure);
        workflowView.getView().getUI().refreshFigure(draggingFigure);
    }

    
    public void dragFigureExit(FigureDragTarget src, FigureDragSelection sel)
    {
        cleanDragging();
    }

}
