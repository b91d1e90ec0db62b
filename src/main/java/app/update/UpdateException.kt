package app.update

/** A failed download or install step; its message is shown to the user as is. */
class UpdateException(message: String) : Exception(message)
