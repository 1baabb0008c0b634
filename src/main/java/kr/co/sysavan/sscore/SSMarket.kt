/*
 * Works out which app store the running app was built for and opens an app's page in that store's
 * app, with an optional web fallback. getMyMarket classifies the package name, then SSCore.cmsId,
 * through findMarket. launchMarketAndOpenAppPage dispatches on the sealed MARKET type to a
 * per-store launcher; each launcher builds an Intent, starts it on SSShared.appctx and returns
 * false on any exception. UTMParams supplies a referrer query that only the Google Play launcher
 * uses.
 */
package kr.co.sysavan.sscore

import android.content.Intent
import android.net.Uri

object SSMarket {
  private val logger by lazy { SSLogger.getLogger { } }

  /**
   * Each value is the token findMarket searches for. UNKNOWN carries the suffix findMarket
   * extracted and is a fresh instance each time, so callers should test it by type.
   */
  sealed class MARKET(val value: String) {
    object GOOGLEPLAY : MARKET("googlemarket")
    object SAMSUNG    : MARKET("ssapps")
    object AMAZON     : MARKET("amazon")
    class  UNKNOWN(v:String) : MARKET(v)
  }

  fun getMyMarket() : MARKET {
    val packageName = SSShared.appctx.packageName
    val market = findMarket(packageName)
    // The CMS id is tried only when the package name names no store, and its result is returned
    // even if it is UNKNOWN too.
    return when (market) {
      is MARKET.UNKNOWN -> findMarket(SSCore.cmsId)
      else              -> market
    }
  }

  @JvmStatic
  fun findMarket(cmsIdOrPackageName: String) : MARKET {
    // Only the input is lowercased, because the tokens are already lowercase.
    val paramMarketId = cmsIdOrPackageName.lowercase()
    // The first pass needs an underscore before the token, so a suffix such as "_amazon" wins over
    // a bare token found elsewhere. When several stores match, the sequence order decides:
    // "a_googlemarket_amazon" gives GOOGLEPLAY.
    sequenceOf(
      MARKET.GOOGLEPLAY,
      MARKET.AMAZON,
      MARKET.SAMSUNG
    ).find {
      paramMarketId.contains("_${it.value}")
    }?.let { return it }

    // The second pass accepts the token anywhere in the string, with no underscore needed.
    sequenceOf(
      MARKET.GOOGLEPLAY,
      MARKET.AMAZON,
      MARKET.SAMSUNG
    ).find {
      paramMarketId.contains(it.value)
    }?.let { return it }

    // "abc_foo" gives UNKNOWN("foo") in its original case; a string with no underscore is kept
    // whole.
    return MARKET.UNKNOWN(cmsIdOrPackageName.substringAfterLast("_"))
  }

  fun launchMarketAndOpenMyAppPage(): Boolean {
    val packageName = SSShared.appctx.packageName
    return launchMarketAndOpenAppPage(getMyMarket(), packageName, openWebIfFailed = false, utmParams = null)
  }

  /**
   * market 앱을 선택한 appId 의 페이지를 열어준다. marketAppId 는 package 일수도 있고 asin 일수도 있다.
   */
  @JvmOverloads
  fun launchMarketAndOpenAppPage(market: MARKET, marketAppId: String, openWebIfFailed: Boolean = false, utmParams: UTMParams? = null) : Boolean {
    val openedApp = when (market) {
      is MARKET.GOOGLEPLAY -> launchMarketGooglePlay(marketAppId, utmParams)
      is MARKET.SAMSUNG    -> launchMarketSamsungStore(marketAppId)
      is MARKET.AMAZON     -> launchMarketAmazonStore(marketAppId)
      is MARKET.UNKNOWN    -> false
    }
    return when {
      // The web page is tried only when the store app failed and the caller asked for the
      // fallback.
      !openedApp && openWebIfFailed                 -> openWebMarket(market, marketAppId)
      else                                          -> openedApp
    }
  }

  private fun openWebMarket(market: MARKET, marketAppId: String) : Boolean {
    // SAMSUNG and UNKNOWN map to an empty URL, so the fallback returns false for them. For AMAZON,
    // an id containing a dot is sent as a package (p=) and any other id as an ASIN.
    val marketUrl = when (market) {
      is MARKET.GOOGLEPLAY -> "https://market.android.com/details?id=$marketAppId"
      is MARKET.SAMSUNG    -> ""
      is MARKET.AMAZON     -> if (marketAppId.contains(".")) "https://www.amazon.com/gp/mas/dl/android?p=${marketAppId}"
                              else "https://www.amazon.com/gp/mas/dl/android?asin=${marketAppId}"
      is MARKET.UNKNOWN    -> ""
    }
    if (marketUrl.isEmpty()) {
      return false
    }

    try {
      val marketWebUri = Uri.parse(marketUrl)
      val webIntent = Intent(Intent.ACTION_VIEW, marketWebUri)
      webIntent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
      SSShared.appctx.startActivity(webIntent)
      return true
    } catch (e: Exception) {
      logger.error("", e)
      return false
    }
  }

