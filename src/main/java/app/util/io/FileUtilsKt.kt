/*
 * File path helpers that read a name's extension and join a relative path onto a base path.
 */
package app.util.io

import java.io.File

val File.extension
  inline get() = name.substringAfterLast('.', "")

fun File.resolve(relative: File): File =
  if (relative.isRooted) {
    relative
  } else {
    val s = this.toString()
    // Base "a" and relative "b" become "a", then a separator, then "b"; a base of "" gives just
    // "b".
    if (s.isNotEmpty() && !s.endsWith(File.separatorChar))
      File("$s${File.separatorChar}$relative")
    else File("$s$relative")
  }

fun File.resolvePath(relative: String): File = resolve(File(relative))
