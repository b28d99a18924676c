package net.telmevik.client.data

import java.io.IOException

/** API-level error carrying a status code. */
class ApiException(val status: Int, message: String) : IOException(message)
