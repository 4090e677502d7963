package ch.dunes.model.type;

/**
 * A qualifier whose value is of a fixed type, whatever the parameter's type.
 */
public interface TypeQualifierLink {

	public String getLinkedType();
}
