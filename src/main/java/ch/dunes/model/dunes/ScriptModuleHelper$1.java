/*
 * Declares an empty package-private class with no members or behaviour.
 */
package ch.dunes.model.dunes;

class ScriptModuleHelper$1 {}
