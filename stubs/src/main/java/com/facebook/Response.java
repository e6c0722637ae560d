// Stand-in for com.facebook.Response of the Facebook SDK for Android 3.x. Facebook sign-in is an
// outside service and is not rebuilt here.
package com.facebook;

/**
 * The answer to a Request. Nothing goes over the network, so it carries no raw reply; the
 * callback gets the result itself.
 */
public class Response {

	Response() {
	}
}
