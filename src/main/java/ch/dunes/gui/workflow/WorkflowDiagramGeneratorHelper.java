/*
 * Builds workflow diagrams and renders them as PNG images. The public createDiagram registers a
 * renderer and an editor for each figure class on a new Diagram, then has WorkflowDiagramGenerator
 * fill it from the workflow. Other helpers walk the diagram model to change how ItemLink figures
 * are drawn, or to select or mark figures by item name. Both image methods size the diagram to
 * fit, paint it on a white canvas widened by rightSpace and bottomSpace, and encode it with the
 * first PNG ImageWriter found. The token variant also picks a mark color from the token's global
 * state and marks the current item before drawing.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.logging.Logger;

/**
 * A collection of static methods to create diagram and util methods on diagram.
 * 
 */
public class WorkflowDiagramGeneratorHelper {
    /**
     * Records encoding failures at error level and an unreadable token workflow at debug level.
     */
    private static Logger log = Logger.getLogger(WorkflowDiagramGeneratorHelper.class);

    /**
     * The width added to the image width
     */
    public static int rightSpace = 15;

    /**
     * The height added to the image height
     */
    public static int bottomSpace = 15;

    /**
     * Builds the configured empty diagram first, so the generator's figures already have renderers
     * and editors for their classes when they are added. Returns the same diagram the generator
     * filled.
     */
    public static Diagram createDiagram(Workflow workflow) {
        Diagram diagram = createDiagram();

        WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(diagram);
        generator.fillDiagramWithWorkflow(workflow, true);
        return diagram;
    }

    /**
     * Gives each figure class its own new renderer instance, and most classes a new instance of
     * the same renderer type as editor. The diagram is focusable and uses a grid size of 20.
     */
    private static Diagram createDiagram() {
        Diagram diagram = new Diagram();
        diagram.setFigureRenderer(ItemLink.class, new ItemLinkRenderer());
        diagram.setFigureRenderer(TaskFigure.class, new TaskRenderer());
        diagram.setFigureRenderer(GenericConditionFigure.class, new ConditionRenderer());
        diagram.setFigureRenderer(ConditionFigure.class, new ConditionRenderer());
        diagram.setFigureRenderer(CustomConditionFigure.class, new ConditionRenderer());
        diagram.setFigureRenderer(WorkflowItemWaitingTimerFigure.class, new WorkflowItemWaitingTimerRenderer());
        diagram.setFigureRenderer(WorkflowItemWaitingEventFigure.class, new WorkflowItemWaitingEventRenderer());
        diagram.setFigureRenderer(StartFigure.class, new StartFigureRenderer());
        diagram.setFigureRenderer(EndFigure.class, new EndFigureRenderer());
        diagram.setFigureRenderer(WorkflowLinkFigure.class, new WorkflowLinkRenderer());
        diagram.setFigureRenderer(WorkflowItemSubElementsFigure.class, new WorkflowItemSubElementsRenderer());
        diagram.setFigureRenderer(WorkflowItemInputFigure.class, new WorkflowItemInputRenderer());
        diagram.setFigureRenderer(WorkflowNoteFigure.class, new WorkflowNoteRenderer());

        diagram.setFigureEditor(TaskFigure.class, new TaskRenderer());
        diagram.setFigureEditor(ConditionFigure.class, new ConditionRenderer());
        diagram.setFigureEditor(GenericConditionFigure.class, new ConditionRenderer());
        diagram.setFigureEditor(CustomConditionFigure.class, new ConditionRenderer());
        diagram.setFigureEditor(WorkflowItemWaitingTimerFigure.class, new WorkflowItemWaitingTimerRenderer());
        diagram.setFigureEditor(WorkflowItemWaitingEventFigure.class, new WorkflowItemWaitingEventRenderer());
        diagram.setFigureEditor(StartFigure.class, new StartFigureRenderer());
        diagram.setFigureEditor(EndFigure.class, new EndFigureRenderer());
        diagram.setFigureEditor(WorkflowLinkFigure.class, new WorkflowLinkRenderer());
        diagram.setFigureEditor(WorkflowItemSubElementsFigure.class, new WorkflowItemSubElementsRenderer());
        diagram.setFigureEditor(WorkflowItemInputFigure.class, new WorkflowItemInputRenderer());
        diagram.setFigureEditor(WorkflowNoteFigure.class, new WorkflowNoteRenderer());

        // ItemLink is the only class whose editor is a dedicated editor type rather than its
        // renderer type.
        diagram.setFigureEditor(ItemLink.class, new ItemLinkEditor());
        diagram.setFocusable(true);
        diagram.setGridSize(20);

        return diagram;
    }

    /**
     * Only ItemLink figures are changed; every other figure in the model is skipped.
     */
    public static void setDrawingMode(Diagram diagram, int drawingMode) {
        Iterator iter = diagram.getModel().iterator();
        while (iter.hasNext()) {
            Figure fig = (Figure) iter.next();
            if (fig instanceof ItemLink) {
                ItemLink il = (ItemLink) fig;
                il.setDraw(drawingMode);
                // The path is recomputed after the new mode is set, so each link's route matches
                // its drawing mode.
                il.updatePath(diagram, true);
            }
        }
    }

