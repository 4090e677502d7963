/*
 * A scroll pane that registers itself as a drop target and adds workflow attributes to both
 * attribute tables and to the workflow. A click runs actionPerformed, which asks the
 * element-creator dialog for a new attribute and may append an out binding to the task. Dropping a
 * binding element opens the same dialog prefilled with that element, then creates the attribute
 * and rewires the element to it at bModel's current row. Names are seeded with a free suffix by
 * getNextParameter and refused when a workflow attribute, input or output parameter already uses
 * them, ignoring case. While an accepted drag is over the pane, a 2-pixel line border highlights
 * it. Set workflow before any click or drop, and set task before a click.
 */
package ch.dunes.gui.visualbinding.attribute;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.InOutElementCreator;
import ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class InAttributeVisualDropScrollPane extends JScrollPane implements DropTargetListener, ActionListener, InOutElementCreatorDelegate
{
  private OutAttributeTableModel outAttributeModel;
  private InAttributeTableModel inAttributeModel;
  private InBindingTableModel bModel;
  private boolean m_isInputBinding= true;
  
  private Workflow workflow;
  private WorkflowItem task;
  private boolean editable;
  
  private Border focusSelectionBorder, noSelectionBorder;
  /**
   * Registered on this pane with the pane itself as listener, active from construction, accepting
   * copy or move with the default system flavor map.
   */
  public DropTarget target;

  private static Localizator   _localizator  = new Localizator( InAttributeVisualDropScrollPane.class.getClassLoader(),
              							"ch/dunes/gui/visualbinding/editor/VisualBinding" );

  public InAttributeVisualDropScrollPane(InAttributeTableModel inAttributeModel,OutAttributeTableModel outAttributeModel,InBindingTableModel bModel, Component view)
  {
    super(view);
    this.outAttributeModel=outAttributeModel;
    this.inAttributeModel=inAttributeModel;
    this.bModel=bModel;
    
    // Created before initialize; the pane is passed both as the target component and as the
    // listener.
    target = new DropTarget(this,DnDConstants.ACTION_COPY_OR_MOVE,this,true, SystemFlavorMap.getDefaultFlavorMap());
    initialize();
    
  }
  
  public void initialize()
  {
    // Both borders take 2 pixels on each side, so swapping them on drag enter and exit does not
    // shift the view.
    focusSelectionBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder, 2);
    noSelectionBorder = new EmptyBorder(2,2,2,2);
    setBorder(noSelectionBorder);
  }
  
  
  /**
   * Keeps init when it is free; otherwise it tries init plus 1, plus 2 and so on against workflow
   * attributes, input parameters and output parameters, ignoring case. Example: with Foo taken and
   * Foo1 free, the loop tests Foo, fails, builds Foo1 and returns it. Needs workflow set; the
   * in-model's vector is held as the lock during the scan.
   */
  public String getNextParameter(String init)
  {
    String base=init;
    String arg= init;
      synchronized (inAttributeModel.getParameter())
      {
        int i = 0;
        boolean ok = true;

        do
        {
          // Each pass starts optimistic; a case-insensitive hit in any of the three lists below
          // sends the loop round again.
          ok = true;

          for (Iterator iter = workflow.getAttributes().iterator(); iter.hasNext();)
          {
            Attribute p = (Attribute) iter.next();
            if (arg.equalsIgnoreCase(p.getName()))
            {
              ok = false;
              break;
            }
          }
          
          for (Iterator iter = workflow.getParameters().iterator(); iter.hasNext();)
          {
            ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
            if (arg.equalsIgnoreCase(p.getName()))
            {
              ok = false;
              break;
            }
          }
          
          for (Iterator iter = workflow.getOutParameters().iterator(); iter.hasNext();)
          {
            ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
            if (arg.equalsIgnoreCase(p.getName()))
            {
              ok = false;
              break;
            }
          }

          
          // The counter grows before the suffix is appended, so suffixes start at 1.
          i++;

          if (!ok)
          {
            arg = base + i;
          }

        }
        while (ok == false);
      }
      return arg;
  }

  /**
   * Same suffix search restricted to the names of the binding elements in bModel's vector; for
   * example, with out and out1 present it returns out2.
   */
  private String getNextBinding(String init)
  {
    String base=init;
    String arg=init;
      synchronized (bModel.getParameter())
      {
        int i = 0;
        boolean ok = true;

        do
        {
          ok = true;

          for (Iterator iter = bModel.getParameter().iterator(); iter.hasNext();)
          {
            BindingElement param = (BindingElement) iter.next();
            if (arg.equalsIgnoreCase(param.getName()))
            {
              ok = false;
              break;
            }
          }

          i++;

          if (!ok)
          {
            arg = base + i;
          }

        }
        while (ok == false);
      }
      return arg;
  }
  
  //  Action interface
  public void actionPerformed(ActionEvent e)
  {
//  add attribute 
    Window win = FocusManager.getCurrentManager().getFocusedWindow();
    String name="att";
    String title=null;

  // Unlike the drop path, the input-binding flag comes from m_isInputBinding and no element
  // prefills the dialog; a null result means nothing is added.
  InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, this
                                                                         , getNextParameter(name) //name
                                                                         , null //init
                                                                         , title //title
                                                                         , 4
                                                                         , m_isInputBinding
                                                                         , (IVSOFactoryClient)workflow.getFactory());
    if (result != null)
    {
      // The dialog's name is checked once more against the workflow, and a clash blinks
      // DUPLICATE_NAME on the in-attribute table.
      if (!checkDuplicateName(result.name))
      {
        addNewAttribute(null, result.type, result.name, result.description,result.value,false);
      } else
      {
        ComponentBlinker.doBlinking(inAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));
      }

    }

  }
  
  /**
   * Creates the attribute, stores it in both attribute models and the workflow, fires the added
   * event, and then handles the binding side. With createBinding true, newOne must be the element
   * being rewired: it is removed from bModel's vector and, if a binding variable is derived,
   * reinserted at getRowBE with the variable's type and export mapping. With createBinding false,
   * a new out binding is appended instead.
   */
  public Attribute addNewAttribute(BindingElement newOne,String type,String name,String description,String value,boolean createBinding)
  {
    Attribute param=null;
    param = new Attribute(name, type);
    param.setDescription(description);
    param.setValueAsString(value);

    // This single vector becomes the parameter list of both attribute models.
    Vector paramV = inAttributeModel.getParameter();
    paramV.add(param);
    inAttributeModel.setParameter(paramV);
    inAttributeModel.fireTableDataChanged();

    outAttributeModel.setParameter(paramV);
    outAttributeModel.fireTableDataChanged();


    WorkflowVariablesHelper.addAttributeToWorkflow(workflow,param);

//    notify that attribute has been added  
    outAttributeModel.fireAttributeAdded(param);
   
    // Derived once and used by both branches; when it is null, no binding element is added or
    // reinserted.
    BindingVariable bv=BindingVariable.createPAttributeBinding(param);
    if(createBinding)
    {
      Vector v = bModel.getParameter();
      v.remove(newOne); // delete it, will reinsert with good mapping
      
      if(bv!=null)
      {
        // Not-bound variables clear the export name; otherwise exporting the variable's name is
        // what points the element at the new attribute.
        if(bv.isExplicitlyNotBound())
        {
          newOne.setExportName(null);
          newOne.setExplicitlyNotBound(true);
        }
        else
        {          
          newOne.setExplicitlyNotBound(false);
          newOne.setExportName(bv.getName());
        }
        newOne.setType(bv.getType());
        
        // The row index must lie in 0..size of the vector after the removal, or Vector throws
        // ArrayIndexOutOfBoundsException.
        v.insertElementAt(newOne,bModel.getRowBE());
        bModel.setParameter(v);
      }
      bModel.fireTableDataChanged();
    }
    else
    {
      // The element's local name is made unique by getNextBinding, and the variable's own name is
      // the second constructor argument.
      if(bv!=null)
        addNewBindingElement(bv.getType(), getNextBinding(bv.getName()), bv.getName(), bv.getDescription());
      }    
    return param;
  }
  
  /**
   * Adds to bModel's vector and to the task's out bindings, so task must be set, refreshes the
   * table, then fires the binding-added event.
   */
  private void addNewBindingElement(String type, String lName, String name,
      String description)
  {
    Vector v = bModel.getParameter();
    BindingElement newOne=new BindingElement(lName, name, type);
    newOne.setDescription(description);
    v.add(newOne);
    task.addOutBinding(newOne);
    bModel.setParameter(v);
    bModel.fireTableDataChanged();
    //notify that a binding element has been added
    bModel.fireBindingAdded(newOne);
  }
  
  /**
   * True on the first case-insensitive match in workflow attributes, input parameters or output
   * parameters, false when none match; workflow must be set.
   */
  public boolean checkDuplicateName(String string)
  {
    for (Iterator iter = workflow.getAttributes().iterator(); iter.hasNext();)
    {
      Attribute p = (Attribute) iter.next();
      if (p.getName().equalsIgnoreCase(string))
        return true;
    }

    for (Iterator iter = workflow.getParameters().iterator(); iter.hasNext();)
    {
      ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
      if (p.getName().equalsIgnoreCase(string))
        return true;
    }

    for (Iterator iter = workflow.getOutParameters().iterator(); iter.hasNext();)
    {
      ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
      if (p.getName().equalsIgnoreCase(string))
        return true;
    }

    return false;
  }
  
  /**
   * Returns the payload in the workflow visual flavor, or null after printing the exception when
   * it cannot be read; null then fails the BindingElement test in the handlers.
   */
  private Object getDragged(DropTargetDragEvent dtde)
  {

    DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
    dtde.getCurrentDataFlavors();
    Transferable tr = dtde.getTransferable();
    Object dragged = null;
    try
    {
      dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
    }
    catch (UnsupportedFlavorException e1)
    {
      e1.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    return dragged;
  }

  //DropTargetListener interface
  public void dragEnter(DropTargetDragEvent dtde)
  {
    // Only a binding element with bModel in table type is accepted, and that is also the only case
    // that switches to the highlight border.
    Object dragged = getDragged(dtde);
    if (dragged instanceof BindingElement)
    {
      if(bModel.isTableType())
      {
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        setBorder(focusSelectionBorder);
        repaint();
      }
      else
      {
        // Rejected without touching the border.
        dtde.rejectDrag();
      }
    }
    else
    {
      dtde.rejectDrag();
    }
  }

  public void dragOver(DropTargetDragEvent dtde)
  {
    // Re-evaluated on every motion event; the border is left to dragEnter and dragExit.
    Object dragged = getDragged(dtde);
    if (dragged instanceof BindingElement)
    {
      if(bModel.isTableType())
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
      else
        dtde.rejectDrag();
    }
    else
    {
      dtde.rejectDrag();
    }
  }

  public void dropActionChanged(DropTargetDragEvent dtde)
  {
    // Clears the table-type flag that both drag handlers test before accepting.
    bModel.setTableType(false);

  }

  public void dragExit(DropTargetEvent dte)
  {
    // drop also calls this on its reject paths; repaint makes the border change visible at once.
    setBorder(noSelectionBorder);
    repaint();
  }

  /**
   * An unsupported flavor rejects the drop and resets the border. An
   * IOException leaves dragged null and falls into the reject branch.
   */
  public void drop(DropTargetDropEvent dtde)
  {
    DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
    dtde.getCurrentDataFlavors();
    Transferable tr = dtde.getTransferable();
    Object dragged = null;
    try
    {
      dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
    }
    catch (UnsupportedFlavorException e1)
    {
      e1.printStackTrace();
      dtde.rejectDrop();
      bModel.setTableType(false);
      dragExit(dtde);
      return; //cannot handle it, something is terribly wrong
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }

    if (dragged instanceof BindingElement)
    {
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

      //prompt a new input for name
      BindingElement newOne = (BindingElement) dragged;

      Frame frame = UIUtils.getParentFrame(this);
      String paramName = null;
      // The dialog gets the dropped element as its initial value, a fixed title, true for input
      // binding regardless of m_isInputBinding, and one more true flag; the suggested name grows
      // from the element's local name.
      InOutElementCreator.Result result = InOutElementCreator.chooseElement( frame, this
                                    , getNextParameter(newOne.getLocalName()) //name
                                    , newOne //init
                                    , "Attribute Name" //title
                                    , 4
                                    , true
                                    , (IVSOFactoryClient)workflow.getFactory()
                                    , true
                                    );
      
      if (result != null)
      {
        if (!checkDuplicateName(result.name))
        {
          // Type and description come from the dropped element; only the name and value come from
          // the dialog. createBinding true rewires newOne rather than adding a binding.
          addNewAttribute(newOne, newOne.getType(), result.name, newOne.getDescription(), result.value, true);
        } else
        {
          ComponentBlinker.doBlinking(inAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));
        }

      }
      // Success is reported whenever the dialog returned a result, even if the name then turned
      // out to be a duplicate.
      dtde.dropComplete(result != null);
    }
    else
    {
      dtde.rejectDrop();
      dragExit(dtde);
    }
    
    //mark the binding after the drop
    SwingUtilities.invokeLater(new Runnable(){
      // Deferred to a later event so it runs after this drop returns, including after a rejected
      // drop; it focuses the binding table and selects only the getRowBE row, where a rewired
      // element sits.
      public void run()
      {
        bModel.getTable().requestFocus();
        bModel.getTable().getSelectionModel().clearSelection();
        bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(),bModel.getRowBE());
      }
    });
    
    // Every path except the unsupported-flavor return ends here, resetting the table-type flag and
    // the border.
    bModel.setTableType(false);
    setBorder(noSelectionBorder);
    repaint();
  }

  public Workflow getWorkflow()
  {
    return workflow;
  }

  public void setWorkflow(Workflow workflow)
  {
    this.workflow = workflow;
  }

  public WorkflowItem getTask()
  {
    return task;
  }

  public void setTask(WorkflowItem task)
  {
    this.task = task;
  }

  public boolean isEditable()
  {
    return editable;
  }

  public void setEditable(boolean e)
  {
    this.editable=e;
    // The enabled state tracks the editable flag.
    if (e)
      {
        setEnabled(true);
      }
    else
        setEnabled(false);
  }

  public boolean isElementNameValid(InOutElementCreator creator, String name)
  {
    // Called by the creator dialog as its delegate: the workflow's checkDuplicateParameterName
    // result is returned as is, and true when no workflow is set.
    if(getWorkflow() != null)
      return getWorkflow().checkDuplicateParameterName(null,name);
    else
      return true;
  }
}
