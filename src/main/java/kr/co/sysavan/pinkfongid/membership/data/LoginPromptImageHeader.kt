/*
 * Gson model pairing the buy-prompt and login-prompt images; either may be null, and the pair
 * counts as a Banner.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LoginPromptImageHeader(
    @Expose
    @SerializedName("login_prompt_buy_image")
    val buyImageUrl: ImageUrl?,
    @Expose
    @SerializedName("login_prompt_image")
    val loginImageUrl: ImageUrl?
): Banner
