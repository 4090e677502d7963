/*
 * Declares an empty package-private class that has no members or behavior.
 */
package ch.dunes.tools;

class CommandLineTools$1 {
}
