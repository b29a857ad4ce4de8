/*
 * Parses a question file named by a uri string in argument 0. A first stream is read to guess the
 * text encoding, and a second, fresh stream is then parsed by QxtParser with that encoding and an
 * optional interceptor from argument 1. The parsed Qcm list is checked by QcmValidator with an
 * optional proposition listener from argument 2. A ValidationException is kept for getParseError
 * instead of failing the task. The list, or whatever an optional SoundChangeListener from argument
 * 3 maps it to, becomes the result.
 */
package app.task;

import callbacks.SoundChangeListener;

import android.net.Uri;

import app.core.QuasatroApp;

import app.util.QcmValidator;

import chardet.EncodingDetector;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QxtParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ParseTask extends WorkerTask{

    QcmValidator.ValidationException parseError;

    private String detectEncoding(InputStream src, int bufBytes) throws IOException {

        byte[] buf = new byte[bufBytes];
        int lenth=0;

        EncodingDetector detector = new EncodingDetector(null);

        // Reading stops at end of stream or once the detector reports it is done; a 10,000-byte
        // file read in 4096-byte chunks is fed as at most 4096, 4096 and 1808 bytes.
        while ((lenth = src.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, lenth);
        }


        detector.dataEnd();


        // This may be null when no charset was recognised, and that null is still returned and
        // passed to the parser.
        String encoding = detector.getDetectedCharset();

        if (encoding != null)
            System.out.println("Detected encoding = " + encoding);

        else
            System.out.println("No encoding detected.");



        detector.reset();

        return encoding;
    }

    @Override
    protected void execute(TaskContext TaskContext) throws IOException {
        List<Qcm> list;

        String xmlSrc = TaskContext.getString(0);

        QxtParser.ParsingInterceptor interceptor = TaskContext.hasArg(1) ?
                TaskContext.getObject(1, QxtParser.ParsingInterceptor.class) : null;

        QcmValidator.PropositionListener propositionListener = TaskContext.hasArg(2) ? TaskContext.getObject(2, QcmValidator.PropositionListener.class) : null;
        SoundChangeListener soundChangeListener =TaskContext.hasArg(3)  ? TaskContext.getObject(3, SoundChangeListener.class) : null;


        Uri uri = Uri.parse(xmlSrc);

        InputStream input=null, sample;

        String  encoding;

        // Detection consumes the sample stream, so the content is opened a second time for
        // parsing; file uris are opened directly and other schemes go through the content
        // resolver.
        if("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            input = new FileInputStream(file);
            sample = new FileInputStream(file);
            try {
                encoding = detectEncoding(sample, 4096);
            } finally {
                sample.close();
            }

        }else {

            sample = QuasatroApp.getInstance().getContentResolver().openInputStream(uri);
            try {
                encoding = detectEncoding(sample, 4096);
            } finally {
                sample.close();
            }

            input = QuasatroApp.getInstance().getContentResolver().openInputStream(uri);

        }

        list = QxtParser.parse(input, encoding, interceptor);

        try{
            QcmValidator.checkQcms(list, propositionListener);
        }catch (QcmValidator.ValidationException e){
            // parseError stays null when validation passes; other validation errors are only
            // printed, and the list is still resolved.
            parseError = e;
        }catch(Exception e){
            e.printStackTrace();
        }

        resolve(soundChangeListener!=null ? (List) soundChangeListener.apply(list):list);


    }


    /**
     * Meaningful only after execute has run; it is null if validation passed or was never reached.
     */
    public QcmValidator.ValidationException getParseError() {
        return parseError;
    }
}
