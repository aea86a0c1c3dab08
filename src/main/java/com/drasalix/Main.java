/*
 * Starts the application by passing a new View and a new Model to a Presenter and calling start.
 */
package com.drasalix;

import com.drasalix.model.Model;
import com.drasalix.presenter.Presenter;
import com.drasalix.view.View;

public class Main {
    public static void main(String[] args) {
        new Presenter(new View(), new Model()).start();
    }
}
