/*
 * Base for GET calls: each request supplies headers and an optional map of query parameters.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal abstract class GetRequest : Request {
    abstract val header: Headers
    abstract val queryMap: Map<String, String>?
}
