/*
 * Unchecked exception offering a no-argument constructor and a message constructor.
 */
package app.util

class AppException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
