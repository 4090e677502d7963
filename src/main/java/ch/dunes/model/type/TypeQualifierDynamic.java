package ch.dunes.model.type;

/**
 * A qualifier whose value is worked out from the parameter it is set on: its value gets the
 * parameter's type as "type" property.
 */
public interface TypeQualifierDynamic extends TypeQualifier {
}
