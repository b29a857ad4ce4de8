/*
 * Collects decoders that each turn a QPackage into a PendingLaunch, which holds a process key and
 * an intent built by a QuasatroLauncher. build returns a TestRunnerProvider that runs every
 * decoder on a package, in the order they were added. The provider then passes the package and the
 * resulting list to the listener, which it reads from the builder on each call, so a listener set
 * after build still takes effect. addDecoder and setListener return the builder for chaining.
 */
package com.android.quasatro.core.app.editor;

import android.content.Context;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quasatro.launch.QuasatroLauncher;

import crypto.ExceptionType;

public class PackageDecoderBuilder {

    /**
     * Raw list; the order of addDecoder calls sets the order of the launches returned.
     */
    final List decoders = new ArrayList();
     public PackageDecoderBuilder addDecoder(Context host, String targetPorcessKey, QuasatroLauncher launcher){
        decoders.add(new Decoder() {
            public EditorBuilder.PendingLaunch decodePackage(QPackage what) {
                // The package is set on the launcher before its intent is built, so a launcher
                // shared by several decoders keeps whichever package was set last.
                launcher.setPackage(what);
                return new EditorBuilder.PendingLaunch(targetPorcessKey, launcher.createLauncher(host).buildIntent());
            }

            @Override
            public Object decode(Object what) {
                // Any argument that is not a QPackage throws ClassCastException here.
                return decodePackage((QPackage) what);
            }
        });
        return this;
    }

    public EditorBuilder.TestRunnerProvider build() {
        return new EditorBuilder.TestRunnerProvider() {
            @Override
            public List<EditorBuilder.PendingLaunch> getTestRunners(QPackage source) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType {
                List<EditorBuilder.PendingLaunch> launchList = new ArrayList<>();
                Iterator<Decoder> iterator = decoders.iterator();
                // With no decoders the list stays empty, and the listener is still called with
                // that empty list.
                while(iterator.hasNext())
                    launchList.add((EditorBuilder.PendingLaunch) iterator.next().decode(source));
                PackageDecodedListener listener = PackageDecoderBuilder.this.listener;
                if( listener != null)
                    listener.onDecoded(source, launchList);
                return launchList;
            }
        };
    }

    PackageDecodedListener listener;

    public PackageDecoderBuilder setListener(PackageDecodedListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PackageDecodedListener {
        void onDecoded(QPackage pack, List<EditorBuilder.PendingLaunch> launchList);
    }


}
