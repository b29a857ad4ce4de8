/*
 * An in-memory QEngine. getAll, and the project list and subject counts built on it, read a
 * snapshot of the same map that the QSystem's MemoryIoInterface was given.
 */
package app.core;

import android.content.Context;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.MemoryIoInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps packages in memory through a MemoryIoInterface sharing this engine's map, keyed by URI.
 */
public class MemoryEngine extends QEngine
{
    final HashMap<String, QPackage> packages = new HashMap<>();

    MemoryEngine(Context context)
    {
        super(context);
        this.system = new QSystem(new MemoryIoInterface(packages));
    }

    public List<QPackage> getAll()
    {
        // Copies the values while holding the map's monitor, so callers get a list that later
        // changes to the map do not alter.
        synchronized (packages)
        {
            return new ArrayList<>(packages.values());
        }
    }

    public List<QProject> getAllProjects()
    {
        List<QProject> projects = new ArrayList<>();
        for (QPackage p : getAll())
        {
            if (p instanceof QProject)
                projects.add((QProject) p);
        }
        return projects;
    }

    @Override
    public SubjectCounts getSubjectCounts()
    {
        return SubjectCounts.fromPackages(getAll());
    }
}
