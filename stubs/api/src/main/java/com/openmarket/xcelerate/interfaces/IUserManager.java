/*
 * Stand-in for the content server API (a host that can't be had here, see README).
 */
package com.openmarket.xcelerate.interfaces;

import com.openmarket.basic.interfaces.AssetException;

public interface IUserManager {

	String getUserName(String id) throws AssetException;
}
