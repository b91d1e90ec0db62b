/*
 * Request body that is written through an okio Sink and can be aborted.
 */
package app.http;

import okio.Sink;

public interface StreamingRequestBody {
    Sink body();

    void abort();
}
