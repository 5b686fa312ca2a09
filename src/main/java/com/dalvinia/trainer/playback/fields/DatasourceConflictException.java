/*
 * A package-private checked exception that carries no message or state of its own.
 */
package com.dalvinia.trainer.playback.fields;

class DatasourceConflictException extends Exception {
}
