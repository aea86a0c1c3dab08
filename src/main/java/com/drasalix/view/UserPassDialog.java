/*
 * Modal Swing dialog that collects a username and password and reports the outcome to a
 * UserPassDialogListener. Labels sit in one two-row column and fields in another beside it, with
 * Login and Cancel buttons below. Login passes the typed text and password to the listener, then
 * closes the dialog. Cancel and the window's close button both call onButtonCancel and close it,
 * so each way out gives the listener one answer.
 */
package com.drasalix.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class UserPassDialog extends JDialog {

    public UserPassDialog(final UserPassDialogListener listener) {
        // With no parent frame and modal set, setVisible(true) blocks its caller until the dialog
        // is hidden.
        this(null, true, listener);
    }

    public UserPassDialog(JFrame parent, boolean modal, final UserPassDialogListener listener) {
        super(parent, modal);
        setTitle("Repository authentication");

        // Two matching two-row grids keep each label level with its field: row 0 holds Username
        // and row 1 holds Password.
        JPanel firstPanel = new JPanel(new GridLayout(2, 1));
        JLabel jlblUsername = new JLabel("Username");
        firstPanel.add(jlblUsername);
        JLabel jlblPassword = new JLabel("Password");
        firstPanel.add(jlblPassword);

        JPanel secondPanel = new JPanel(new GridLayout(2, 1));
        final JTextField jtfUsername = new JTextField(15);
        secondPanel.add(jtfUsername);
        final JPasswordField jpfPassword = new JPasswordField();
        secondPanel.add(jpfPassword);

        JPanel mainPanel = new JPanel();
        mainPanel.add(firstPanel);
        mainPanel.add(secondPanel);

        JPanel buttonsPanel = new JPanel();
        final JButton jbtOk = new JButton("Login");
        buttonsPanel.add(jbtOk);
        JButton jbtCancel = new JButton("Cancel");
        buttonsPanel.add(jbtCancel);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(buttonsPanel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
        pack();
        // This is called after pack, so centring on screen uses the final size.
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);


        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as a cancel, so the listener is told even when no
                // button is pressed.
                listener.onButtonCancel();
                UserPassDialog.this.setVisible(false);
                UserPassDialog.this.dispose();
            }
        });

        jbtOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UserPassDialog.this.setVisible(false);
                // getPassword returns a char array, which is turned into a String for the
                // listener.
                listener.onButtonOk(jtfUsername.getText(), new String(jpfPassword.getPassword()));
                UserPassDialog.this.dispose();
            }
        });
        jbtCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                listener.onButtonCancel();
                UserPassDialog.this.setVisible(false);
                UserPassDialog.this.dispose();
            }
        });
    }
}
