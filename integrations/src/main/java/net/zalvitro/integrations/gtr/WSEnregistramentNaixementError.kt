/*
 * Holds the code and description of a failed birth registration.
 */
package net.zalvitro.integrations.gtr

data class WSEnregistramentNaixementError(val codi: String, val descripcio: String)
