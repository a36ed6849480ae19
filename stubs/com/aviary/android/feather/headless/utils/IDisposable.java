/*
 * Stand-in for the Aviary SDK's IDisposable (the SDK is not served by any registry):
 * only the member this project calls.
 */
package com.aviary.android.feather.headless.utils;

public interface IDisposable {
	void dispose();
}
