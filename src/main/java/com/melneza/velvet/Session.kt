/*
 * Signed-in session data: username, peer and a passkeys flag.
 */
package com.melneza.velvet

data class Session(val username: String, val peer: String, val passkeys: Boolean)
