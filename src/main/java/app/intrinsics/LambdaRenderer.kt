package app.intrinsics

/**
 * Names the function type the lambda's class implements, or its superclass when it implements none.
 */
fun renderLambdaToString(lambda: Lambda<*>): String =
    (lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass.genericSuperclass).toString()
