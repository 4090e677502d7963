/*
 * Shows a read-only two-column table of property keys and values inside a scroll pane.
 * setProperties takes a copy of the given Properties and of its key set, and the inner table model
 * reads rows from that copy, translating column titles and keys through the localizator when one
 * is present. Escape hides the enclosing window. showProperties places a panel in a standalone
 * frame when no owner is given, or in a modal dialog that is disposed once it is hidden.
 */
package ch.dunes.gui.properties;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class PropertiesPanel extends JPanel
{

  /**
   * May be null; the model then falls back to fixed English column titles and shows the raw keys.
   */
  private Localizator _localizator;
  private Properties m_properties;
  private boolean editable;

  private LocalTableModel tableModel;
  private JTable table;
  /**
   * Row order of the table: index i is row i, and its key is looked up in m_properties. Null means
   * an empty table.
   */
  private Vector m_keys;

  public PropertiesPanel(Localizator localizator)
  {
    super(new BorderLayout());
    this._localizator = localizator;
    initialize();
  }

  private void initialize()
  {
    tableModel = new LocalTableModel();
    table = new JTable(tableModel);
    table.getTableHeader().setReorderingAllowed(false);

    JScrollPane scroll = new JScrollPane(table);
    scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    scroll.getViewport().setBackground(UIUtils.dunesControlBackground);

    table.setBackground(UIUtils.dunesControlBackground);
    table.setForeground(Color.black);

    setBackground(UIUtils.dunesControlBackground);

    // Add the table
    add(scroll, BorderLayout.CENTER);

    Action closeAction = new AbstractAction()
    {

      public void actionPerformed(ActionEvent e)
      {
        // Hides rather than disposes; for the modal dialog from showProperties, hiding lets show
        // return so that method disposes the dialog.
        UIUtils.getParentWindow(table).setVisible(false);
      }
    };

    // Escape hides the parent window
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
    table.getActionMap().put("escape", closeAction);
  }

  public void setHeaderCellRenderer(TableCellRenderer renderer)
  {
    table.getTableHeader().setDefaultRenderer(renderer);
  }

  /**
   * Relies on the table having created its two columns from the model's fixed column count when it
   * was constructed.
   */
  public void setCellRenderer(TableCellRenderer renderer)
  {
    table.getColumnModel().getColumn(0).setCellRenderer(renderer);
    table.getColumnModel().getColumn(1).setCellRenderer(renderer);
    reloadData();
  }

  public void reloadData()
  {
    tableModel.fireTableDataChanged();
  }

  public void setProperties(Properties p)
  {
    if(p != null)
    {
      // The copy keeps later changes to the caller's object out of the table; row order is
      // whatever order the key set iterates in.
      m_properties = (Properties)p.clone();
      m_keys = new Vector(m_properties.keySet());
    }
    else
    {
      // Null empties the table, because getRowCount then reports zero rows.
      m_properties = null;
      m_keys = null;
    }
    reloadData();
  }

// The local table Model
  private class LocalTableModel extends DefaultTableModel
  {

    public int getColumnCount()
    {
      return 2;
    }

    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0:
          if(_localizator != null)
          {
            return _localizator.getResourceString("KEY_COLUMN");
          }
          else
          {
            return "Key";
          }
        case 1:
          if(_localizator != null)
          {
            return _localizator.getResourceString("VALUE_COLUMN");
          }
          else
          {
            return "Value";
          }
        default:
          return "";
      }
    }

    public int getRowCount()
    {
      if( (PropertiesPanel.this == null) ||
        (PropertiesPanel.this.m_keys == null))
        return 0;
      else
        return m_keys.size();
    }

    public Object getValueAt(int row, int column)
    {
      String k = (String)m_keys.get(row);
      switch(column)
      {
        case 0:
          if(_localizator != null)
          {
            // The raw key is used as a resource name, so with a localizator set the shown text is
            // its translation of the key.
            return _localizator.getResourceString(k);
          }
          return k;
        case 1:
          return m_properties.get(k);
        default:
          return "";
      }
    }
  }

  public static void showProperties(Localizator localizator, Properties p,
                                    Frame owner)
  {
    PropertiesPanel panel = new PropertiesPanel(localizator);
    String title = "Properties";
    if(localizator != null)
    {
      title = localizator.getResourceString("TITLE");
    }

    Window win;
    if(owner == null)
    {
      JFrame f = new JFrame(title);
      f.getContentPane().setLayout(new BorderLayout());
      f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      f.getContentPane().add(panel, BorderLayout.CENTER);
      win = f;
    }
    else
    {
      JDialog f = new JDialog(owner, title, true);
      f.getContentPane().setLayout(new BorderLayout());
      f.getContentPane().add(panel, BorderLayout.CENTER);
      win = f;
    }
    win.setSize(400, 300);
    UIUtils.centerWindow(win);
    panel.setProperties(p);
    // For the modal dialog this call blocks until the window is hidden, after which it is
    // disposed; for the frame it returns at once and the frame is disposed by its close operation.
    win.show();
    if(owner != null)
    {
      win.dispose();
    }
  }

  public static void main(String[] args)
  {
    Properties p = System.getProperties();
    System.out.println("" + p);
    showProperties(null, p, null);
  }
}
