package app.task

/** Settings shared by ride tasks. */
interface RideConfig
