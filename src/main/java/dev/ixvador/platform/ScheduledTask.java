package dev.ixvador.platform;

/** Handle to a scheduled game task. */
public interface ScheduledTask {
    /** Unschedules the task. */
    void cancel();
}
