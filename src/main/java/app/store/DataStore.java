/*
 * Keeps a bounded list of serializable items in a memory-mapped file so they survive restarts.
 * Items enter the accumulated list through add, move to the pending list through takeBatch, and
 * leave through commit, which either drops them or puts them back. After each change, sync writes
 * only the accumulated list to the file, so pending items are not stored there.
 */
package app.store;

import android.content.Context;

import androidx.annotation.WorkerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import log.Logger;

import kotlin.collections.CollectionsKt;

public final class DataStore<T extends StoreItem<T>> {
    public static final Companion Companion = new Companion();
    /**
     * Upper bound on accumulated plus pending items, checked in add.
     */
    private final int capacity;
    private final long size;
    private MappedByteBuffer buffer;
    private CopyOnWriteArrayList<T> accumulatedData = new CopyOnWriteArrayList<>(); //将要写入到文件缓存中，等待提交
    private final CopyOnWriteArrayList<T> pendingData = new CopyOnWriteArrayList<>();// 如果没有提交，会一直保留在其中

    public DataStore(Context context, String storeFileName, int capacity, long size) {
        this.capacity = capacity;
        this.size = size;
        try {
            Logger.debug("TapDataStore", "initialize start");
            File file = new File(context.getFilesDir(), storeFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
            MappedByteBuffer mapMemory;
            if (channel != null) {
                try {
                    mapMemory = channel.map(FileChannel.MapMode.READ_WRITE, 0L, size);
                } catch (Exception e) {
                    Logger.error("TapDataStore", e);
                    mapMemory = null;
                }
                // The mapping stays valid after the channel, and with it the file, is closed.
                channel.close();
            } else {
                mapMemory = null;
            }
            if (mapMemory == null) {
                Logger.error("TapDataStore", "initialize failure MappedByteBuffer = null", null);
            } else {
                List list = CollectionsKt.emptyList();
                try {
                    // Reads the whole mapped region, and readObject takes one object from its
                    // start. A new file maps to zeros, so readObject throws and the store starts
                    // empty.
                    byte[] data = new byte[mapMemory.remaining()];
                    mapMemory.get(data);
                    Object restored = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
                    list = restored instanceof List ? (List) restored : CollectionsKt.emptyList();
                } catch (Exception e) {
                    Logger.warn("TapDataStore", "If this is the first time you start, you can ignore this error message.", e);
                }
                accumulatedData.addAll(CollectionsKt.distinct(list));
                buffer = mapMemory;
            }
            Logger.debug("TapDataStore", "initialize end accumulatedData.size = " + accumulatedData.size());
        } catch (Throwable t) {
            // Passes the original throwable on unchanged, including checked IO exceptions, without
            // wrapping it.
            throw rethrow(t);
        }
    }

    // Returns an item of the accumulated data once the store is full, otherwise null
    @WorkerThread
    public final T add(T data) {
        // Example: with capacity 3, 2 accumulated items and 1 pending item, 3 >= 3, so the oldest
        // accumulated item is removed and returned. If every item is pending, there is nothing to
        // remove, so null is returned and the store grows past capacity.
        T dropped = accumulatedData.size() + pendingData.size() >= capacity ? CollectionsKt.removeFirstOrNull(accumulatedData) : null;
        accumulatedData.add(data);
        sync();
        return dropped;
    }

    // When true, the pending data goes back into the accumulated data, which is then sorted
    @WorkerThread
    public final void commit(boolean reinstatePending) {
        // Duplicates are removed and the list is sorted with StoreItem's compareTo, so reinstated
        // items take their ordered place instead of landing at the end.
        if (reinstatePending) {
            accumulatedData.addAll(pendingData);
            List list = CollectionsKt.distinct(accumulatedData);
            accumulatedData.clear();
            accumulatedData.addAll(list);
            CollectionsKt.sortWith(accumulatedData, (first, second) -> first.compareTo(second));
        }
        // With false, pending items are simply dropped; either way, pending is empty afterwards.
        pendingData.clear();
        sync();
    }

    @WorkerThread
    public final List<T> takeBatch(int maxCount) {
        if (accumulatedData.size() > maxCount) {
            // The view is copied into pending before removeAll changes the backing list; removeAll
            // also drops any equal items further along.
            List<T> batch = accumulatedData.subList(0, maxCount);
            pendingData.addAll(batch);
            accumulatedData.removeAll(batch);
        } else {
            pendingData.addAll(accumulatedData);
            accumulatedData.clear();
        }
        sync();
        // Returns the live pending list, which still holds items from earlier uncommitted batches,
        // so later calls change what the caller holds.
        return pendingData;
    }

    @WorkerThread
    public final List<T> takeBatch() {
        return takeBatch(200);
    }

    // Serializes the accumulated data into the mapped file
    @WorkerThread
    private synchronized void sync() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(byteOut)) {
            out.writeObject(CollectionsKt.toList(accumulatedData));
            byte[] byteArray = byteOut.toByteArray();
            // Written only when strictly smaller than the mapped capacity. With no buffer, the
            // capacity counts as 0, so nothing is written and the sizes are logged.
            if (byteArray.length < (buffer != null ? buffer.capacity() : 0)) {
                if (buffer != null) {
                    ((Buffer) buffer).clear();
                }
                if (buffer != null) {
                    buffer.put(byteArray);
                }
            } else {
                Logger.debug("TapDataStore", "syncData failure Not enough space\uff0c capacity = "
                        + (buffer != null ? Integer.valueOf(buffer.capacity()) : null)
                        + ", byteArray = " + byteArray.length);
            }
        } catch (Exception e) {
            Logger.error("TapDataStore", e);
        }
    }

    public final int getAccumulatedCount() {
        return accumulatedData.size();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    public static final class Companion {
        private Companion() {}
    }
}
