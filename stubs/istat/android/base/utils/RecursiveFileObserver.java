package istat.android.base.utils;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stands in for istat.android.base's RecursiveFileObserver: a FileObserver over a folder and all its
 * sub-folders; events carry the full path of the file concerned.
 */
public abstract class RecursiveFileObserver extends FileObserver {
    private final String root;
    private final int mask;
    private final List<FileObserver> observers = new ArrayList<>();

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        this.root = path;
        this.mask = mask;
    }

    @Override
    public synchronized void startWatching() {
        stopWatching();
        Stack<String> stack = new Stack<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            final String dir = stack.pop();
            FileObserver observer = new FileObserver(dir, mask) {
                @Override
                public void onEvent(int event, String path) {
                    RecursiveFileObserver.this.onEvent(event, path == null ? dir : dir + File.separator + path);
                }
            };
            observers.add(observer);
            observer.startWatching();
            File[] children = new File(dir).listFiles();
            if (children == null) continue;
            for (File child : children) {
                if (child.isDirectory() && !child.getName().equals(".") && !child.getName().equals(".."))
                    stack.push(child.getPath());
            }
        }
    }

    @Override
    public synchronized void stopWatching() {
        for (FileObserver o : observers) o.stopWatching();
        observers.clear();
    }
}
