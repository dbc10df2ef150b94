/*
 * Exposes the string code by which implementing enums are looked up.
 */
package net.zalvitro.integrations.gtr.models

interface CodedEnum {
    val code: String
}
