package app.task;

import location.LocationProvider;
import repository.RideRepository;

import java.util.concurrent.Executor;

/**
 * Holds the executor, repository, config and location provider that ride tasks share; the field
 * named scheduler holds the LocationProvider.
 */
public final class TaskBundle {
    public final Executor executor;
    public final LocationProvider scheduler;
    public final RideConfig config;
    public final RideRepository store;

    public TaskBundle(Executor e, RideRepository s, RideConfig c, LocationProvider d) {
        this.executor = e;
        this.store = s;
        this.config = c;
        this.scheduler = d;
    }
}
