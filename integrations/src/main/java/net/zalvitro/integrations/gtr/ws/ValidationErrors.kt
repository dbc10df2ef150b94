/*
 * Holds a fixed, read-only list of GTR error codes in one package-level property that other code
 * in this package can use without a qualifier.
 */
package net.zalvitro.integrations.gtr.ws

import net.zalvitro.integrations.gtr.models.GtrErrorCode

/**
 * Has 27 distinct entries, and their list order sets their index: UNKNOWN is at 0, USER_OR_KEY at
 * 1 and MANDATORY_RACE at 26. Inserting or moving an entry shifts every later index.
 */
val errors = listOf(
    GtrErrorCode.UNKNOWN,
    GtrErrorCode.USER_OR_KEY,
    GtrErrorCode.IDENTIFIER_NOT_VALID,
    GtrErrorCode.MOTHER_IDENTIFIER_NOT_VALID,
    GtrErrorCode.BIRTH_DATE_INVALID_FORMAT,
    GtrErrorCode.FUTURE_BIRTH_DATE,
    GtrErrorCode.FUTURE_IDENTIFICATION_DATE,
    GtrErrorCode.GENDER_INVALID,
    GtrErrorCode.RACE_INVALID,
    GtrErrorCode.APTITUD_INVALID,
    GtrErrorCode.MALE_MOTHER,
    GtrErrorCode.MOTHER_NOT_PRESENT,
    GtrErrorCode.MOTHER_TOO_YOUNG,
    GtrErrorCode.MOTHER_BIRTH_INTERVAL_TOO_SHORT,
    GtrErrorCode.USED_IDENTIFIER,
    GtrErrorCode.IDENTIFICATION_DATE_REQUIRED,
    GtrErrorCode.RACE_APTITUD_ERROR,
    GtrErrorCode.NIF_MANDATORY,
    GtrErrorCode.MANDATORY_CREDENTIALS,
    GtrErrorCode.MANDATORY_IDENTIFIER,
    GtrErrorCode.MANDATORY_MOTHER_IDENTIFIER,
    GtrErrorCode.MANDATORY_BIRTH_DATE,
    GtrErrorCode.INVALID_IDENTIFICATION_DATE,
    GtrErrorCode.MANDATORY_SEX,
    GtrErrorCode.MANDATORY_APTITUD,
    GtrErrorCode.what_WHAT_what,
    GtrErrorCode.MANDATORY_RACE,
)
