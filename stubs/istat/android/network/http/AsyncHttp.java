package istat.android.network.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for istat.android.network's AsyncHttp: sends one HTTP request with HttpURLConnection on a
 * worker thread and hands the response (or the error) to a callback on the main thread.
 */
public class AsyncHttp {
    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private int timeout = 15000;
    private volatile Thread thread;

    public interface Callback {
        void onSuccess(int code, String body);

        void onFail(int code, String body, Throwable error);
    }

    public AsyncHttp(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public static AsyncHttp get(String url) {
        return new AsyncHttp("GET", url);
    }

    public static AsyncHttp post(String url) {
        return new AsyncHttp("POST", url);
    }

    public AsyncHttp addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public AsyncHttp setBody(String body, String contentType) {
        this.body = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        if (contentType != null) headers.put("Content-Type", contentType);
        return this;
    }

    public AsyncHttp setTimeout(int millis) {
        this.timeout = millis;
        return this;
    }

    public boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    public void cancel() {
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    public AsyncHttp execute(final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        thread = new Thread(() -> {
            int code = -1;
            String text = null;
            Throwable error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream input = in) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = input.read(buffer)) != -1) bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
            } catch (Exception e) {
                error = e;
            } finally {
                if (connection != null) connection.disconnect();
            }
            if (callback == null || Thread.currentThread().isInterrupted()) return;
            final int c = code;
            final String t = text;
            final Throwable err = error;
            handler.post(() -> {
                if (err == null && c >= 200 && c < 300) callback.onSuccess(c, t);
                else callback.onFail(c, t, err);
            });
        });
        thread.start();
        return this;
    }
}
