// Stand-in for com.facebook.model.GraphUser of the Facebook SDK for Android 3.x. Facebook sign-in
// is an outside service and is not rebuilt here.
package com.facebook.model;

/**
 * The user a me-request returns. getProperty reads the Graph fields by name ("id", "name",
 * "email"); a field the user lacks is null.
 */
public interface GraphUser {

	String getId();

	String getName();

	Object getProperty(String propertyName);
}
