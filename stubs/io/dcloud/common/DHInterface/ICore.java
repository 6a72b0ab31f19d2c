package io.dcloud.common.DHInterface;

/**
 * Stand-in for the web-app host's core.
 */
public interface ICore {

    /**
     * Told when the core is ready, when its start has ended and when it stops.
     */
    interface ICoreStatusListener {
        void onCoreReady(ICore core);

        void onCoreInitEnd(ICore core);

        boolean onCoreStop();
    }
}
