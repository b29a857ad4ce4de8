/*
 * Builds and starts the two migration processes. Each list or varargs overload wraps its input in
 * a Callable that returns it, so every path ends in a Callable overload. That overload creates the
 * process and passes execute the Callable as variable 0 and either the destination folder or the
 * compatibility type as variable 1, which is the order the processes' run methods read them in.
 * Each overload returns the started process.
 */
package com.solrozo.qcm.process;

import com.istat.freedev.processor.utils.ProcessUnit;
import com.quasatro.core.io.QPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class MigrationUnit extends ProcessUnit{
    static final String TAG = "MigrationUnit";
    public MigrationUnit(){
        super("MigrationUnit");
    }

    /**
     * The anonymous Callable returns the caller's list itself, so changes made to it before the
     * process reads it are seen.
     */
    public EasyEstMigrationProcess proceedEasyEstMigration(final List<QPackage> toMigrate, String destinationPath, EasyEstMigrationProcess.ExecutionListener listener){
        return proceedEasyEstMigration(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call(){
                return toMigrate;
            }
        },destinationPath,listener);
    }

    public EasyEstMigrationProcess proceedEasyEstMigration(Callable<List<QPackage>> callable, String destinationPath, EasyEstMigrationProcess.ExecutionListener listener){
        EasyEstMigrationProcess process = new EasyEstMigrationProcess();
        // The listener is attached before execute so it receives progress and the result from the
        // first package on.
        process.setExecutionListener(listener);
        execute(process,callable,destinationPath);
        return process;
    }

    public QuiziEstMigrationProcess proceedQuiziEstMigration(int toolCompatibilityType, QPackage... qPackages){
        return proceedQuiziEstMigration(toolCompatibilityType, Arrays.asList(qPackages));
    }

    public QuiziEstMigrationProcess proceedQuiziEstMigration(int toolCompatibilityType, final List<QPackage> targets){
        return proceedQuiziEstMigration(toolCompatibilityType, new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() {
                return targets;
            }
        } );
    }

    /**
     * No listener is attached here; progression listeners can be added on the returned process.
     */
    public QuiziEstMigrationProcess proceedQuiziEstMigration(int toolCompatibilityType, Callable<List<QPackage>> callable){
        QuiziEstMigrationProcess process  = new QuiziEstMigrationProcess();
        execute(process,callable,toolCompatibilityType);
        return process;
    }


}
