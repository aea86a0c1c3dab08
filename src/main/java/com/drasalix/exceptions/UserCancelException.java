package com.drasalix.exceptions;

/**
 * Raised when the user cancels or closes the login dialog.
 */
public class UserCancelException extends Exception {
}
