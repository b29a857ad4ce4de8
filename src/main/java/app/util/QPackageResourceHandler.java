/*
 * Opens image streams for an ImageLoader relative to one package. A relative path, meaning one
 * with no scheme that does not start with "/", is read through the system's IO interface under the
 * key "basePath#path". Every other URI is passed to QuestionnaireImageLoader.defaultHandler, and
 * closeStream makes the same split when closing. The class is abstract, so a subclass is needed to
 * use it.
 */
package app.util;

import app.events2.ImageLoader;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import lombok.SneakyThrows;

public abstract class QPackageResourceHandler implements ImageLoader.ResourceHandler {

    QSystem system;

    String basePath;

    public QPackageResourceHandler(QPackage qp) {
        // The system is taken from the package itself.
        this(qp.getSystem(), qp);
    }

    public QPackageResourceHandler(QSystem system, QPackage qp) {
        this(system, qp.getUriString());
    }

    // Relative paths are read from inside the package, anything else goes to the default handler.
    @SneakyThrows
    @Override
    public InputStream openStream(String uriString) {
        // A null URI gives a null stream without any lookup.
        if (uriString == null)
            return null;
        URI uri = QFileUtils.createURI(uriString);
        // Example: "images/x.png" is opened as "<basePath>#images/x.png". Both "/sdcard/x.png" and
        // an http URI go to the default handler instead.
        if (uri.getScheme() == null && !uri.getPath().startsWith("/")) {
            try {
                String resourceUri = basePath + '#' + uriString;

                return system.getIoInterface().openInputStream(QFileUtils.createURI(resourceUri));

            } catch (Exception e) {
                e.printStackTrace();
                // The failure is rethrown as an IOException that keeps the cause. @SneakyThrows
                // lets it pass even though openStream declares no checked exception.
                throw new IOException(String.format("File resource: %s can not be decoded from qcmFile: %s using the submitted resource uri=%s",
                        basePath,
                        basePath == null ? "with bad uri location" : basePath,
                        uriString),
                        e);
            }
        }
        return QuestionnaireImageLoader.defaultHandler.openStream(uriString);
    }

    public QPackageResourceHandler(QSystem system, String basePath) {
        this.system = system;
        this.basePath = basePath;
    }

    @Override
    public void closeStream(String uriString, InputStream inputStream) throws IOException {
        URI uri = QFileUtils.createURI(uriString);
        // Relative streams were opened here, so they are closed directly.
        if (uri.getScheme() != null || uri.getPath().startsWith("/"))
            QuestionnaireImageLoader.defaultHandler.closeStream(uriString, inputStream);
        else
            inputStream.close();
    }
}
