package com.ralbevex.wem.sso.oam;

import COM.FutureTense.CS.Factory;
import COM.FutureTense.Interfaces.FTValList;
import COM.FutureTense.Interfaces.ICS;
import COM.FutureTense.Interfaces.IList;
import COM.FutureTense.Interfaces.IProperties;

import com.ralbevex.assetapi.common.SiteAccessException;
import com.ralbevex.assetapi.site.User;
import com.ralbevex.assetapi.site.UserManagerImpl;
import com.openmarket.basic.interfaces.AssetException;
import com.openmarket.xcelerate.interfaces.IUserManager;
import com.openmarket.xcelerate.interfaces.UserManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple implementation of the {@link IdentityResolver} interface.
 * The identifier is used as the user name for all attributes related to the user.
 * This only works if the identifier matches a user already set up in the system.
 */
public class UsernameResolver implements IdentityResolver {

	private static Log log = LogFactory.getLog(UsernameResolver.class);
	private static final String _DN_ATTRIBUTE_KEY = "distinguishedName";
	private static final String _DISPLAYNAME_ATTRIBUTE_KEY = "displayName";
	private static final String _EMAIL_ATTRIBUTE_KEY = "email";
	
	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getUserAttributes(String identifier, String csUser, String csPass) {
		//get an ICS object for use
		ICS ics = getDummyICS(csUser, csPass);
		return getIcsCredentials(ics, identifier);
		
	}
	
	/**
	 * Returns null when ics is null. Otherwise it closes ics before returning, so callers must not
	 * use it afterwards; getUserMappedAttributes hands its own instance in here.
	 */
	private Map<String, Object> getIcsCredentials(ICS ics, String identifier) {
		HashMap<String, Object> credentials = null;
		if (ics==null)
			return null;
		
		try {
			UserManagerImpl userManager = new UserManagerImpl(ics);
			List<String> userNames = new ArrayList<String>();
			userNames.add(identifier);
			
			//read user data from the directory
			List<User> userList = userManager.read(userNames);
			// Expects read to return at least one user. An empty list throws
			// IndexOutOfBoundsException, which propagates after ics is closed below.
			User user = userList.get(0);
			
			//stringify ACLs
			List<String> aclList = user.getACLs();
			String aclString = "";
			// Joined with ", ": ACLs [a, b] give "a, b"; no ACLs give "".
			for (String acl : aclList) {
				if (aclString.length()>0) aclString+=", ";
				aclString+=acl;
			}
			
			//add to credentials hashmap
			credentials = new HashMap<String, Object>();
			String currentUserID = user.getId();
			// "userid=42,ou=x" becomes "42". An id with no comma after the prefix is kept whole.
			if (currentUserID.toLowerCase().startsWith("userid=")) {
				int index = currentUserID.indexOf(','); 
				if (index > 0) currentUserID=currentUserID.substring(7, index);
			}
			credentials.put("currentUser", currentUserID);
            credentials.put("currentACL", aclString);
            credentials.put("username", user.getName());
            // DN and display name are both set to the user name, which satisfies the
            // required-attribute check in OAMAssertion.
            credentials.put(_DN_ATTRIBUTE_KEY, user.getName());
            credentials.put(_DISPLAYNAME_ATTRIBUTE_KEY, user.getName());
            String email = user.getEmail();
            // A null or empty email is replaced by a fixed placeholder address.
            if (email==null || email.length()<1) {
            	email = "unknown@someplace.com";
            }
            credentials.put (_EMAIL_ATTRIBUTE_KEY,email);

            //Add session timeout attribute
            IProperties prop = ics.getIProperties();
            String cstimeout = prop.GetProperty("cs.timeout");
            
            credentials.put ("cs.timeout",cstimeout);
            if (log.isDebugEnabled() ) log.debug ("UsernameResolver result: "+credentials.toString());
         }  catch ( SiteAccessException sie) {
         		log.error("Unable to get User information: "+sie);
         } finally {
        	 ics.close();
         }
        return credentials;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getUserMappedAttributes(String identifier, String csUser, String csPass, String csAttrKey) {
		
		//get an ICS object for use
		ICS ics = getDummyICS(csUser, csPass);
		if (ics==null) return null;

		//Query the UserAttr for the SystemUserAttr value
		String query = "SELECT a.id FROM SystemUserAttr a "+
					"WHERE a.name='"+escapeSql(csAttrKey)+"' AND a.value='"+escapeSql(identifier)+"'";
		StringBuffer errorString = new StringBuffer();
		if (log.isTraceEnabled()) log.trace("Running query: "+query);
		IList result = ics.SQL("SystemUserAttr", query, null, -1, false, errorString);
		
		// query returned results, examine it
		if (result != null && result.numRows()==1 ) {
			try {
				if (result.getValue("id")!=null) {
					HashMap<String, Object> credentials = new HashMap<String, Object>();

					credentials.put("currentUser", result.getValue("id"));
					if (log.isTraceEnabled())
							for (Map.Entry<String, Object> entry : credentials.entrySet())
								log.trace("credentials: key="+entry.getKey()+", value="+entry.getValue());

					//FUTURE: Add some sanity check on the id value to make sure it's numeric
					IUserManager _userManager = UserManagerFactory.make(ics);
	                // The id is mapped back to a user name so the full credentials are built by
	                // the same path as getUserAttributes.
	                String userIdentifier = _userManager.getUserName(result.getValue("id"));
	                return getIcsCredentials(ics,userIdentifier);
				} else {
					log.error("Query did not return id field");
				}
			} catch (AssetException aex) {
				log.error(aex);
			} catch (NoSuchFieldException e) {
				log.error("Query returned bad results: ",e);
			}
		} else {
			if (log.isTraceEnabled())
				log.trace("Running query: results==null or numRows!=0 (result.numRows="+(result == null ? "null" : String.valueOf(result.numRows()))+")");
		}
		ics.close();
		return null;
	}

	/**
	 * {@inheritDoc} This resolver is not held by a replicating servlet, so it has nobody to notify.
	 */
	public void transferAssertion(OAMAssertion assertion) {
		if (log.isDebugEnabled()) log.debug("transferAssertion: no replication target for " + assertion);
	}

	// doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns a logged-in ICS, or null on failure; the caller owns closing it.
	 */
	private ICS getDummyICS (String csUser, String csPass) {
		ICS ics = null;
        try {
			ics = Factory.newCS();
		} catch (Exception e) {
			log.error("Failed to create dummy ICS: "+e);
			return null;
		}
        
        //try to login to CatalogManager with the supplied credentials
        FTValList values = new FTValList();
        values.setValString("ftcmd", "login");
        values.setValString("username", csUser);
        values.setValString("password", csPass);
        // A failed login closes the new instance before returning null.
        if (!ics.CatalogManager(values) ) {
        	log.error("Failed to login to CatalogManager with supplied configuration " +
        			"credentials");
        	ics.close();
        	return null;
        }
        return ics;
	}
}
