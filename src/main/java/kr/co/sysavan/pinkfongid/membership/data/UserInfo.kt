package kr.co.sysavan.pinkfongid.membership.data

/**
 * Base of the user info a user remote returns.
 */
abstract class UserInfo
