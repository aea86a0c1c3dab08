/*
 * Drives the whole setup run. It shows progress and recreates an empty android_hostApp folder
 * beside the working directory. It then clones the host repository without credentials through
 * Model; on a TransportException it empties the folder, asks for a username and password, and
 * clones again with them. After a successful clone it closes the Git handle, runs
 * ProjectConfigurator on the clone and reports completion. Other clone errors, a cancelled dialog
 * or a configure failure go to stopByError, which shows a message and closes the view and the
 * model.
 */
package com.drasalix.presenter;

import com.drasalix.exceptions.UserCancelException;
import com.drasalix.model.Model;
import com.drasalix.model.ProjectConfigurator;
import com.drasalix.other.FilesUtils;
import com.drasalix.view.UserPassDialogListener;
import com.drasalix.view.View;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.TransportException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class Presenter {

    private static final String HOST_APP_DIRECTORY_NAME = "android_hostApp";
    private View view;
    private Model model;
    /**
     * Taken from user.dir at construction; it supplies xml_data.xml to the configurator, and its
     * parent decides where the clone goes.
     */
    private Path currentPath;
    private Path parentDirectory;
    private ProjectConfigurator configurator;
    private Path hostAppPath;

    public Presenter(View view, Model model) {
        this.model = model;
        this.view = view;
        currentPath = Paths.get(System.getProperty("user.dir"));
        configurator = new ProjectConfigurator();
    }

    public void start() {
        view.showProgress();
        view.setProgressTitle("Prepare directory");
        parentDirectory = currentPath.getParent();
        // For example, a user.dir of /work/proj gives /work/android_hostApp.
        hostAppPath = Paths.get(parentDirectory.toString(), HOST_APP_DIRECTORY_NAME);
        // recreateFolder only reports an IOException to the user and does not stop the run, so the
        // clone is still attempted.
        recreateFolder(hostAppPath);
        view.setProgressValue(5);
        view.setProgressTitle("Download hostApp");
        Observable<Git> observable = model.getRepository(hostAppPath);
        Subscriber<Git> mainSubscriber = new SimpleSubscriber<Git>() {
            @Override
            public void onError(Throwable throwable) {
                // Any TransportException leads to the credentials prompt; all other errors end the
                // run.
                if (throwable instanceof TransportException) {
                    doOnError();
                } else {
                    unsubscribe();
                    stopByError(throwable);
                }
            }

            @Override
            public void onNext(Git git) {
                git.close();
                prepareProject(hostAppPath);
            }
        };

        // The clone runs on a fresh thread and its callbacks arrive on an io thread, so start
        // returns at once.
        observable.subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).subscribe(mainSubscriber);
    }

    private void doOnError() {
        view.setProgressValue(15);
        // The folder is emptied again before the credentialed retry clones into the same path.
        recreateFolder(hostAppPath);
        // The dialog is modal, so it is shown from the Swing event thread, and
        // setProgressValue(60) runs only after the dialog closes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.setProgressValue(25);
                showLoginPassDialog();
                view.setProgressValue(60);
            }
        });
    }

    private void showLoginPassDialog() {
        view.showLoginPassDialog(new UserPassDialogListener() {
            @Override
            public void onButtonOk(String username, String password) {
                // This reuses the clone command stored by the first attempt, now with credentials;
                // any error here ends the run with no further retry.
                model.getLoginRepository(username, password).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).subscribe(new SimpleSubscriber<Git>() {
                    @Override
                    public void onError(Throwable throwable) {
                        unsubscribe();
                        stopByError(throwable);
                    }

                    @Override
                    public void onNext(Git git) {
                        git.close();
                        prepareProject(hostAppPath);
                    }
                });
            }

            @Override
            public void onButtonCancel() {
                stopByError(new UserCancelException());
            }
        });
    }

    private void recreateFolder(Path path) {
        try {
            if (Files.exists(path)) {
                FilesUtils.deleteDirectoryRecursively(path);
            }
            Files.createDirectory(path);
        } catch (IOException e) {
            showErrorOnView(e.getMessage());
        }
    }

    private void stopByError(Throwable throwable) {
        // Only a TransportException whose message contains "not authorized" maps to the
        // wrong-credentials text; other ones show their own message.
        if (throwable instanceof TransportException && throwable.getMessage().contains("not authorized")) {
            showErrorOnView("Wrong username or password");
        } else if (throwable instanceof UserCancelException) {
            showErrorOnView("Operation cancel");
        } else {
            showErrorOnView(throwable.getMessage());
        }
        view.stop();
        model.stop();
    }

    private void stop() {
        view.setProgressValue(100);
        view.setProgressTitle("Completed");
        showMessageOnView("Configure completed");
        view.stop();
        model.stop();
    }

    /**
     * Progress is set to 60 here as well, because this is reached both straight from start and
     * after the login retry.
     */
    private void prepareProject(Path hostAppPath) {
        view.setProgressValue(60);
        view.setProgressTitle("Configure project");
        try {
            // Completion is reported only after configure returns normally; an IOException goes to
            // stopByError instead.
            configurator.configure(hostAppPath, parentDirectory, currentPath);
            stop();
        } catch (IOException e) {
            stopByError(e);
        }
    }

    private void showErrorOnView(String msg) {
        view.showError(msg);
    }

    private void showMessageOnView(String msg) {
        view.show(msg);
    }
}
