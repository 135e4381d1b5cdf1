package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One executor for database work, which runs tasks one at a time in order, and one for network
 * work.
 */
public class AppExecutors {
    private static AppExecutors instance;
    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);

    /**
     * Synchronized so two threads asking at once still share one instance, and with it the single
     * disk thread that keeps tasks in order.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
