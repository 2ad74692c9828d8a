/*
 * Stand-in for the phone's passkey provider (stubs/): under Robolectric the platform credential
 * service behind android.credentials.CredentialManager is absent, so this shadow (robolectric.properties)
 * answers androidx.credentials' requests itself. Creation makes a real P-256 key pair for the
 * request's relying party and answers with a "none" attestation; sign-in signs the server's
 * challenge with the newest key of that relying party, or reports that the phone has none. The
 * client data's origin is https://<rp id>. Keys live in memory, one store per application.
 */
package stubs

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.webauthn4j.converter.AttestationObjectConverter
import com.webauthn4j.converter.AuthenticatorDataConverter
import com.webauthn4j.converter.util.ObjectConverter
import com.webauthn4j.data.attestation.AttestationObject
import com.webauthn4j.data.attestation.authenticator.AAGUID
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement
import com.webauthn4j.data.extension.authenticator.RegistrationExtensionAuthenticatorOutput
import com.webauthn4j.util.Base64UrlUtil
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class ShadowPasskeyProvider {
    class Passkey(val id: ByteArray, val rpId: String, val user: ByteArray, val keys: KeyPair) {
        var count = 0L
    }

    /**
     * Answers at once with no user prompt and never looks at cancel. pubKeyCredParams and
     * excludeCredentials are not read, so it always makes an ES256 key and registers a second
     * passkey even for an excluded one, where a WebAuthn authenticator refuses with an
     * InvalidStateError.
     */
    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = JSONObject(request.credentialData.getString(CreatePublicKeyCredentialRequest.BUNDLE_KEY_REQUEST_JSON)!!)
        val rpId = options.getJSONObject("rp").getString("id")
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val passkey = Passkey(ByteArray(16).also(random::nextBytes), rpId, Base64UrlUtil.decode(options.getJSONObject("user").getString("id")), generator.generateKeyPair())
        val key = EC2COSEKey.create(passkey.keys.public as ECPublicKey, COSEAlgorithmIdentifier.ES256)
        val data = AuthenticatorData<RegistrationExtensionAuthenticatorOutput>(
            sha256(rpId.toByteArray()), (FLAGS + AuthenticatorData.BIT_AT).toByte(), 0, AttestedCredentialData(AAGUID.ZERO, passkey.id, key)
        )
        val attestation = AttestationObjectConverter(converter).convertToBytes(AttestationObject(data, NoneAttestationStatement()))
        val response = JSONObject()
            .put("clientDataJSON", Base64UrlUtil.encodeToString(clientData("webauthn.create", options.getString("challenge"), rpId)))
            .put("attestationObject", Base64UrlUtil.encodeToString(attestation))
            .put("transports", JSONArray().put("internal"))
        store(context) += passkey
        val json = credential(passkey, response).toString()
        executor.execute { callback.onResult(CreateCredentialResponse(CreatePublicKeyCredentialResponse(json).data)) }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only a public-key option is served. A request holding only password or other options
        // throws NoSuchElementException here instead of being answered by other providers as the
        // platform would.
        val option = request.credentialOptions.first { it.type == PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL }
        val options = JSONObject(option.credentialRetrievalData.getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON)!!)
        val rpId = options.getString("rpId")
        val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }.orEmpty()
        val passkey = store(context).lastOrNull { it.rpId == rpId && (allowed.isEmpty() || Base64UrlUtil.encodeToString(it.id) in allowed) }
            ?: return executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)) }
        val clientData = clientData("webauthn.get", options.getString("challenge"), rpId)
        val data = AuthenticatorDataConverter(converter).convert(AuthenticatorData<RegistrationExtensionAuthenticatorOutput>(sha256(rpId.toByteArray()), FLAGS, ++passkey.count))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private)
            update(data + sha256(clientData))
            sign()
        }
        val response = JSONObject()
            .put("clientDataJSON", Base64UrlUtil.encodeToString(clientData))
            .put("authenticatorData", Base64UrlUtil.encodeToString(data))
            .put("signature", Base64UrlUtil.encodeToString(signature))
            .put("userHandle", Base64UrlUtil.encodeToString(passkey.user))
        val json = credential(passkey, response).toString()
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, PublicKeyCredential(json).data)))
        }
    }

    private fun clientData(type: String, challenge: String, rpId: String) =
        JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId").put("crossOrigin", false).toString().toByteArray()

    private fun credential(passkey: Passkey, response: JSONObject): JSONObject {
        val id = Base64UrlUtil.encodeToString(passkey.id)
        return JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("authenticatorAttachment", "platform").put("response", response).put("clientExtensionResults", JSONObject())
    }

    companion object {
        /** User present and user verified: the phone's screen lock stands for the check. */
        private const val FLAGS: Byte = 0x05
        private val random = SecureRandom()
        private val converter = ObjectConverter()
        private val stores = WeakHashMap<Context, MutableList<Passkey>>()

        @Synchronized
        fun store(context: Context): MutableList<Passkey> = stores.getOrPut(context.applicationContext) { mutableListOf() }

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}
