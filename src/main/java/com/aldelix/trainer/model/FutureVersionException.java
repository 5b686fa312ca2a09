package com.aldelix.trainer.model;

import java.io.IOException;

/**
 * Thrown by a TestCase class, if it is incompatible with a test case file of a
 * later version.
 */
public class FutureVersionException extends IOException {
}
