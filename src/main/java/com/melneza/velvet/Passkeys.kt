/*
 * Runs the two WebAuthn ceremonies against the server through Android's Credential Manager. login
 * fetches discoverable-credential options, asks the platform for an assertion, posts it back and
 * then reads the resulting session. register does the same for creating a new passkey, sending a
 * friendly name and the current password with the begin request. Each flow keeps the order begin
 * request, platform prompt, finish request, and passes the server's "publicKey" object through as
 * JSON text. User cancellation and results that are not passkeys become IOException with a French
 * message.
 */
package com.melneza.velvet

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import org.json.JSONObject
import java.io.IOException

class Passkeys(private val activity: MainActivity) {
    suspend fun login(): Session {
        activity.api.session()
        val options = activity.api.post(
            "/login/webauthn/discoverable/begin", authenticated = false
        )
        val request = GetCredentialRequest(
            listOf(GetPublicKeyCredentialOption(options.getJSONObject("publicKey").toString()))
        )
        // Cancelling the system prompt becomes an IOException, so callers handle it the same way
        // as a network failure.
        val credential = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (_: GetCredentialCancellationException) {
            throw IOException("Connexion annulée.")
        }
        val publicKey = credential.credential as? PublicKeyCredential
            ?: throw IOException("Passkey indisponible.")
        val body = JSONObject(publicKey.authenticationResponseJson)
        activity.api.post("/login/webauthn/finish", body, authenticated = false)
        // Login succeeds only if the server reports a session after finish; a null session is
        // raised as an error.
        return activity.api.session() ?: throw IOException("Session introuvable.")
    }

    suspend fun register(name: String, password: String) {
        val body = JSONObject()
            .put("friendlyName", name)
            .put("currentPassword", password)
        val options = activity.api.post("/settings/webauthn/register/begin", body)
        val request = CreatePublicKeyCredentialRequest(options.getJSONObject("publicKey").toString())
        val response = try {
            CredentialManager.create(activity).createCredential(activity, request)
        } catch (_: CreateCredentialCancellationException) {
            throw IOException("Activation annulée.")
        }
        val publicKey = response as? CreatePublicKeyCredentialResponse
            ?: throw IOException("Passkey indisponible.")
        activity.api.post(
            "/settings/webauthn/register/finish",
            JSONObject(publicKey.registrationResponseJson)
        )
    }

    companion object {
        val available = true
    }
}
