/*
 * Declares an empty class with no fields; its constructor does nothing.
 */
package net.ralroto;

public class WandsConfigFabric {

    public WandsConfigFabric() {
    }

}
