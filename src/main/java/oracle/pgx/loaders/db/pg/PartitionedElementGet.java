/*
 * Loads graph elements split into numPartition partitions, running reader tasks in batches of at
 * most parallelism tasks. getElements first prepares shared state through initializeSplits. Then,
 * for each batch, it fetches the element iterables from the subclass, calls initializeForBatch,
 * builds one task per partition, runs them together and records how many elements each task read.
 * When a database filter is requested, the constructor fetches its key and value from the loader
 * once so subclasses can use them. Per-partition counts are available from getSplitSizes once
 * loading has finished.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.AbstractPartitionedElementGet;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for getting elements partition by partition in
 * parallel
 */

public abstract class PartitionedElementGet<E extends Element, Task extends AbstractReaderTask>
        extends AbstractPartitionedElementGet<Task> {
    private static final Logger LOG = LoggerFactory.getLogger(PartitionedElementGet.class);

    private final PgLoader pgLoader;
    private final int parallelism;

    protected final int numPartition;

    /**
     * Flags supplied by the caller; hasDBFilter also decides whether filterKey and filterValue are
     * filled.
     */
    protected final boolean hasStreamFilter;
    protected final boolean hasDBFilter;

    /**
     * Key and value of the database filter; both are null when there is none.
     */
    protected final String filterKey;
    protected final Object filterValue;

    /**
     * Elements read per partition, indexed by partition number; this stays null until
     * initializeSplits runs.
     */
    private long[] splitSizes;

    public PartitionedElementGet(PgLoader pgLoader, int numPartition, int parallelism, boolean hasStreamFilter,
            boolean hasDBFilter) throws LoaderException {
        super(pgLoader.getPgGraphConfig(), pgLoader.getDataStructureFactory());

        this.pgLoader = pgLoader;
        this.numPartition = numPartition;
        this.parallelism = parallelism;
        this.hasStreamFilter = hasStreamFilter;
        this.hasDBFilter = hasDBFilter;

        if (hasDBFilter) {
            // The loader returns the key at index 0 and the value at index 1.
            String[] keyObjects = pgLoader.prepareDbFilter();
            this.filterKey = keyObjects[0];
            this.filterValue = keyObjects[1];
        } else {
            this.filterKey = null;
            this.filterValue = null;
        }
    }

    protected final RuntimeConfig getRuntimeConfig() {
        return getPgLoader().getRuntimeConfig();
    }

    /**
     * Called once per batch, before its tasks are created, with the batch's first partition and
     * its size.
     */
    protected abstract void initializeForBatch(int partition, int batchSize);

    protected abstract Task getIterTaskForThread(TaskContext origin, List<GraphBuilderListener> listeners,
            AtomicLong atomicElementCount, Iterable<E> elements, PropReadHelper[] propSplits, int partition,
            int thread);

    /**
     * Must return at least batchSize iterables, where entry i belongs to partition partition + i.
     */
    protected abstract Iterable<E>[] getElementsForPartition(int partition, int batchSize) throws LoaderException;

    protected PropReadHelper[][] createPropSplits() {
        return new PropReadHelper[numPartition][];
    }

    /**
     * Builds per-partition state in a fixed sequence: the counts array, the helper arrays,
     * error-handling configs sized by the property count, string pools, one set of read helpers
     * per partition, and finally the subclass's element splits.
     */
    protected void initializeSplits() throws LoaderException {
        splitSizes = createSplitSizes();
        propSplits = createPropSplits();
        errorHandlingConfigs = PartitionedGetUtils.createErrorHandlingConfigs(graphConfig.getErrorHandling(),
                graphConfig.getFormat(), getNumProperties());

        initStringPools();

        for (int i = 0; i < propSplits.length; i++) {
            propSplits[i] = createPropReadHelpers();
        }

        initializeElementSplits();
    }

    public final long getElements(TaskContext origin, List<GraphBuilderListener> listeners) throws LoaderException {
        LOG.debug("numPartitions({}) = {}", getEntityType(), numPartition);
        initializeSplits();

        long startTime = System.nanoTime();

        // Reset so that repeated calls count from zero. The atomic counter is shared by every task
        // of every batch.
        loadedElementCount = 0;
        final AtomicLong atomicElementCount = new AtomicLong(0);


        // Map each of numPartition query splits to a thread in batches of size parallelism
        for (int partition = 0; partition < numPartition;) {
            // With 10 partitions and parallelism 4, batches start at partitions 0, 4 and 8 and
            // hold 4, 4 and 2 tasks.
            final int batchSize = getBatchSizeForPartition(partition);
            final Iterable<E>[] elements = getElementsForPartition(partition, batchSize);
            List<Task> iterTasks = new ArrayList<>(batchSize);
            initializeForBatch(partition, batchSize);

            // For each of the batchSize splits, create a reader task and add it to iterTasks.
            for (int thread = 0; thread < batchSize; thread++) {
                // Thread t of the batch works on partition partition + t and uses that partition's
                // own read helpers.
                Task iterTask = getIterTaskForThread(origin, listeners, atomicElementCount, elements[thread],
                        propSplits[partition + thread], partition, thread);
                iterTasks.add(iterTask);
            }

            // Execute batchSize number of tasks at once
            LoaderUtils.batchInvoke(iterTasks);

            // Collect the number of elements read by each task
            for (int thread = 0; thread < batchSize; thread++) {
                // Sizes are collected only after batchInvoke returns, and each is stored under its
                // partition number.
                final long iterTaskSize = iterTasks.get(thread).size();

                loadedElementCount += iterTaskSize;
                splitSizes[partition + thread] = iterTaskSize;
            }

            // Advancing by the batch size visits each partition exactly once; the loop moves
            // forward only when parallelism is at least one.
            partition += batchSize;
        }

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), getEntityType(), "GET");
        LOG.debug("Loaded {} {}", loadedElementCount, getEntityType());
        return loadedElementCount;
    }

    private int getBatchSizeForPartition(int partition) {
        // Last batch may need to cut off early if it doesn't evenly divide
        int batchSize = parallelism;
        // When the remaining partitions number no more than parallelism, the batch takes just
        // those; for example, at partition 8 of 10, 8 + 4 >= 10 gives 10 - 8 = 2.
        if (partition + parallelism >= numPartition) {
            batchSize = numPartition - partition;
        }
        return batchSize;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public final long[] getSplitSizes() {
        return splitSizes;
    }

    public final int getNumPartition() {
        return numPartition;
    }

    protected final PgLoader getPgLoader() {
        return pgLoader;
    }

    protected long[] createSplitSizes() {
        return new long[numPartition];
    }

}
