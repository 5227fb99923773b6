package com.dranovan.qianling.ui

/** contacts section lazy item contentType：对任意项都返回 null。 */
private object ContactsNullContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
