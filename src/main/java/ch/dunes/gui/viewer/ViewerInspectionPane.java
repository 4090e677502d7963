package ch.dunes.gui.viewer;

import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * This panel is composed of three areas:
 * <ul>
 * <li>First, the title area - <i>title</i> - that depends of the object
 * selected.
 * <li>Then, the edition area - <i>editor</i> - that is not always present.
 * <li>Then the <i>command</i> area where command can be drop.
 * </ul>
 *
 * @see ViewerController
 */
public class ViewerInspectionPane extends JPanel
{
  private ViewerPane viewerPane;
  private JPanel insidePanel;

  private ViewerTitlePane titlePane;
  private JComponent commandComponent;
  private ViewerController viewerController;

  public ViewerInspectionPane(ViewerPane viewerPane)
  {
    super(new BorderLayout());
    this.setOpaque(false);
    this.viewerPane = viewerPane;

    // icon image
    ImageIcon icon = UIUtils.getIconImage(this.getClass(),
      "/ch/dunes/gui/graphics/images/VMware-Logo-Title.png");
    // The image stays null when the logo resource is not found, and ImagePanel then gets a null
    // back image.
    Image image = null;
    if(icon != null)
    {
      image = icon.getImage();
    }

    // image panel = inside
    insidePanel = new ImagePanel();
    ((ImagePanel)insidePanel).setBackImage(image);
    ((ImagePanel)insidePanel).setHorizontalAlignement(SwingConstants.RIGHT);
    ((ImagePanel)insidePanel).setVerticalAlignement(SwingConstants.TOP);
    ((ImagePanel)insidePanel).setXOffset(6);
    ((ImagePanel)insidePanel).setYOffset(6);

    // Layout of inside
    insidePanel.setLayout(new BorderLayout());

    // title pane
    titlePane = createBrowserTitlePane();
    insidePanel.add(titlePane, BorderLayout.NORTH);

    setBorder(new SoloLineBorder(5, UIUtils.dunesGray));

    // add all
    add(insidePanel);
  }

  /**
   * The ch.dunes.gui.viewer.title-pane system property can name another class, which needs a
   * public no-argument constructor. Any failure to load, instantiate or cast it is logged and
   * falls back to the default pane.
   */
  public ViewerTitlePane createBrowserTitlePane()
  {
    // Try to use custom pane
    String className = System.getProperty(
      "ch.dunes.gui.viewer.title-pane");
    if(className == null)
    {
      // Use default
      className = ViewerTitlePane.class.getName();
    }

    try
    {
      Class clazz = Class.forName(className);
      return (ViewerTitlePane) clazz.newInstance();
    }
    catch(Exception e)
    {
      Logger.getLogger(getClass()).error(
        "Unable to create 'ViewerTitlePane' of class : "
        + className, e);

      // Default on fault
      return new ViewerTitlePane();
    }
  }

  /**
   * Set the viewer controller. Its editor component replaces the editor area;
   * if the controller is null, the editor area is left empty.
   *
   * @param controller
   */
  public void setViewerController(ViewerController controller)
  {
    this.viewerController = controller;

    JComponent cComponent = null;
    if(controller != null)
    {
      cComponent = controller.getEditorComponent();
      // A non-null controller must supply an editor. The check runs before anything is removed, so
      // the components stay as they were, though the controller field is already replaced.
      if(cComponent == null)
        throw new NullPointerException("ViewerController '"
          + controller + "' returns a null component as editor");
    }

    // remove all
    Component[] cmps = insidePanel.getComponents();
    for(int i = 0; i < cmps.length; i++)
    {
      Component component = cmps[i];
      // Everything except the title pane is removed, including a command component from
      // setCommandPane. commandComponent still refers to it, so it has to be set again.
      if(component != titlePane)
      {
        insidePanel.remove(component);
      }
    }

    // Add new
    if(cComponent != null)
    {
      insidePanel.add(cComponent, BorderLayout.CENTER);
    }

    // Revalidate
    insidePanel.revalidate();
    insidePanel.repaint();
  }

  public ViewerController getViewerController()
  {
    return this.viewerController;
  }

  /**
   * Set the command panel.
   *
   * @param cmp
   */
  public void setCommandPane(JComponent cmp)
  {
    // Remove
    if(commandComponent != null)
    {
      insidePanel.remove(commandComponent);
    }

    // Set
    commandComponent = cmp;

    // Re-add
    if(commandComponent != null)
    {
      insidePanel.add(commandComponent, BorderLayout.SOUTH);
    }
  }

  public ViewerControllerContext getSelectionContext()
  {
    if(viewerController != null)
    {
      return viewerController.getSelectionContext();
    }
    return null;
  }

  public void setSelectedContext(ViewerControllerContext context)
  {
    if(viewerController != null)
    {
      viewerController.setSelectedContext(context);
    }
  }

  protected void setUpController(ViewerPane pane, Object elementSelected)
  {
    if(viewerController != null)
    {
      viewerController.setUp(pane, elementSelected);
    }
    // The title follows the selected element even when there is no controller.
    titlePane.setTitleObject(elementSelected);

    doLayout();
  }

  public void refresh()
  {
    if(viewerController != null)
    {
      viewerController.refresh();
    }
  }

  public String getTitle()
  {
    return titlePane.getTitle();
  }
}
