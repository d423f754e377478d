/*
 * Runs submitted tasks on a cached thread pool, which starts threads as needed and reuses idle
 * ones, and returns the pool's Future for each task.
 */
package cern.accsoft.security.rba.spi.exec;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutionServiceImpl implements ExecutionService {

    private ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return this.executorService.submit(task);
    }

}
