/*
 * Swing front end for the run: a small window with a titled progress bar, message boxes for errors
 * and information, and the credentials dialog. showProgress must be called first, since it creates
 * the frame, bar and border that setProgressValue, setProgressTitle and stop use.
 */
package com.drasalix.view;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

public class View {
    private JFrame frame;
    private JProgressBar progressBar;
    private TitledBorder border;
    private UserPassDialog dialog;


    public void showProgress() {
        frame = new JFrame("Preparing project..");
        // Closing the progress window exits the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container content = frame.getContentPane();
        progressBar = new JProgressBar();
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        border = BorderFactory.createTitledBorder("Preparing project...");
        progressBar.setBorder(border);
        content.add(progressBar, BorderLayout.NORTH);
        frame.setSize(300, 100);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public void setProgressValue(int value) {
        progressBar.setValue(value);
    }

    public void showError(String message) {
        // The null parent centres the box on screen, and the call blocks until the box is
        // dismissed.
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void showLoginPassDialog(final UserPassDialogListener listener) {
        dialog = new UserPassDialog(listener);
        // The dialog is modal, so this returns only after the user answers or closes it.
        dialog.setVisible(true);
    }

    public void setProgressTitle(String title) {
        frame.setTitle(title);
        // The same text is shown in the window title and on the bar's border.
        border.setTitle(title);
    }

    public void stop() {
        frame.dispose();
    }

    public void show(String message) {
        JOptionPane.showMessageDialog(null, message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }
}
