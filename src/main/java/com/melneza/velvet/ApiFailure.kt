/*
 * An IOException that also carries a numeric status with its message.
 */
package com.melneza.velvet

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
