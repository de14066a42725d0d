package panel

/**
 * Which end of a trip a search edits: the starting point or the destination.
 */
enum class TripEndpoint {
    START, END
}
