package app.update

/** Where an update stands, as the update dialog shows it. */
enum class UpdatePhase {
    READY,
    CHECKING,
    CHECK_FAILED,
    DOWNLOADING,
    PERMISSION,
    INSTALLING,
    FAILED,
}
