/*
 * Stand-in for the content server API (a host that can't be had here, see README): reads
 * users from the tables SystemUsers and SystemUserAttr (the attribute "email").
 */
package com.ralbevex.assetapi.site;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import COM.FutureTense.CS.Factory;
import COM.FutureTense.Interfaces.ICS;

import com.openmarket.basic.interfaces.AssetException;
import com.openmarket.xcelerate.interfaces.IUserManager;
import com.ralbevex.assetapi.common.SiteAccessException;

public class UserManagerImpl implements IUserManager {

	public UserManagerImpl(ICS ics) {
	}

	/**
	 * @return the users of the names given
	 * @throws SiteAccessException when a name is not a user's
	 */
	public List<User> read(List<String> names) throws SiteAccessException {
		List<User> users = new ArrayList<User>();
		try {
			Connection db = Factory.database();
			PreparedStatement query = db.prepareStatement("SELECT u.id, u.username, u.acl, "
					+ "(SELECT a.value FROM SystemUserAttr a WHERE a.id = u.id AND a.name = 'email') "
					+ "FROM SystemUsers u WHERE u.username = ?");
			for (String name : names) {
				query.setString(1, name);
				ResultSet rows = query.executeQuery();
				if (!rows.next()) {
					query.close();
					throw new SiteAccessException("No user named " + name);
				}
				users.add(new User(rows.getString(1), rows.getString(2), rows.getString(4),
						Arrays.asList(rows.getString(3).split(","))));
				rows.close();
			}
			query.close();
		} catch (SQLException e) {
			throw new SiteAccessException("Cannot read users: " + e);
		}
		return users;
	}

	public String getUserName(String id) throws AssetException {
		try {
			PreparedStatement query = Factory.database().prepareStatement(
					"SELECT username FROM SystemUsers WHERE id = ?");
			query.setString(1, id);
			ResultSet rows = query.executeQuery();
			String name = rows.next() ? rows.getString(1) : null;
			query.close();
			if (name == null) {
				throw new AssetException("No user with id " + id);
			}
			return name;
		} catch (SQLException e) {
			throw new AssetException("Cannot read user " + id + ": " + e);
		}
	}
}
