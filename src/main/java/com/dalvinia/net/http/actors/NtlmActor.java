package com.dalvinia.net.http.actors;

/**
 * Marks the actors that carry out the NTLM handshake of a transaction.
 */
public interface NtlmActor extends Actor {
}
