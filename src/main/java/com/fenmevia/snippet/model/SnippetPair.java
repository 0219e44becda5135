/*
 * Holds two MorphoPeripheral values as a public, mutable first/second pair.
 */
package com.fenmevia.snippet.model;

import com.fenmevia.peripheral.impl.morpho.MorphoPeripheral;

public class SnippetPair {
    public MorphoPeripheral first;
    public MorphoPeripheral second;

    public SnippetPair(MorphoPeripheral first, MorphoPeripheral second) {
        this.first = first;
        this.second = second;
    }
}
