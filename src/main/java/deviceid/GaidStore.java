/*
 * Process-wide holder for a gaid string, null until set; reads and writes go through one static
 * lock, and the setter writes the static field through this.
 */
package deviceid;

import androidx.annotation.GuardedBy;

/**
 * gaid 存储
 */
public final class GaidStore {

    public static final GaidStore instance = new GaidStore();

    private GaidStore() {
    }

    @GuardedBy("lock")
    private static volatile String gaid = null;
    private final static Object lock = new Object();

    /**
     * 获取 gaid
     */
    public String getGaid() {
        synchronized (lock) {
            return gaid;
        }
    }

    public void setGaid(String gaid) {
        synchronized (lock) {
            this.gaid = gaid;
        }
    }

}
