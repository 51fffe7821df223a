package com.lanrovan.pos

// Default content type for lazy list items: none.
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows in one reuse pool.
     */
    override fun invoke(value: Any?): Nothing? = null
}
