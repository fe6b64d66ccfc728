/*
 * Exception carrying only a caller-supplied message, with no HTTP status code.
 */
package com.draravex.gestor.data

class AuthException(message: String) : Exception(message)
