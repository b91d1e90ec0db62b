package app.net

import app.startup.LoadResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one request and returns its outcome as a LoadResult: an ApiException becomes a Failure as
 * is, any other exception (a reply that does not parse) a Failure with code -2.
 */
object ApiCall {
    suspend operator fun <T> invoke(block: suspend () -> T): LoadResult<T> = try {
        LoadResult.Success(block())
    } catch (e: ApiException) {
        LoadResult.Failure(e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LoadResult.Failure(ApiException(-2, "服务响应异常，请稍后重试"))
    }

    suspend fun <T> call(block: suspend () -> T): LoadResult<T> = invoke(block)

    suspend fun <T> execute(block: suspend () -> T): LoadResult<T> = invoke(block)
}
