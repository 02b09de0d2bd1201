package location

/** Source of the driver's location shared by ride tasks. */
interface LocationProvider
