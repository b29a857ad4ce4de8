package model.artifact;

import docmodel.BasePanel;

public class ArtifactPanel extends BasePanel {
    private ArtifactModel model;

    /**
     * The title is always "Artifact"; the model is stored without a null check.
     */
    public ArtifactPanel(ArtifactModel model) {
        this.model = model;
        getTitleView().setTitle("Artifact");
    }
}
