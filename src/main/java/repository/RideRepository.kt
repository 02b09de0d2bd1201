package repository

/** Store of rides shared by ride tasks. */
interface RideRepository
