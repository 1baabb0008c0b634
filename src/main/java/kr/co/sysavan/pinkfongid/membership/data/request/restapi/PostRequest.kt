/*
 * Base for POST calls: headers plus a body whose type T is bounded by Any, so non-null.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal abstract class PostRequest<T: Any> : Request {
    abstract val header: Headers
    abstract val body: T
}
