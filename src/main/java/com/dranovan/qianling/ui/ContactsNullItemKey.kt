package com.dranovan.qianling.ui

/** contacts section lazy item：对任意项都返回 null。 */
private object ContactsNullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each item by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
