package cern.accsoft.security.rba.spi.exec;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs tasks asynchronously.
 */
public interface ExecutionService {

    /**
     * Submits the task for execution
     */
    <T> Future<T> submit(Callable<T> task);
}
