/*
 * Clones a git repository into a given directory through JGit, wrapped in deferred RxJava
 * Observables so that the clone runs only when someone subscribes. The first getRepository
 * subscription builds one CloneCommand and keeps it in a field. That command takes its URI from a
 * system property, the given directory, branch "master" and remote "origin". getLoginRepository
 * reuses the same stored command with username and password credentials added and clones again. A
 * GitAPIException from a clone is emitted as an Observable error rather than thrown.
 */
package com.drasalix.model;

import java.nio.file.Path;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import rx.Observable;
import rx.functions.Func0;

public class Model {

    /**
     * Shared by both clone paths; it is set once, on the first getRepository subscription, and
     * never reset here.
     */
    private CloneCommand command;
    
    public Observable<Git> getRepository(Path hostAppPath) {
        // defer runs createGit for each subscriber at subscription time, so the blocking clone
        // runs on whatever thread subscribeOn picks.
        return Observable.defer(new Func0<Observable<Git>>() {
            @Override
            public Observable<Git> call() {
                try {
                    return Observable.just(createGit(hostAppPath));
                } catch (GitAPIException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    private Git createGit(Path hostAppPath) throws GitAPIException {
        // Only the first call builds the command; later calls reuse it and its directory, so a
        // different hostAppPath passed afterwards is ignored.
        if (command == null) {
            innerCreateCommand(hostAppPath);
        }
        return command.call();
    }

    private void innerCreateCommand(Path hostAppPath) {
        command = Git.cloneRepository();
        // If the hostapp.uri system property is unset, the default shown is used.
        command.setURI(System.getProperty("hostapp.uri", "https://git.example/android/android_hostapp.git"))
                .setDirectory(hostAppPath.toFile())
                .setBranch("master")
                .setBare(false)
                .setRemote("origin")
                .setNoCheckout(false);
    }

    /**
     * Like getRepository, this clones on subscription, not at call time. Without a prior
     * getRepository call it emits NullPointerException.
     */
    public Observable<Git> getLoginRepository(final String userName, final String userPass) {
        return Observable.defer(new Func0<Observable<Git>>() {
            @Override
            public Observable<Git> call() {
                if (command != null) {
                    // The credentials are set on the shared command, so they stay on it for any
                    // later clone.
                    command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, userPass));
                    Git git;
                    try {
                        git = command.call();
                    } catch (GitAPIException e) {
                        return Observable.error(e);
                    }
                    return Observable.just(git);
                }
                return Observable.error(new NullPointerException());
            }
        });
    }

    public void stop() {
        
    }
}
