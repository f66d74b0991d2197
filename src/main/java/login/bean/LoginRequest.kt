/*
 * Holds the parameters of an OAuth-style login request, carries them between components as a
 * Parcelable, and converts them to a Bundle of namespaced keys. writeToParcel and
 * LoginRequestCreator must stay in the same field order, because the parcel holds values by
 * position and not by name. Each new instance gets a fresh 128-character code verifier unless one
 * is passed in; only its derived challenge goes into the Bundle.
 */
package login.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import json.JsonProvider
import kotlinx.serialization.encodeToString
import log.Logger
import pkce.PkceHelper
import ui.system.randomAlphanumeric

internal data class LoginRequest(
    val state: String,
    val clientId: String,
    val scopes: Array<String>,
    val sdkVersion: String,
    val info: String = "",
    var trackInfo: String = "",
    val regionType: Int,
    val preApproved: Boolean = false,
    val phoneVerifyToken: String? = null,
    val preferredLoginType: String? = null,
    val loginVersion: String = "1",
    val responseType: String = "code",
    val redirectUri: String = "tapoauth://authorize",
    val codeVerifier: String = randomAlphanumeric(128),
    val codeChallengeMethod: String = "S256",
    val isAuth: Boolean = false,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only state, scopes, sdkVersion and info count. Requests that differ in clientId or
     * codeVerifier still compare equal. Scopes are compared by content, not by array reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoginRequest

        if (state != other.state) return false
        if (!scopes.contentEquals(other.scopes)) return false
        if (sdkVersion != other.sdkVersion) return false
        if (info != other.info) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same four fields that equals compares, so requests that compare equal also
        // hash the same.
        var result = state.hashCode()
        result = 31 * result + scopes.contentHashCode()
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + info.hashCode()
        return result
    }

     fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("com.taptap.sdk.request.client_id", clientId)
        bundle.putString("com.taptap.sdk.request.state", state)
        bundle.putStringArray("com.taptap.sdk.request.permissions", scopes)
        bundle.putString("com.taptap.sdk.request.sdk_version", sdkVersion)
        bundle.putString("com.taptap.sdk.request.info", info)
        bundle.putString("com.taptap.sdk.request.track_info", trackInfo)

        // The extra map becomes a JSON object such as {"preapproved":1} when preApproved is true,
        // or 0 otherwise.
        val extra = mapOf("preapproved" to if (preApproved) 1 else 0)
        var extraMapStr: String? = null
        try {
            extraMapStr = JsonProvider.json.encodeToString(extra)
        } catch (e: Exception) {
            // If encoding fails, the error is logged and the extra key is stored with a null value
            // rather than being left out.
            Logger.logError("TapJson", throwable = e)
        }
        bundle.putString("com.taptap.sdk.request.extra", extraMapStr)
        bundle.putString("com.taptap.sdk.request.login_version", loginVersion)
        bundle.putString("com.taptap.sdk.request.response_type", responseType)
        bundle.putString("com.taptap.sdk.request.redirect_uri", redirectUri)
        // The challenge is computed from codeVerifier with PkceHelper; the verifier itself stays
        // out of the Bundle.
        bundle.putString("com.taptap.sdk.request.code_challenge", PkceHelper.codeChallenge(codeVerifier))
        bundle.putString("com.taptap.sdk.request.code_challenge_method", codeChallengeMethod)
        return bundle
    }

    class LoginRequestCreator : Parcelable.Creator<LoginRequest> {
        /**
         * Arguments are read in exactly the order writeToParcel writes them; the non-null
         * assertions throw if a required string arrives as null, and only phoneVerifyToken and
         * preferredLoginType may be null.
         */
        override fun createFromParcel(parcel: Parcel): LoginRequest {
            return LoginRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArray()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(), //preferredLoginType
                parcel.readString()!!, //loginVersion
                parcel.readString()!!, //responseType
                parcel.readString()!!, //redirectUri
                parcel.readString()!!, //codeVerifier
                parcel.readString()!!, //codeChallengeMethod
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<LoginRequest?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(state)
        out.writeString(clientId)
        out.writeStringArray(scopes)
        out.writeString(sdkVersion)
        out.writeString(info)
        out.writeString(trackInfo)
        out.writeInt(regionType)
        // Booleans go into the parcel as 1 or 0 and are read back as true for any nonzero value.
        out.writeInt(if (preApproved) 1 else 0)
        out.writeString(phoneVerifyToken)
        out.writeString(preferredLoginType)
        out.writeString(loginVersion)
        out.writeString(responseType)
        out.writeString(redirectUri)
        out.writeString(codeVerifier)
        out.writeString(codeChallengeMethod)
        out.writeInt(if (isAuth) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginRequest> = LoginRequestCreator()
    }
}
