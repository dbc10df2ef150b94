package net.zalvitro.integrations.jcyl

/** The page the portal currently shows, as classified by the detectPage script. */
enum class PageState {
    /**
     * Constant names must match the strings returned by detectPageScript exactly.
     */
    CERT_ERROR,
    CEA_LOCKED,
    NO_CEA,
    NO_EXPLOITATIONS,
    EXPLOITATIONS,
    LOGIN_FORM,
    CONDITIONS,
    APP_CHOOSER,
    CEA_HOME,
    ANIMALS_QUERY,
    DISTRIBUTED_CODES_QUERY,
    UNKNOWN
}
