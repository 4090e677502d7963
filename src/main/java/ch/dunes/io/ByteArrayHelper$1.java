/*
 * Declares an empty package-private class with no fields or methods.
 */
package ch.dunes.io;

class ByteArrayHelper$1
{
}
