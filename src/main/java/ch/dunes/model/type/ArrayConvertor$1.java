/*
 * Declares an empty package-private class with no fields or methods.
 */
package ch.dunes.model.type;

class ArrayConvertor$1
{
}
