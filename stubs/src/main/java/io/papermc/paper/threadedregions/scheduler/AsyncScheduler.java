// Stand-in for Paper/Folia's region scheduler API, compile-only: the stand-in server is not Folia and hands none out.
package io.papermc.paper.threadedregions.scheduler;

/** The plug-in reaches its methods (runNow, runDelayed, runAtFixedRate) by reflection only. */
public interface AsyncScheduler {
}
