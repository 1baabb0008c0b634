package kr.co.sysavan.pinkfongid.membership.data

/**
 * Marks the images the membership page shows as banners.
 */
interface Banner
