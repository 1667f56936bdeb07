/*
 * Declares A, an empty package-private class with no members.
 */
package demo;

class A {}
