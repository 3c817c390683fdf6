/*
 * Samples JVM heap use, garbage-collection totals summed over all collectors, process CPU load and
 * uptime through the platform MXBeans. The beans are looked up once and reused for every sample.
 * Each value is normalised before it is returned: unavailable collector figures count as zero, and
 * CPU load is kept between 0 and 1 or set to -1.
 */
package com.draronia.fleetview.agent.measure;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * Lit la mémoire et les collecteurs via les accesseurs standard, et la charge processeur via
 * com.sun.management quand la JVM la fournit ; une charge indisponible vaut -1.
 */
public final class SystemSampler {

    private final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    /**
     * The collector list is captured once, at construction.
     */
    private final List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
    private final OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
    private final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

    public Sample sample() {
        MemoryUsage heap = memory.getHeapMemoryUsage();
        long count = 0L;
        long millis = 0L;
        for (GarbageCollectorMXBean collector : collectors) {
            // A count of -1 is floored to zero in the same way as the time below.
            count += Math.max(0L, collector.getCollectionCount());
            // JMX renvoie -1 pour une valeur indisponible : elle compte pour zéro.
            millis += Math.max(0L, collector.getCollectionTime());
        }
        double cpu = -1.0D;
        // The extended interface exists only on JVMs that ship com.sun.management. Elsewhere the
        // load stays -1.
        if (system instanceof com.sun.management.OperatingSystemMXBean sun) {
            double load = sun.getProcessCpuLoad();
            // NaN or a negative load becomes -1, and anything above 1 is capped at 1. For example,
            // 0.37 stays 0.37.
            cpu = Double.isFinite(load) && load >= 0 ? Math.min(1.0D, load) : -1.0D;
        }
        return new Sample(
                heap.getUsed(), heap.getCommitted(), heap.getMax(),
                count, millis, cpu, runtime.getUptime(), runtime.getStartTime());
    }

    public record Sample(
            long heapUsed,
            long heapCommitted,
            long heapMax,
            long gcCount,
            long gcMillis,
            double cpu,
            long uptimeMillis,
            long startedAt) {
    }
}
