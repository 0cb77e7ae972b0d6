// Stand-in for ARCore's NotYetAvailableException: the camera image is not there yet.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
}
