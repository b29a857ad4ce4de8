/*
 * Pusher for repositories of access type "file_io": each push runs on a ThreadPushProcess that
 * builds a path from the repository URI and the order id, writes the copy sheet's text there as
 * UTF-8 bytes through the given IOInterface, commits, then reports a PushResult.
 */
package com.quasatro.survey.core.pushers;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;
import com.quasatro.survey.core.utils.ThreadPushProcess;

import java.nio.charset.StandardCharsets;

/**
 * Writes each order (its copy sheet) as a file "&lt;order id&gt;.cps" in the repository location,
 * through an IOInterface.
 */
public class FileIoPusher implements Pusher {
    public static final String ACCEPTED_ACCESS_TYPE = "file_io";
    public static final String EXTENSION = ".cps";

    final IOInterface ioInterface;

    public FileIoPusher(IOInterface ioInterface) {
        this.ioInterface = ioInterface;
    }

    @Override
    public String getSupportedAccessType() {
        return ACCEPTED_ACCESS_TYPE;
    }

    /**
     * Returns once the thread has started, so the process may still be running; an exception
     * thrown in run reaches the callback through onFailed.
     */
    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        ThreadPushProcess process = new ThreadPushProcess() {
            @Override
            protected void run(PushOrder pushOrder) throws Exception {
                // A missing repository or URI gives an empty base, so the file lands at the bare
                // name.
                String base = pushOrder.getRepository() != null && pushOrder.getRepository().getUri() != null
                        ? pushOrder.getRepository().getUri() : "";
                // A slash is added only when missing: base "out" or "out/" with id "a1" both give
                // "out/a1.cps".
                String destination = (base.isEmpty() || base.endsWith("/") ? base : base + "/") + pushOrder.getId() + EXTENSION;
                QPackage target = new QSystem(ioInterface).packageBuilder().setUri(destination).create();
                IOHandler.QWriter writer = ioInterface.getWriter(target);
                writer.writeBytes(null, pushOrder.getCopySheet().toString().getBytes(StandardCharsets.UTF_8), QFileUtils.createURI(destination));
                // Success is reported only after the commit returns.
                writer.commitChanges();
                notifySuccess(new PushResult(pushOrder));
            }
        };
        process.proceed(order, callback);
        return process;
    }
}
