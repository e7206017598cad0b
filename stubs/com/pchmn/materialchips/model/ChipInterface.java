// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.model;

public interface ChipInterface {
    String getLabel();

    String getInfo();
}
