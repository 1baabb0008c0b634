package kr.co.sysavan.pinkfongid.membership.data.request

/**
 * Marks the objects that carry a request to a repository or remote.
 */
interface Request
