package command

/**
 * The menu command of a pilot request (HexString reads it by its code); the value it falls back to is the one these sources
 * name.
 */
enum class MmCommand(val code: Int) {
    MMCMD_CLOSE(0)
}
