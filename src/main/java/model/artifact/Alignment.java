package model.artifact;

/**
 * There are three constants; reordering them changes their ordinals.
 */
public enum Alignment {

    ALWAYS,
    LEFT,
    RIGHT

}
