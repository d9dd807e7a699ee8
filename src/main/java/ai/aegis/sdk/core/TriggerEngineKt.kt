package ai.aegis.sdk.core

/**
 * Engine for detecting and triggering events based on user behavior.
 * Listens for scroll depth, time on screen, and inactivity.
 */
