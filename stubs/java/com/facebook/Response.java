// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: the answer handed to a
// Request's callback next to the user; it carries nothing the app reads.
package com.facebook;

public class Response {

	Response() {
	}
}
