/*
 * Percent-encodes one query-string component (UTF-8, spaces as %20).
 */
package com.melneza.velvet

import java.net.URLEncoder

object UriPart {
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
