/*
 * Keeps processes by id, in insertion order, until their end removes them. An id can be taken only
 * when no running process holds it. execute without an id uses a random UUID.
 */
package com.istat.freedev.processor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the freedev processor library's ProcessManager: starts processes under ids and keeps
 * the running ones so they can be looked up, renamed or cancelled.
 */
public class ProcessManager {
    private final Map<String, Process> running = new LinkedHashMap<>();

    public static class ProcessException extends RuntimeException {
        public ProcessException(String message) {
            super(message);
        }
    }

    public <T extends Process> T execute(T process, Object... vars) {
        return execute(UUID.randomUUID().toString(), process, vars);
    }

    public <T extends Process> T execute(String id, T process, Object... vars) throws ProcessException {
        synchronized (running) {
            if (isRunningPID(id)) throw new ProcessException("A process with id=" + id + " is already running");
            running.put(id, process);
        }
        process.execute(this, id, vars);
        return process;
    }

    void onProcessFinished(Process process) {
        synchronized (running) {
            String id = process.getId();
            if (id != null && running.get(id) == process) running.remove(id);
        }
    }

    public boolean isRunningPID(String id) {
        synchronized (running) {
            Process p = running.get(id);
            return p != null && p.isRunning();
        }
    }

    public boolean isRunning(String id) {
        return isRunningPID(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Process> T getProcessById(String id) {
        synchronized (running) {
            return (T) running.get(id);
        }
    }

    public <T extends Process> T getProcessById(String id, Class<T> cls) {
        Process p = getProcessById(id);
        return cls.isInstance(p) ? cls.cast(p) : null;
    }

    public List<Process> getRunningProcesses() {
        synchronized (running) {
            return new ArrayList<>(running.values());
        }
    }

    public boolean cancelProcess(String id) {
        Process p = getProcessById(id);
        return p != null && p.cancel();
    }

    public int cancelAll() {
        int count = 0;
        for (Process p : getRunningProcesses()) {
            if (p.cancel()) count++;
        }
        return count;
    }

    void changeId(Process process, String oldId, String newId) throws ProcessException {
        synchronized (running) {
            if (isRunningPID(newId)) throw new ProcessException("A process with id=" + newId + " is already running");
            if (oldId != null && running.get(oldId) == process) running.remove(oldId);
            running.put(newId, process);
        }
    }
}
