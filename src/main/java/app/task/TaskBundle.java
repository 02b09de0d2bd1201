/*
 * Groups the four dependencies as final fields set once in the constructor, so a single instance
 * can be handed to each ride task.
 */
package app.task;

import location.LocationProvider;
import repository.RideRepository;

import java.util.concurrent.Executor;

/**
 * Holds the executor, repository, config and location provider that ride tasks share.
 */
public final class TaskBundle {
    public final Executor executor;
    public final LocationProvider locationProvider;
    public final RideConfig config;
    public final RideRepository store;

    /**
     * Argument order is executor, store, config, location provider, which differs from the field
     * order.
     */
    public TaskBundle(Executor executor, RideRepository store, RideConfig config, LocationProvider locationProvider) {
        this.executor = executor;
        this.store = store;
        this.config = config;
        this.locationProvider = locationProvider;
    }
}
