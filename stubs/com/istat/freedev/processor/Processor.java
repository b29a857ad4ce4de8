/*
 * boot returns one shared Processor per tag, created on first use; each Processor forwards execute
 * to its own ProcessManager.
 */
package com.istat.freedev.processor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the freedev processor library's Processor: named holders of a ProcessManager.
 */
public class Processor {
    public static final String DEFAULT_PROCESSOR_TAG = "com.istat.freedev.processor.DEFAULT";
    private static final Map<String, Processor> processors = new HashMap<>();
    private final String tag;
    private final ProcessManager processManager = new ProcessManager();

    Processor(String tag) {
        this.tag = tag;
    }

    public static Processor boot(String tag) {
        synchronized (processors) {
            Processor processor = processors.get(tag);
            if (processor == null) {
                processor = new Processor(tag);
                processors.put(tag, processor);
            }
            return processor;
        }
    }

    public static Processor getDefault() {
        return boot(DEFAULT_PROCESSOR_TAG);
    }

    public String getTag() {
        return tag;
    }

    public ProcessManager getProcessManager() {
        return processManager;
    }

    public <T extends Process> T execute(T process, Object... vars) {
        return processManager.execute(process, vars);
    }

    public <T extends Process> T execute(String id, T process, Object... vars) throws ProcessManager.ProcessException {
        return processManager.execute(id, process, vars);
    }
}
