package com.android.quasatro.core.app.editor;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import java.util.List;

import quasatro.launch.QuasatroLauncher;

/**
 * Builds the play options that the editor offers for a package: one launch per player added,
 * in the order added, which an ActionOrderer may change for each package.
 */
public class PlayOptionsBuilder extends PackageDecoderBuilder {

    public PlayOptionsBuilder add(Context host, String key, QuasatroLauncher launcher) {
        addDecoder(host, key, launcher);
        return this;
    }

    public PlayOptionsBuilder setOrderer(ActionOrderer orderer) {
        setListener(orderer);
        return this;
    }

    public interface ActionOrderer extends PackageDecodedListener {
        void order(QPackage pack, List orderedActions);

        @Override
        default void onDecoded(QPackage pack, List<EditorBuilder.PendingLaunch> launchList) {
            order(pack, launchList);
        }
    }
}
