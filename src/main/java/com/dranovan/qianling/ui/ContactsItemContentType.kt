package com.dranovan.qianling.ui

/** contacts section lazy item contentType：第 i 项的内容类型。 */
private class ContactsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index i must lie within items; null means the default type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
