package net.zalvitro.integrations.portal

/** A marker interface for the portal integration. */
interface PortalMarker
