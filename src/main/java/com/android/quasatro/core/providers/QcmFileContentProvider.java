package com.android.quasatro.core.providers;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import com.android.quasatro.core.memories.FileCache;
import app.util2.StreamUtils;
import app.util2.StringUtils;

public class QcmFileContentProvider extends FileProvider {
    /**
     * Copies the stream produced by source into the write end of a pipe on its own thread, so
     * openFile can return the read end at once.
     */
    static class PipeTransferThread extends Thread {
        Callable source;
        OutputStream output;
        CancellationSignal signal;

        PipeTransferThread(Callable source, OutputStream out, CancellationSignal signal) {
            this.source = source;
            this.output = out;
            this.signal = signal;
        }

        @Override
        public void run() {
            byte[] bytes = new byte[8192];
            int amt;
            InputStream stream = null;
            try {
                // The stream is opened here, on the worker thread, so package parsing happens off
                // the caller of openFile.
                stream = (InputStream) source.call();
                // read returns -1 at end of stream; cancellation is checked after each chunk,
                // before that chunk is written.
                while ((amt = stream.read(bytes)) > 0) {
                    if (signal != null) signal.throwIfCanceled();
                    output.write(bytes, 0, amt);
                }
                stream.close();

                output.flush();
                output.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Exception transferring file", e);
            } catch (OperationCanceledException e) {
                Log.e(getClass().getSimpleName(), "opeation caneled", e);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to read entry", e);
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
                // Closing the write end is what gives the reader its end of stream, so it runs on
                // every path.
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Defers opening until call(), letting the pipe path open the stream on the transfer thread
     * and the temp-file path open it inline.
     */
    private Callable createStreamCallable(final Uri uri) {

        return () -> openEntryStream(uri);
    }

    private static String getAuthorityPrefix(Context ctx) {
        final StringBuilder builder = new StringBuilder("content://").append(ctx.getPackageName()).append(".provider.qcmfile.content/");
        return builder.toString();
    }

    public static Uri getEntryUri(Context context, QPackage.Section.Entry entry) {

        return buildUri(context, entry.getUriString());
    }


    public static Uri buildUri(Context context, String path) {
        return Uri.parse(getAuthorityPrefix(context) + path);
    }

    /**
     * The package address behind a provider uri: the authority prefix is dropped and
     * "/external_files" stands for the parent of the default cache directory.
     */
    private String toPackageAddress(Uri uri) {
        File rootDir = FileCache.getDefault(getContext()).getDirectory();
        return uri.toString().replaceFirst(getAuthorityPrefix(getContext()), "").replaceFirst("^/external_files", rootDir.getParentFile().getAbsolutePath());
    }

    private InputStream openEntryStream(Uri uri) throws IOException {

        uri = Uri.parse(toPackageAddress(uri));
        String path = uri.toString();
        String fragment = uri.getFragment();
        InputStream input;
        // With a fragment, the part before '#' names the package file and the fragment selects
        // what is read from it.
        if (!StringUtils.isEmpty(fragment)) {
            QPackage qmk = Quasatro.read(path.replaceFirst("#" + fragment, ""));
            if ("qcmsum".equals(fragment)) {
                // qcmsum and qcmbin are both served as the toString text of the parsed object,
                // encoded with the platform default charset.
                input = new ByteArrayInputStream(qmk.getSummary().toString().getBytes());
            } else if ("qcmbin".equals(fragment)) {
                input = new ByteArrayInputStream(qmk.getQuestionnaire().toString().getBytes());
            } else {
                // Any other fragment is treated as an entry name inside the package resources,
                // such as one under res/sounds.
                QPackage.Section.Entry entry = qmk.getResource().getEntry(fragment);
                input = entry.openInputStream();
            }
        } else {
            // Without a fragment the whole address is opened with java.net.URL, so it must carry a
            // scheme that URL understands.
            input = new URL(path).openStream();
        }
        return input;
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFile(uri, mode, null);
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        String fragment = uri.getFragment();
        // Sounds and videos are served from a temporary file, everything else through a pipe.
        if (StringUtils.isEmpty(fragment)) {
            return openPipe(uri, mode, signal);
        } else if (fragment.startsWith("res/sounds") || fragment.startsWith("res/videos")) {
            return openTempFile(uri, mode, signal);
        } else {
            return openPipe(uri, mode, signal);
        }
    }

    private ParcelFileDescriptor openPipe(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        try {
            // createPipe returns the read end at index 0 and the write end at index 1; the caller
            // gets the read end while the thread owns the write end.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // AutoCloseOutputStream closes pipe[1] when the stream is closed, which ends the pipe
            // for the reader.
            new PipeTransferThread(createStreamCallable(uri), new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]), signal).start();
            return pipe[0];
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }
    }

    private ParcelFileDescriptor openTempFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        try {
            // Temp files go into the "temps" cache directory under a generated name starting with
            // "temp".
            File tempFile = File.createTempFile("temp", null, FileCache.getNamed(getContext(), "temps").getDirectory());
            TempFileOutputStream output = new TempFileOutputStream(tempFile);
            try {
                InputStream input = (InputStream) createStreamCallable(uri).call();
                try {
                    StreamUtils.copyStream(input, output);
                } finally {
                    input.close();
                }
                output.flush();
                // The descriptor is opened before the finally block closes output, since
                // TempFileOutputStream.close deletes the file; the descriptor that is already open
                // keeps reading the unlinked file's data.
                return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Reading the package with the fragment stripped acts as a check: if it throws, the
            // type falls back to FileProvider's own lookup.
            Quasatro.read(toPackageAddress(uri.buildUpon().fragment(null).build()));
            String fragment = uri.getFragment();

            if (TextUtils.isEmpty(fragment)) {
                return "application/qcm";
            } else if ("qcmsum".equals(fragment) || "qcmbin".equals(fragment)) {
                return "application/json";
            } else if (fragment.startsWith("res/sounds")) {
                return "audio/*";
            } else if (fragment.startsWith("res/videos")) {
                return "video/*";
            } else if (fragment.startsWith("res/images")) {
                return "image/*";
            }
            // Fragments outside the known prefixes, for example res/docs/x, are served as generic
            // binary.
            return "application/octet-stream";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getType(uri);
    }

    // Deletes its backing file once closed.
    static class TempFileOutputStream extends FileOutputStream {
        File file;

        public TempFileOutputStream(File file) throws FileNotFoundException {
            super(file);
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            // The file is closed before it is deleted; the exists check lets a second close pass
            // without another delete.
            super.close();
            if (file.exists()) file.delete();
        }
    }
}
