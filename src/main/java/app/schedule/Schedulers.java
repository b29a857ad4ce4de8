/*
 * Static factory for Scheduler instances: each of the five methods constructs a new implementation
 * on every call and returns it through the Scheduler interface, so no instance is cached or shared
 * between callers. Callers that need one shared scheduler must keep the returned object
 * themselves.
 */
package app.schedule;

import app.scheduler.Scheduler;

import app.scheduler.impl.ComputationScheduler;
import app.scheduler.impl.ImmediateScheduler;
import app.scheduler.impl.IoScheduler;
import app.scheduler.impl.NewThreadScheduler;
import app.scheduler.impl.TrampolineScheduler;

public abstract class Schedulers {
    public static Scheduler createImmediate(){
        Scheduler immediateScheduler = new ImmediateScheduler();
        return immediateScheduler;
    }

    public static Scheduler createTrampoline(){
        Scheduler trampolineScheduler = new TrampolineScheduler();
        return trampolineScheduler;
    }

    public static Scheduler createNewThread(){
        Scheduler newThreadScheduler = new NewThreadScheduler();
        return newThreadScheduler;
    }

    public static Scheduler createIo(){
        Scheduler ioScheduler= new IoScheduler();
        return ioScheduler;
    }

    public static Scheduler createComputation(){
        Scheduler computationScheduler = new ComputationScheduler();
        return computationScheduler;
    }
}
