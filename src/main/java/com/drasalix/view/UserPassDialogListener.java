/*
 * Callback from the credentials dialog: either the entered username and password, or a cancel.
 */
package com.drasalix.view;

public interface UserPassDialogListener {
    void onButtonOk(String username, String password);

    void onButtonCancel();
}
