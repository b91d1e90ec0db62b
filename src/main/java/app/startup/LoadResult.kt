package app.startup

import app.net.ApiException

/** The outcome of a call: its value, or the error it failed with. */
sealed class LoadResult<out T> {
    data class Success<out T>(val value: T) : LoadResult<T>() {
        val data: T get() = value
    }

    data class Failure(val error: ApiException) : LoadResult<Nothing>() {
        val exception: ApiException get() = error
        val value: ApiException get() = error
    }
}
