/*
 * Stand-in for the content server API (a host that can't be had here, see README).
 */
package com.openmarket.xcelerate.interfaces;

import COM.FutureTense.Interfaces.ICS;

import com.ralbevex.assetapi.site.UserManagerImpl;

public class UserManagerFactory {

	public static IUserManager make(ICS ics) {
		return new UserManagerImpl(ics);
	}
}
