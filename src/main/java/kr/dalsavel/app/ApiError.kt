/*
 * Pairs an HTTP status code with a readable error message.
 */
package kr.dalsavel.app

class ApiError(val code: Int, message: String) : Exception(message)
