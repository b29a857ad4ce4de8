/*
 * ImageLoader variant whose setResourceHandler accepts only a QPackageResourceHandler. It also
 * holds a shared default handler that other handlers fall back to. That handler decodes inline
 * base64 URIs itself. It opens URIs whose fragment starts with "res/" through the IO interface
 * Quasatro resolves for them. Everything else goes to ImageLoader.defaultResourceHandler.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import app.events2.ImageLoader;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class QuestionnaireImageLoader extends ImageLoader {

    public static final ResourceHandler defaultHandler = new ResourceHandler() {


        @Override
        public InputStream openStream(String resourceUri) throws IOException {
            // Inline data: base64://<flags>/<encoded data>
            if (resourceUri != null && resourceUri.startsWith("base64://")) {
                final Uri uri = Uri.parse(resourceUri);
                // The authority selects the Android Base64 flag. It is lower-cased so matching
                // ignores case, and a missing authority becomes "" and falls to DEFAULT.
                String base64Type = uri.getAuthority();
                if (base64Type == null)
                    base64Type = "";

                base64Type = base64Type.toLowerCase();
                String encoded = uri.getPath();
                if (encoded != null && encoded.startsWith("/")) {
                    // replaceFirst takes a regex, but "/" has no special meaning in one, so only
                    // the leading slash is removed.
                    encoded = encoded.replaceFirst("/", "");
                }
                byte[] bytes;
                switch (base64Type) {
                    case "no-padding": {
                        bytes = Base64.decode(encoded, Base64.NO_PADDING);
                        break;
                    }
                    case "no-wrap": {
                        bytes = Base64.decode(encoded, Base64.NO_WRAP);
                        break;
                    }
                    case "crlf": {
                        bytes = Base64.decode(encoded, Base64.CRLF);
                        break;
                    }
                    case "url-safe": {
                        bytes = Base64.decode(encoded, Base64.URL_SAFE);
                        break;
                    }
                    case "no-close": {
                        bytes = Base64.decode(encoded, Base64.NO_CLOSE);
                        break;
                    }
                    // Any flag name not listed, including an empty one, decodes with DEFAULT.
                    default: {
                        bytes = Base64.decode(encoded, Base64.DEFAULT);

                    }
                }
                // The decoded bytes are served from memory, with no file or package access.
                return new ByteArrayInputStream(bytes);
            }


            // URI.create throws IllegalArgumentException for a string that is not a valid URI.
            final URI uri = URI.create(resourceUri);
            String fragment = uri.getFragment();
            // Only fragments starting with "res/" are looked up through Quasatro. If no IO
            // interface resolves for the URI, the code falls through to the base handler.
            if (fragment != null && fragment.startsWith("res/")) {
                final IOInterface ioInterface = Quasatro.resolveIoInterface(resourceUri);
                if (ioInterface != null)
                    return ioInterface.openInputStream(uri);
            }

            return ImageLoader.defaultResourceHandler.openStream(resourceUri);
        }

        @Override
        public void closeStream(String resourceUri, InputStream stream) throws IOException {
            // Every stream is closed through the base handler, including the in-memory base64
            // ones.
            ImageLoader.defaultResourceHandler.closeStream(resourceUri, stream);
        }
    };

    public QuestionnaireImageLoader(Context context, int memoryCacheSize, int dstCacheSize) {
        super(context, memoryCacheSize, dstCacheSize);
    }

    @Override
    public void setResourceHandler(ResourceHandler handler) {
        if (!(handler instanceof QPackageResourceHandler))
            throw new RuntimeException("Not Supported operation for Questionnaire Resource Image Loader, the handler should be an instace of QPackageResConnectionHandler");
        super.setResourceHandler(handler);
    }
}
