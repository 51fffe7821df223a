package com.lanrovan.pos

/**
 * Toggle for one table: on means this table is currently selected, so invoking clears it.
 */
internal class SetTableAction(
    private val cartState: CartState,
    private val on: Boolean,
    private val table: String
) : () -> Unit {
    // Clears the table when it is already selected, otherwise selects it.
    override fun invoke() {
        cartState.table = if (on) null else table
    }
}
