/*
 * Contract for objects that show a dialog built from a typed parameter object.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

interface DialogFactory<T : DialogFactory.Params> {
    interface Params

    fun show(params: T)
}
