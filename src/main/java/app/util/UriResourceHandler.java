/*
 * Opens image streams for the loader: URIs that parse and whose scheme is missing or lacks "http"
 * are read through a QSystem's I/O interface, and the rest go to the default handler of
 * QuestionnaireImageLoader. The system given to the constructor is used when non-null; otherwise
 * one is looked up from the URI with its fragment emptied. A failure while opening a package
 * resource is rethrown as an IOException naming the decoded fragment, the fragment-less URI and
 * the original string, and closeStream sends each stream back along the same split.
 */
package app.util;

import android.net.Uri;

import app.events2.ImageLoader;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import lombok.SneakyThrows;

public class UriResourceHandler implements ImageLoader.ResourceHandler {

    QSystem system;

    public UriResourceHandler(QSystem system) {
        this.system = system;
    }

    // Non-http URIs point into a package: the fragment names the resource inside it.
    @SneakyThrows
    @Override
    public InputStream openStream(String uriString) {
        // A null from createURI sends the string to the default handler at the end.
        URI uri = QFileUtils.createURI(uriString);
        if (uri != null && (uri.getScheme() == null || !uri.getScheme().contains("http"))) {
            String fragment = uri.getFragment();
            // A package URI without a fragment names no resource, so no stream is opened.
            if (fragment == null)
                return null;
            String qcmUri = null;
            try {
                Uri messyUri = Uri.parse(uriString);
                // The fragment-less form is used only to look up a system and for the error
                // message.
                qcmUri = messyUri.buildUpon().fragment("").build().toString();
                QSystem system1 = this.system != null ? this.system : Quasatro.resolveQSystem(qcmUri);
                // The full URI, fragment included, is what the system's I/O interface opens.
                return system1.getIoInterface().openInputStream(QFileUtils.createURI(uriString));

            } catch (Exception e) {
                e.printStackTrace();
                // qcmUri stays null when parsing failed before it was built, which the message
                // reports; SneakyThrows lets this checked exception leave openStream.
                throw new IOException(String.format("File resource: %s can not be decoded from qcmFile: %s using the submitted resource uri=%s",
                        URLDecoder.decode(fragment),
                        qcmUri == null ? "with bad uri location" : qcmUri,
                        uriString
                ), e);
            }
        }

        // Reached for http URIs and for strings createURI could not parse.
        return QuestionnaireImageLoader.defaultHandler.openStream(uriString);
    }

    @Override
    public void closeStream(String uriString, InputStream inputStream) throws IOException {
        URI uri = QFileUtils.createURI(uriString);
        // Mirrors openStream: http and unparsable URIs close through the default handler, all others directly.
        if (uri == null || (uri.getScheme() != null && uri.getScheme().contains("http")))
            QuestionnaireImageLoader.defaultHandler.closeStream(uriString,inputStream);
        else inputStream.close();
    }
}
