/*
 * Pumps an InputStream into an OutputStream through one reused buffer and counts the bytes;
 * readBytes collects a whole stream into an array.
 */
package app.util.io

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var bytesCopied: Long = 0
  val buffer = ByteArray(bufferSize)
  var bytes = read(buffer)
  while (bytes >= 0) {
    out.write(buffer, 0, bytes)
    bytesCopied += bytes
    bytes = read(buffer)
  }
  return bytesCopied
}

fun InputStream.readBytes(): ByteArray {
  // available() only sets the starting capacity, and the output buffer grows as needed.
  val buffer = ByteArrayOutputStream(Math.max(DEFAULT_BUFFER_SIZE, available()))
  copyTo(buffer)
  return buffer.toByteArray()
}
