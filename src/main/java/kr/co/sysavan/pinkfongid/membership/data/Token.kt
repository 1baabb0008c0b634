package kr.co.sysavan.pinkfongid.membership.data

data class Token(
    private val _accessToken: String?,
    val rgToken: String?
) {
    /**
     * The value is prefixed for an Authorization header, for example "Bearer abc". It stays null
     * when there is no token, never "Bearer null".
     */
    val accessToken: String?
        get() = _accessToken?.let { "Bearer $_accessToken" }

    // Requests that hold a token are logged whole, so the tokens themselves stay out of the text.
    override fun toString() = "Token(hasAccessToken=${_accessToken != null}, hasRgToken=${rgToken != null})"
}
