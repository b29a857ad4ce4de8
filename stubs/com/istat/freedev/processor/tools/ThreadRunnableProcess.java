package com.istat.freedev.processor.tools;

import com.istat.freedev.processor.abs.AbsThreadRunnableProcess;

/**
 * Stands in for the freedev processor library's ThreadRunnableProcess: a ready-to-use thread process.
 */
public abstract class ThreadRunnableProcess<Result, Error extends Throwable> extends AbsThreadRunnableProcess<Result, Error> {
}
