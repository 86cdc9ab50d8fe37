package pilot

/**
 * The card-reading mode of a pilot request (HexString reads it by its code); the value it falls back to is the one these sources
 * name.
 */
enum class CardReadMode(val code: Int) {
    AUTO(0)
}
