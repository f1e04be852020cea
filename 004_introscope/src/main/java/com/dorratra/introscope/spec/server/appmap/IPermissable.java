package com.dorratra.introscope.spec.server.appmap;

/**
 * An App Map element that carries a permission
 */
public interface IPermissable {
	
	/**
	 *	Permission of an App Map element
	 */
	public interface IAppMapPermission{
		String getAsString();
	}

	/**
	 * AAppMapOwner returns None unless a permission was given or read in.
	 */
	IAppMapPermission getPermission();
}
