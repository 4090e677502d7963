package ch.dunes.diagram;

/**
 * A free text figure: it is never the end of a link, the lasso selects it only when it lies
 * wholly inside, and its border resizes it.
 */
public interface NoteFigure extends Figure {
}
