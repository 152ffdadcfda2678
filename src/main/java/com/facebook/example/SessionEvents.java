/*
 * A static registry that passes login and logout notices to registered listeners. Callers register
 * with the add methods. Whatever drives the session calls onLoginSuccess or onLoginError, and
 * onLogoutBegin then onLogoutFinish. Each of these runs every listener synchronously on the
 * caller's thread.
 */
package com.facebook.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners for login and logout and tells each of them, in the order added.
 */
public class SessionEvents {
	/**
	 * With copy-on-write lists, a listener can add another listener during a notice without an
	 * exception, and the running loop sees the list as it was when it began.
	 */
	private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutFinish();
		}
	}
}
