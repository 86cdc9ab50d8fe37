package pilot

/**
 * The operation type of a pilot request (HexString reads it by its code); the value it falls back to is the one these sources
 * name.
 */
enum class PilotOtType(val code: Int) {
    PIL_OT_NONE(0)
}
