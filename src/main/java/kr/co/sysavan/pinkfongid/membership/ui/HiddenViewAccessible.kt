package kr.co.sysavan.pinkfongid.membership.ui

/**
 * A host activity that can show the hidden QA page when its fragment asks.
 */
interface HiddenViewAccessible {
    /**
     * The fragment calls this, and the host activity opens the page.
     */
    fun showHiddenView()
}
