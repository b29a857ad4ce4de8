package com.quasatro.survey.core.pushers;

import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;
import com.quasatro.survey.core.utils.ThreadPushProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util2.StreamUtils;

/**
 * {@link Pusher} that writes each {@link PushOrder} as a file named after its id into a root directory.
 */
public class CPSFilePusher implements Pusher {

    /**
     * the supported AccessType
     */
    public static final String ACCEPTED_GRAND_TYPE = "cps_file";

    /**
     * the public key of the target
     */
    static final String IDENTITY_PUBLIC_KEY = "publicKey";

    File rootDir;

    /**
     * rootFile is the directory that receives one file per order.
     */
    public CPSFilePusher(File rootFile) {
        super();
        this.rootDir = rootFile;
    }

    /**
     * get the access type this pusher is meant to access to.
     */
    @Override
    public String getSupportedAccessType() {
        return ACCEPTED_GRAND_TYPE;
    }

    /**
     * push the {@link PushOrder} definition to the {@link Repository} target.
     *
     * @param order    the pushOrder to send
     * @param callback a callback use to get push result event
     * @return a {@link PushProcess} used to interact with the pushOrder.
     */
    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        // The write runs inside the ThreadPushProcess; the returned process lets the caller
        // interact with the order.
        ThreadPushProcess pushProcess = new FileWriteProcess();
        pushProcess.proceed(order, callback);
        return pushProcess;
    }

    class FileWriteProcess extends ThreadPushProcess {
        @Override
        protected void run(PushOrder pushOrder) throws IOException {
            Repository repository = pushOrder.getRepository();

            repository.getIdentity(IDENTITY_PUBLIC_KEY);
            pushOrder.getCopySheet();
            String fname = pushOrder.getId();
            // The order id is the file name, so a second order with the same id overwrites the
            // first file.
            File file = new File(rootDir, fname);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // Writes the order's toString in the platform default charset.
                StreamUtils.copyStream(new ByteArrayInputStream(pushOrder.toString().getBytes()), fileOutputStream);
            } finally {
                fileOutputStream.close();
            }

            // Reached only after the stream is closed; an IOException skips the success notice.
            notifySuccess(new PushResult(pushOrder));
        }
    }

    public static class RepositoryDefinitionBuilder {

        public Repository.Definition create() {
            return null;
        }
    }
}
