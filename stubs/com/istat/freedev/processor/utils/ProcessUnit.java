package com.istat.freedev.processor.utils;

import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.ProcessManager;
import com.istat.freedev.processor.Processor;

/**
 * Stands in for the freedev processor library's ProcessUnit: runs processes on the named Processor.
 */
public class ProcessUnit {
    private final Processor processor;

    public ProcessUnit() {
        this(Processor.DEFAULT_PROCESSOR_TAG);
    }

    public ProcessUnit(String processorTag) {
        processor = Processor.boot(processorTag);
    }

    public Processor getProcessor() {
        return processor;
    }

    public ProcessManager getProcessManager() {
        return processor.getProcessManager();
    }

    public <T extends Process> T execute(T process, Object... vars) {
        return getProcessManager().execute(process, vars);
    }

    public <T extends Process> T execute(String id, T process, Object... vars) throws ProcessManager.ProcessException {
        return getProcessManager().execute(id, process, vars);
    }
}
