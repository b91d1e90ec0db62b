package app.net

object ErrorClassifier {
    /** Code 20001 is the server's "token missing or invalid"; HTTP 401 means the same. */
    fun isUnauthorized(error: ApiException): Boolean =
        error.code == 20001 || error.code == 401 || error.status == 401
}
