package com.dranovan.qianling.ui

/** contacts section lazy item key：第 i 项的 key。 */
private class ContactsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index i must lie within items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
