/*
 * Holds the shared colors for the workflow diagram: task text and background, the selection frame,
 * connection arrows by outcome, the marked-item background, and the color choices for notes and
 * workflow items. The derived colors are computed with ColorHelper when the class loads.
 */
package ch.dunes.gui.workflow;

import ch.dunes.gui.ColorHelper;

import java.awt.Color;

/**
 * Workflow GUI CONSTANTS which affect the Backgroundcolors of the Worklow
 * items and the arrows
 */
public class WorkflowConstant {


   public final static Color NORMAL_ITEM_FORGROUND= new Color(27,27,27);

   public final static Color NORMAL_ITEM_BACKGROUND= new Color(232,232,255);

   /**
    * An alpha of 180 makes the selection frame partly see-through.
    */
   public final static Color ITEM_SELECTION_COLOR=new Color(50,50,255,180);

   public final static Color ARROW_NORMAL_COLOR=Color.black;

   /**
    * Green adjusted by -0.3 brightness; the red below uses a 0 adjustment.
    */
   public final static Color ARROW_TRUE_COLOR=ColorHelper.colorAddingBrightness(Color.green,-0.3f);

   public final static Color ARROW_FALSE_COLOR=ColorHelper.colorAddingBrightness(Color.red,-0.0f);


   public final static Color ARROW_CATCH_COLOR = Color.red;

   /**
    * Orange adjusted by +0.5 brightness; the renderer uses it when the diagram has no mark color
    * of its own.
    */
   public final static Color MARKED_ITEM_BACKGROUND = ColorHelper.colorAddingBrightness(Color.orange,0.5f);

  public final static Color DEFAULT_NOTE_COLOR = new Color (255, 255, 150);
   /**
    * The default note color is first in the note color list.
    */
   public final static Color[] POSSIBLE_NOTE_COLORS = {
                                                              DEFAULT_NOTE_COLOR,
                                                              new Color (255, 150, 150),
                                                              new Color (150, 255, 150),
                                                              new Color (200, 200, 200),
                                                              new Color (255, 150, 255),
                                                              new Color (150, 255, 255)};


   /**
    * The first entry is the normal task background, so it matches tasks without a color of their
    * own.
    */
   public final static Color[] POSSIBLE_WORKFLOW_COLORS = {
                                                              NORMAL_ITEM_BACKGROUND,
                                                              new Color (255, 232, 232),
                                                              new Color (232, 255, 232),
                                                              new Color (213, 213, 213),
                                                              new Color (232, 150, 232),
                                                              new Color (232, 255, 255)};


}
