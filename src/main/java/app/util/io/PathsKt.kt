package app.util.io

import java.io.File

// Length of the root prefix of a path: "/" , "\\server\share\", "C:\" or "C:"
internal fun rootLength(path: String): Int {
  val separator = File.separatorChar

  val firstSeparator = path.indexOf(separator, 0)
  if (firstSeparator == 0) {

    // UNC path: two leading separators, then server and share names
    if (path.length > 1 && path[1] == separator) {

      val nextSeparator = path.indexOf(separator, 2)
      if (nextSeparator >= 0) {
        val nextNextSeparator = path.indexOf(separator, nextSeparator + 1)
        if (nextNextSeparator >= 0) {
          // For "\\srv\sh\a", nextSeparator is 5 and nextNextSeparator is 8, so this returns 9.
          return nextNextSeparator + 1
        }
        // There is no separator after the share, so the whole path is root.
        return path.length
      }
    }
    return 1
  }

  // "C:\x" returns 3.
  if (firstSeparator > 0 && path[firstSeparator - 1] == ':') {
    return firstSeparator + 1
  }
  // A bare "C:" returns 2.
  if (firstSeparator == -1 && path.endsWith(':')) {
    return path.length
  }
  return 0
}

val File.isRooted
  get() = rootLength(path) > 0
