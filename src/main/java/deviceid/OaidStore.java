/*
 * Process-wide holder for an oaid string, null until set; reads and writes go through one static
 * lock, and the setter writes the static field through this.
 */
package deviceid;

import androidx.annotation.GuardedBy;

/**
 * oaid 存储
 */
public final class OaidStore {

    public static final OaidStore instance = new OaidStore();

    private OaidStore() {
    }

    @GuardedBy("lock")
    private static volatile String oaid = null;
    private final static Object lock = new Object();

    /**
     * 获取 oaid
     */
    public String getOaid() {
        synchronized (lock) {
            return oaid;
        }
    }

    public void setOaid(String oaid) {
        synchronized (lock) {
            this.oaid = oaid;
        }
    }
}
