// Stand-in for the Paper server: the scheduler; main-thread tasks run on the tick, async ones on a small pool.
package dev.ixvador.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Stand-in async task");
        t.setDaemon(true);
        return t;
    });

    StandinScheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable task;
        private final boolean sync;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable task, boolean sync, long next, long period) {
            this.plugin = plugin;
            this.task = task;
            this.sync = sync;
            this.next = next;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }

        private void run() {
            if (cancelled) return;
            try {
                task.run();
            } catch (Throwable e) {
                server.report("Task #" + id + " for " + plugin + " generated an exception", e, plugin);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        // A disabled plugin gets IllegalStateException in this stub, while the server's scheduler
        // throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // A period of 0 gives a task that runs once in this stub, whereas the server's scheduler
        // turns a period of 0 into 1 and repeats the task every tick.
        Task t = new Task(plugin, task, sync, server.getCurrentTick() + Math.max(1, delay), period > 0 ? period : -1);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable task) { return add(p, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable task, long delay) { return add(p, task, true, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin p, Runnable task, long delay, long period) { return add(p, task, true, delay, period); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable task, long delay, long period) {
        return add(p, task, false, delay, period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Runs the main-thread tasks due at this tick and hands the due async ones to the pool. */
    void tick(int now) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= now) due.add(t);
            for (Task t : due) if (t.period > 0) t.next = now + t.period; else tasks.remove(t);
        }
        for (Task t : due) if (t.sync) t.run(); else async.execute(t::run);
    }

    void shutdown() {
        synchronized (this) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
        async.shutdownNow();
    }
}
