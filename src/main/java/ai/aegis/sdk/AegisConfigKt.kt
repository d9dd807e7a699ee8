package ai.aegis.sdk
