/*
 * Plain value for one staff row: id, email and role.
 */
package com.lanrovan.pos

data class Staff(val id: Long, val email: String, val role: String)
