/*
 * Enumerates integrations, each carrying a display name and flags for whether it lists
 * exploitations, sends notifications and runs on the device, the last defaulting to false.
 */
package net.zalvitro.integrations.core

import kotlinx.serialization.Serializable

@Serializable
public enum class SirImplementation(
  public val userName: String,
  public val listsExploitations: Boolean,
  public val notifications: Boolean,
  public val runsOnDevice: Boolean = false,
) {
  GTR(userName = "GTR", listsExploitations = false, notifications = true),
  OVZNET(userName = "OvzNet", listsExploitations = true, notifications = false),
  PIGAN(userName = "Pigan", listsExploitations = true, notifications = false),
  /**
   * JCYL is the only entry that overrides the on-device default.
   */
  JCYL(
    userName = "JCyL",
    listsExploitations = true,
    notifications = false,
    runsOnDevice = true,
  ),
}

public val SirImplementation.userName: String
  get() = userName

// Always null.
public val noSirImplementation: Nothing? = null
