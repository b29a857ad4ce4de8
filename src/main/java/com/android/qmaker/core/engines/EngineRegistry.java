package com.android.qmaker.core.engines;

import app.engine.ProjectRepository;
import app.licence.MigrateTask;
import app.licence.SaveTask;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import java.util.List;

/**
 * The projects left by the older engines in the app's "projects" directory, and the tasks that save
 * packages under a save mode (SaveTask.MODE_PLAIN or MODE_LEGACY) or migrate those projects to quiz
 * files.
 */
public class EngineRegistry {
    final ProjectRepository repository;

    public EngineRegistry(ProjectRepository repository) {
        this.repository = repository;
    }

    /**
     * The projects, most recently modified first; an unreadable one is left out.
     */
    @SuppressWarnings("unchecked")
    public List<QcmFile> getFiles() {
        return repository.listProjects();
    }

    public int count() {
        return repository.countProjects();
    }

    public int size() {
        return count();
    }

    /**
     * Migrates every project in place and keeps the projects.
     */
    public MigrateTask migrate() {
        return migrate(false);
    }

    /**
     * Migrates every project in place; deleteOldProjects removes each project once it migrated.
     */
    public MigrateTask migrate(boolean deleteOldProjects) {
        return repository.getTaskRunner().createMigrateTask(null, deleteOldProjects);
    }

    public SaveTask save(int mode, QPackage... packages) {
        return repository.importPackages(mode, packages);
    }

    public SaveTask run(int mode, QcmFile file) {
        return save(mode, file);
    }

    public SaveTask putProject(int mode, QProject project) {
        return save(mode, project);
    }
}
