package command

/**
 * The device code of a pilot request (HexString reads it by its code); the value it falls back to is the one these sources
 * name.
 */
enum class MdcCode(val code: Int) {
    MDC_NULL(0)
}
