// Host-side: Robolectric's AccountManager shadow, routing the com.quaravel.wsfms calls to the companion app's authenticator stand-in.
package com.quaravel.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Android hands addAccount and getAuthToken to the account type's authenticator in its own process;
 * Robolectric's shadow has no authenticators, so this one runs the installed stand-in on a worker
 * thread and calls back on the caller's handler (or the main looper), as Android does, keeping the
 * tokens it hands out for peekAuthToken.
 */
@Implements(AccountManager.class)
public class CompanionAccountManager extends ShadowAccountManager {
    static volatile WsfmsAuthenticator authenticator;

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        WsfmsAuthenticator a = authenticator;
        if (a == null || !WsfmsAuthenticator.TYPE.equals(accountType)) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        // The activity is not used here, so a result that carries an intent comes back unchanged.
        // Android would start that intent with the given activity.
        return run(() -> a.addAccount(null, accountType, authTokenType, requiredFeatures, addAccountOptions), callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        WsfmsAuthenticator a = authenticator;
        if (a == null || !WsfmsAuthenticator.TYPE.equals(account.type)) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        // Like Android's account service, the token the authenticator gives is cached for peekAuthToken.
        return run(() -> {
            Bundle result = a.getAuthToken(null, account, authTokenType, options);
            String token = result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) setAuthToken(account, authTokenType, token);
            return result;
        }, callback, handler);
    }

    private static AccountManagerFuture<Bundle> run(Callable<Bundle> work, AccountManagerCallback<Bundle> callback, Handler handler) {
        Handler replyTo = handler != null ? handler : new Handler(Looper.getMainLooper());
        Future future = new Future(work);
        new Thread(() -> {
            future.task.run();
            if (callback != null) replyTo.post(() -> callback.run(future));
        }, "wsfms-authenticator").start();
        return future;
    }

    static final class Future implements AccountManagerFuture<Bundle> {
        final FutureTask<Bundle> task;

        Future(Callable<Bundle> work) {
            task = new FutureTask<>(work);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return task.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public boolean isDone() {
            return task.isDone();
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // This waits at most 60 seconds and then throws OperationCanceledException. Android's
            // no-argument getResult waits with no limit.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                Bundle b = task.get(timeout, unit);
                // Every error code becomes AuthenticatorException here. Android maps some codes to
                // other exceptions, such as IOException for a network error.
                if (b.containsKey(AccountManager.KEY_ERROR_CODE)) {
                    throw new AuthenticatorException(b.getString(AccountManager.KEY_ERROR_MESSAGE));
                }
                return b;
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            } catch (InterruptedException | TimeoutException | java.util.concurrent.CancellationException e) {
                throw new OperationCanceledException(e);
            }
        }
    }
}
