/*
 * Lays out view selectors as a vertical list: views before the selected one stack from the top,
 * views after it stack from the bottom, and the display panel for the selected view fills the
 * space between. Each selector is a panel holding a button with the view title and an icon label;
 * clicking it sends a new selection to the viewer pane and activates the view. ListLayout reads
 * the element order and the selected name from the enclosing pane.
 */
package ch.dunes.gui.viewer;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOViewerViewUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * List panel.
 *
 */
public class ViewerSelectionPaneList extends ViewerSelectionPane
{
  private static final long serialVersionUID = 1L;

  public ViewerSelectionPaneList(ViewerPane viewerPane)
  {
    super(viewerPane);
  }

  @Override
  protected void initialize()
  {
    // Called from the superclass constructor, so it can only rely on state set up there.
    setLayout(new ListLayout());
  }

  @Override
  protected JComponent createViewSelectionComponent(final ViewerView view)
  {
    JPanel viewPanel = new JPanel(new BorderLayout());
    viewPanel.setUI(new VMOViewerViewUI());

    JButton button = UIUtils.getActionButton(view.getTitle(), null, null,
      null);
    button.setPreferredSize(new Dimension(20, 20));
    String viewName = view.getName();
    button.setName(viewName + "_button");
    button.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The selection carries no controller context, only the view name and the view's current
        // selected object.
        ViewerSelection selection = new ViewerSelection(view.getName(),
          view.getSelectedObject(), null);
        getViewerPane().setSelection(selection);
        view.activated();
      }
    });
    viewPanel.add(button);

    JLabel iconLabel = new JLabel(view.getSmallIcon());
    iconLabel.setText(null);
    iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
    iconLabel.setFont(VCOFonts.VIEWERVIEW_UNSELECTED);
    iconLabel.setForeground(VCOColors.LEFTAREATEXT_UNSELECTED);
    iconLabel.setUI(new VMOLabelUI());
    iconLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
    viewPanel.add(iconLabel, BorderLayout.WEST);
    viewPanel.add(Box.createHorizontalGlue(), BorderLayout.EAST);

    return viewPanel;
  }

  private class ListLayout implements LayoutManager
  {
    @Override
    public void addLayoutComponent(String name, Component comp)
    {

    }

    @Override
    public void removeLayoutComponent(Component comp)
    {

    }

    /**
     * Width and height are maximised independently over the display panel and all selectors, not
     * summed; for example a 100x300 display and a 180x20 selector give 180x300.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
      // Preferred is the max of all panels
      Dimension pref = getViewDisplayComponent().getPreferredSize();
      Iterator<ViewerSelectionElement> iterator = viewElements();
      while(iterator.hasNext())
      {
        ViewerSelectionElement element = iterator.next();
        JComponent cmp = element.getComponent();
        pref = maxValue(pref, cmp.getPreferredSize());
      }
      return pref;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
      // Minimum is the max of all panels, with a fixed width
      Dimension pref = getViewDisplayComponent().getMinimumSize();
      Iterator<ViewerSelectionElement> iterator = viewElements();
      while(iterator.hasNext())
      {
        ViewerSelectionElement element = iterator.next();
        JComponent cmp = element.getComponent();
        pref = maxValue(pref, cmp.getMinimumSize());
      }
      // The width is fixed at 180 whatever the children report; only the height comes from the
      // children.
      pref.width = 180;
      return pref;
    }

    /**
     * A null side is ignored: a new Dimension is built only when both are present, otherwise the
     * non-null one, or null, is returned.
     */
    private Dimension maxValue(Dimension a, Dimension b)
    {
      if(a != null && b != null)
      {
        int w = Math.max(a.width, b.width);
        int h = Math.max(a.height, b.height);
        return new Dimension(w, h);
      }
      else if(a != null)
        return a;
      else if(b != null)
        return b;
      else
        return null;
    }

    @Override
    public void layoutContainer(Container parent)
    {
      // Compute available space
      int maxWidth = parent.getWidth()
        - (parent.getInsets().left + parent.getInsets().right);
      int maxHeight = parent.getHeight()
        - (parent.getInsets().top + parent.getInsets().bottom);

      // Origin
      int x = parent.getInsets().left;
      int y = parent.getInsets().top;

      // From top
      int midUpperY = y;
      // Used as the bottom of the middle area only when the bottom pass finds no selected view.
      int midLowerY = maxHeight;
      String[] viewNames = getOrderedViewName();
      // Top pass: each selector before the selected one gets its preferred height at full width.
      // For example, with views A, B, C, D of height 20, zero insets, a height of 200 and C
      // selected, A sits at 0, B at 20 and midUpperY becomes 40.
      for(int i = 0; i < viewNames.length; i++)
      {
        ViewerSelectionElement element = getViewerElementWithName(viewNames[i]);
        JComponent cmp = element.getComponent();

        // Compute if it is displayed
        if(element.getName().equals(getSelectedViewName()))
        {
          // The selected view starts the middle area
          midUpperY = y;
          // The selected view's own selector is hidden; its content appears in the display panel
          // instead.
          cmp.setVisible(false);
          break;
        }
        else
        {
          cmp.setVisible(true);
          cmp.setBounds(x, y, maxWidth, cmp.getPreferredSize().height);
          y += cmp.getPreferredSize().height;
        }
      }

      // From bottom
      y = parent.getInsets().top + maxHeight;
      // Bottom pass, mirroring the top one: continuing the example, D is placed at 180 and
      // midLowerY becomes 180, so the display panel gets y 40 and height 140.
      for(int i = viewNames.length - 1; i >= 0; i--)
      {
        ViewerSelectionElement element = getViewerElementWithName(viewNames[i]);
        JComponent cmp = element.getComponent();

        // Compute if it is displayed
        if(element.getName().equals(getSelectedViewName()))
        {
          // The selected view ends the middle area
          midLowerY = y;
          cmp.setVisible(false);
          break;
        }
        else
        {
          cmp.setVisible(true);
          y -= cmp.getPreferredSize().height;
          cmp.setBounds(x, y, maxWidth, cmp.getPreferredSize().height);
        }
      }

      // Middle
      int middleHeight = 0;
      // If the selectors overlap the middle, the display panel gets zero height rather than a
      // negative one.
      if(midLowerY > midUpperY)
      {
        middleHeight = midLowerY - midUpperY;
      }
      getViewDisplayComponent().setBounds(x, midUpperY, maxWidth,
        middleHeight);
    }
  }
}
