/*
 * Gson-mapped image record holding an image id plus small, medium and large URL strings under
 * their JSON keys, usable wherever a Banner is expected.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ImageUrl(
    @Expose
    @SerializedName("image_id")
    val imageId: String,
    @Expose
    @SerializedName("small")
    val small: String,
    @Expose
    @SerializedName("medium")
    val medium: String,
    @Expose
    @SerializedName("large")
    val large: String
): Banner
