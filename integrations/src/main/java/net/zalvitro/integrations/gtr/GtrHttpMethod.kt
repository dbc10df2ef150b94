/*
 * HTTP verbs a GtrOperation can declare: only GET and PUT.
 */
package net.zalvitro.integrations.gtr

enum class GtrHttpMethod {
    GET,
    PUT,
}
