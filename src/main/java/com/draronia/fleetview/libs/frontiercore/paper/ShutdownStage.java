package com.draronia.fleetview.libs.frontiercore.paper;

/**
 * The ordered shutdown sequence's stages. The core registers its owned workers at
 * fixed stages; a module registers its own through
 * {@link CoreRuntime#onClose(ShutdownStage, String, java.lang.AutoCloseable)}.
 */
public enum ShutdownStage {
  /** Refuse new work. */
  REFUSE_NEW_WORK,
  /** Web server stops. */
  WEB_SERVER,
  /** Scheduled tasks stop. */
  TASKS,
  /** Player sessions close. */
  SESSIONS,
  /** Coalescing writers, Discord groups and integrations close. */
  WRITERS,
  /** Outgoing HTTP closes. */
  HTTP,
  /** Databases close. */
  DATABASE,
  /** Audit log closes last. */
  AUDIT
}
