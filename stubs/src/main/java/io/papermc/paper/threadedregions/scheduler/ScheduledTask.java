// Stand-in for Paper/Folia's region scheduler API, compile-only: the stand-in server is not Folia and hands none out.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED
    }
}