    /**
     * The selection is cleared first, so passing null names leaves nothing selected. Each figure
     * is tested against every entry, so duplicate names add the same figure more than once.
     */
    public static void setSelectedItemNamed(Diagram diagram, String[] names) {
        diagram.getSelectionModel().clear();
        if (names != null) {
            Iterator figures = diagram.getModel().iterator();
            Figure o;
            String n;
            while (figures.hasNext()) {
                o = (Figure) figures.next();
                if (o instanceof WorkflowItemFigure) {
                    WorkflowItemFigure figure = (WorkflowItemFigure) o;

                    for (int i = 0; i < names.length; i++) {
                        n = names[i];
                        // The figure's item name is the receiver of equals, so a null entry in
                        // names never matches.
                        if (figure.getWorkflowItem().getName().equals(n)) {
                            diagram.getSelectionModel().add(figure);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the current selection and then adds each WorkflowItemFigure whose item name equals an
     * entry of names to the mark model. With null names only the selection clear happens.
     */
    public static void setMarkedItemNamed(Diagram diagram, String[] names) {
        diagram.getSelectionModel().clear();

        if (names != null) {
            Iterator figures = diagram.getModel().iterator();
            Figure o;
            String n;
            while (figures.hasNext()) {
                o = (Figure) figures.next();
                if (o instanceof WorkflowItemFigure) {
                    WorkflowItemFigure figure = (WorkflowItemFigure) o;
                    for (int i = 0; i < names.length; i++) {
                        n = names[i];
                        if (figure.getWorkflowItem().getName().equals(n)) {
                            diagram.getMarkModel().add(figure);
                        }
                    }
                }
            }
        }
    }

    /**
     * The image is the fitted diagram plus the margins: a diagram sized to 400x300 gives a 415x315
     * PNG.
     */
    public static void generateImageForWorkflow(Workflow workflow, OutputStream output) throws IOException {
        Diagram d = createDiagram(workflow);
        // sizeToFit must run before getWidth and getHeight are read, or the canvas would not match
        // the figures' extent.
        d.sizeToFit();
        BufferedImage image = new BufferedImage(d.getWidth() + rightSpace, d.getHeight() + bottomSpace,
                BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.white);
        // A new TYPE_INT_ARGB image starts fully transparent, so the white fill gives an opaque
        // background behind the diagram.
        graphics.fillRect(0, 0, d.getWidth() + rightSpace, d.getHeight() + bottomSpace);
        d.print(graphics);

        ImageWriter writer = null;
        ImageOutputStream ios = null;
        try {
            // Uses the first PNG writer. If none is registered, next() throws, and that error is
            // wrapped as an IOException below.
            Iterator writers = ImageIO.getImageWritersByFormatName("png");
            writer = (ImageWriter) writers.next();
            ios = ImageIO.createImageOutputStream(output);
            writer.setOutput(ios);
            writer.write(image);
            ios.flush();
            output.flush();
        }
        catch (Exception e) {
            log.error(e);
            throw new IOException(e.getMessage());
        }
        finally {
            if (writer != null) {
                writer.dispose();
            }
            if (ios != null) {
                ios.close();
            }
        }
    }

    /**
     * If the token's current workflow cannot be read, or is null, nothing is written and no
     * exception is raised, so output stays empty.
     */
    public static void generateImageForWorkflowToken(WorkflowToken workflowToken, OutputStream output)
            throws IOException {
        Workflow workflow = null;
        try {
            workflow = workflowToken.getCurrentWorkflow();
        }
        catch (Exception e1) {
            // Kept at debug level because a missing workflow only means no image is produced.
            log.debug(e1);
        }

        if (workflow != null) {
            Diagram d = createDiagram(workflow);

            // A failed token marks its current item in light red (255,153,140). A canceled token
            // uses the normal background, so the mark does not stand out. Any other state uses the
            // marked background.
            if (workflowToken.getGlobalState().equals("failed")) {
                d.setMarkColor(new Color(255, 153, 140));
            }
            else if (workflowToken.getGlobalState().equals("canceled")) {
                d.setMarkColor(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
            }
            else {
                d.setMarkColor(WorkflowConstant.MARKED_ITEM_BACKGROUND);
            }
            // Marking has to happen before sizeToFit and print so the current item is drawn in the
            // mark color.
            String[] n = { workflowToken.getCurrentItemName() };
            WorkflowDiagramGeneratorHelper.setMarkedItemNamed(d, n);
            d.sizeToFit();
            BufferedImage image = new BufferedImage(d.getWidth() + rightSpace, d.getHeight() + bottomSpace,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, d.getWidth() + rightSpace, d.getHeight() + bottomSpace);
            d.print(graphics);
            ImageWriter writer = null;
            ImageOutputStream ios = null;
            try {
                Iterator writers = ImageIO.getImageWritersByFormatName("png");
                writer = (ImageWriter) writers.next();
                ios = ImageIO.createImageOutputStream(output);
                writer.setOutput(ios);
                writer.write(image);
                ios.flush();
                output.flush();
            }
            catch (Exception e) {
                log.error(e);

                throw new IOException(e.getMessage());
            }
            finally {
                if (writer != null) {
                    writer.dispose();
                }
                if (ios != null) {
                    ios.close();
                }
            }
        }

    }
}
