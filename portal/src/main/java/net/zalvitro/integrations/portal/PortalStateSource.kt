package net.zalvitro.integrations.portal

import kotlinx.coroutines.flow.StateFlow

/** Exposes the portal connection state. */
interface PortalStateSource {
    /**
     * A StateFlow always holds a current value, so collectors get the latest PortalState at once
     * and equal consecutive states are not re-emitted.
     */
    val state: StateFlow<PortalState>
}
