package ch.dunes.model.type;

/**
 * A qualifier that limits the values a parameter may take.
 */
public interface TypeQualifierFilter extends TypeQualifier {
}
