// Stand-in for the Paper server: the tick scheduler.
package cz.midelin.standin;

import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandinScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private long currentTick;
    private int nextId = 1;

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(1, delay), Math.max(1, period));
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, period);
        task.due = currentTick + delay;
        queue.add(task);
        return task;
    }

    /** n ticks: each advances the world's time by one, then runs the tasks then due; idle ticks are skipped at once. */
    public void tick(long n, World world) {
        // Ticks happen only when this is called. Unlike Paper there is no running tick loop, so
        // scheduled tasks wait until a caller advances time.
        for (long target = currentTick + n; currentTick < target; ) {
            Task next = peek();
            long to = next == null ? target : Math.min(target, Math.max(next.due, currentTick + 1));
            world.setFullTime(world.getFullTime() + to - currentTick);
            currentTick = to;
            for (Task task; (task = pollDue()) != null; ) {
                try {
                    task.runnable.run();
                } catch (Throwable t) {
                    Logger.getLogger("Server").log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", t);
                }
                synchronized (this) {
                    if (task.period > 0 && !task.cancelled) {
                        task.due = currentTick + task.period;
                        queue.add(task);
                    }
                }
            }
        }
    }

    private synchronized Task peek() { return queue.peek(); }

    private synchronized Task pollDue() { return queue.isEmpty() || queue.peek().due > currentTick ? null : queue.poll(); }

    /** Cancels every task (server shutdown). */
    public synchronized void cancelAll() {
        queue.forEach(t -> t.cancelled = true);
        queue.clear();
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override public void cancel() {
            synchronized (StandinScheduler.this) {
                cancelled = true;
                queue.remove(this);
            }
        }
    }
}
