/*
 * Parses a text source into a list of Qcm objects on a worker thread. The URI from string variable
 * 0 is opened twice: once to guess its charset, and once more to feed QxtParser with that charset.
 * The parsed list is then checked with BuildTools, and a CheckupException is kept as the journal
 * instead of failing the run, so success is reported either way.
 */
package com.android.quasatro.core.process;

import android.net.Uri;

import com.solrozo.qcm.engines.QcmMaker;
import com.android.qmaker.core.utils.BuildTools;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QxtParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.mozilla.universalchardet.UniversalDetector;

public class QxtParseProcess extends AdvancedThreadProcess<List<Qcm>, Exception> {

    /**
     * Set only when the checkup throws a CheckupException, and otherwise left as it was.
     */
    BuildTools.CheckupException journal;

    @Override
    protected void run(ExecutionVariables executionVariables) throws IOException {
        Uri uri = (Uri)Uri.parse(executionVariables.getStringVariable(0));
        InputStream inputStream;
        String ecd ;
        // A "file" URI is read straight from its local path, while any other scheme goes through
        // the content resolver.
        if("file".equals(uri.getScheme())){
            File f = new File(uri.getPath());
            inputStream = new FileInputStream(f);
            ecd = guessEncoding(new FileInputStream(f),4096);
        }
        else {
            ecd = guessEncoding( QcmMaker.getInstance().getContentResolver().openInputStream(uri),4096);
            inputStream = QcmMaker.getInstance().getContentResolver().openInputStream(uri);
        }

        List<Qcm> qcms =  QxtParser.parse(inputStream,ecd);

        try {
            BuildTools.checkup(qcms);
        } catch (BuildTools.CheckupException e) {
            journal = e;
        } catch(Exception e){
            e.printStackTrace();
        }
        notifySucceed(qcms);
    }

    public BuildTools.CheckupException getJournal() {
        return journal;
    }

    /**
     * Feeds the detector until it is done or the stream ends, then closes the stream and returns
     * the detected charset name, or null when none is found.
     */
    private String guessEncoding(InputStream inputStream,int size) throws IOException {

        byte[] buf = new byte[size];

        UniversalDetector detector = new UniversalDetector(null);

        // feed the detector until the stream ends or it has decided
        int nread;
        try {
            while ((nread = inputStream.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
        } finally {
            inputStream.close();
        }
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            System.out.println("Detected encoding = " + encoding);
        } else {
            System.out.println("No encoding detected.");
        }

        detector.reset();
        return encoding;
    }

    public static interface Callback extends ProcessCallback<List<Qcm>,Exception> {}
}
