/*
 * Base for RxJava subscribers that need no action when the stream ends, so subclasses supply only
 * value and error handling.
 */
package com.drasalix.presenter;

import rx.Subscriber;

/**
 * A Subscriber that ignores completion; subclasses handle onNext and onError.
 */
public abstract class SimpleSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }
}
