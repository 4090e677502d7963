/*
 * Marks a derived attribute as a list without adding behaviour.
 */
package ch.dunes.model.type;

public class TypeDerivedList extends TypeDerivedAttribute
{
    public TypeDerivedList(String name, String type, String invocation, String displayName)
    {
        super(name, type, invocation, displayName);
    }
}