  /**
   * Android requires NEW_TASK when an activity is started from a context that is not an Activity.
   */
  private const val DEFAULT_LAUNCH_INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK or
                                                 Intent.FLAG_ACTIVITY_SINGLE_TOP

  private fun launchMarketGooglePlay(marketAppId : String, utmParams: UTMParams?): Boolean {
    return try {
      // Building on Uri.EMPTY leaves only the query, e.g. "utm_source=app_abc". It is never blank
      // for non-null params, because utm_source is always added.
      val utmReferrer = utmParams?.run { uriAddedReferrer(Uri.EMPTY)?.encodedQuery } ?: ""

      val marketIntent = Intent(Intent.ACTION_VIEW)
      marketIntent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)

      val marketIntentUriBase = "https://play.google.com/store/apps/details"
      val marketIntentUri = Uri.parse(marketIntentUriBase).buildUpon().run {
        appendQueryParameter("id", marketAppId)
        if (utmReferrer.isNotBlank()) {
          // appendQueryParameter encodes the whole referrer again, so its & and = travel escaped
          // inside one parameter.
          appendQueryParameter("referrer", utmReferrer)
        }
        build()
      }

      marketIntent.data = marketIntentUri
      // Pinning the package means a device without the Play Store throws
      // ActivityNotFoundException, which the catch turns into false.
      marketIntent.setPackage("com.android.vending")

      SSShared.appctx.startActivity(marketIntent)
      return true
    } catch (e: Exception) {
      logger.error("", e)
      false
    }
  }

  private fun launchMarketSamsungStore(marketAppId : String): Boolean {
    return try {
      val marketIntent = Intent()
      // The intent has no action, so only the samsungapps scheme in its data can resolve it.
      marketIntent.data = Uri.parse("samsungapps://ProductDetail/$marketAppId")
      marketIntent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
      SSShared.appctx.startActivity(marketIntent)
      return true
    } catch (e: Exception) {
      logger.error("", e)
      false
    }
  }

  private fun launchMarketAmazonStore(marketAppId : String): Boolean {
    return try {
      val marketIntent = Intent()
      if (marketAppId.contains(".")) {
        marketIntent.data = Uri.parse("amzn://apps/android?p=$marketAppId")
      } else {
        marketIntent.data = Uri.parse("amzn://apps/android?asin=$marketAppId")
      }
      marketIntent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
      SSShared.appctx.startActivity(marketIntent)
      return true
    } catch (e: Exception) {
      logger.error("", e)
      false
    }
  }

  class UTMParams {
    var utmSource: String = ""
    var utmMedium: String = ""
    var utmCampaign: String = ""

    fun uriAddedReferrer(srcUri: Uri): Uri = srcUri.run {
      val builder = buildUpon()
      // A blank source falls back to the package-derived name. Medium and campaign are dropped
      // only when empty, so whitespace-only values are still sent.
      builder.appendQueryParameter("utm_source", utmSource.ifBlank { getUtmSourceFromPackageName() })
      if (utmMedium.isNotEmpty()) {
        builder.appendQueryParameter("utm_medium", utmMedium)
      }
      if (utmCampaign.isNotEmpty()) {
        builder.appendQueryParameter("utm_campaign", utmCampaign)
      }

      builder.build()
    }

    companion object {
      @JvmStatic
      fun getUtmSourceFromPackageName() : String {
        val packageName = SSShared.appctx.packageName
        // e.g. "kr.co.sysavan.abc_android_googlemarket" gives "app_abc".
        val packageShortName = if (packageName.startsWith("kr.co.sysavan."))
          // A package name without this prefix is used whole, so "com.x_android_googlemarket"
          // gives "app_com.x".
          packageName.substring("kr.co.sysavan.".length) else packageName
        val maybeGooglecms = packageShortName.endsWith("_android_googlemarket")

        val packageNormalName = if (maybeGooglecms)
          packageShortName.substring(0, packageShortName.length-"_android_googlemarket".length) else packageShortName

        return "app_${packageNormalName}"
      }
    }
  }

}
