/*
 * Base types shared by every parameter class and its builder.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

abstract class Params {
    abstract class Builder<T : Builder<T>> {
        abstract fun build(): Params
    }
}
