/*
 * Open unchecked exception for persistence failures, keeping an optional underlying cause.
 */
package be.beltavia.kitchenflow.persistance

open class ErreurPersistance(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
