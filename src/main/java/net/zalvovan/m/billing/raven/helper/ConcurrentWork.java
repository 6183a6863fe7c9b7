package net.zalvovan.m.billing.raven.helper;

/** One piece of asynchronous work that says when it is done (ConcurrentWorkHelper waits for them). */
public abstract class ConcurrentWork {
    public interface FinishListener {
        void onFinish();
    }

    private FinishListener finishListener;

    /**
     * Should end by calling finish(), or a waiting listener never hears of it.
     */
    public abstract void run();

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void finish() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }
}
