package model.artifact;

import docmodel.BaseElement;

/**
 * Keeps the alignment given at construction in a package-private field.
 */
public class ArtifactRef extends BaseElement {
    Alignment alignment;
    public ArtifactRef(Alignment alignment) {
        this.alignment = alignment;
    }

}
