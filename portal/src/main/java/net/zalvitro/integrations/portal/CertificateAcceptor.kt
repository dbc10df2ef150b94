package net.zalvitro.integrations.portal

/** Decides whether a host whose certificate the device does not trust may be accepted. */
fun interface CertificateAcceptor {
    /**
     * May the not-yet-trusted certificate of [hostPort] be accepted?
     *
     * @param hostPort the host whose certificate is not trusted.
     */
    suspend fun accept(hostPort: String): Boolean

    companion object {
        /**
         * One shared instance, so every call to getDefaultAcceptor returns the same object.
         */
        private val REJECT_UNTRUSTED: CertificateAcceptor = RejectUntrustedCertificates

        /** The default acceptor, which leaves the device's certificate validation in force and accepts no untrusted host. */
        fun getDefaultAcceptor() = REJECT_UNTRUSTED

        /** Accepts no host whose certificate the device does not trust. */
        private object RejectUntrustedCertificates : CertificateAcceptor {
            /**
             * Always returns false, so no untrusted host is ever accepted through this acceptor.
             */
            override suspend fun accept(hostPort: String) = false
        }
    }
}
