package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ACLPermissionUtility class provides utility methods for setting/getting permissions for a windows file/directory.
 * It takes a path  as a string or Path object to indicate the file/directory whose permissions we need to modify
 */
public class ACLPermissionUtil {

    private static final Logger _log = Logger.getLogger(ACLPermissionUtil.class.getName());
    /**
     * Static, and overwritten for each principal in setPermissions(Path, List). No other method
     * reads them.
     */
    private static UserPrincipal _name;
    private static AclFileAttributeView _view;
    private static Set<AclEntryPermission> _perms;

    /**
     * Adds an entry in ACL permissions table built from {@link AclEntryType}.
     * This prepends an ACLEntry of type ALLOW to the ACL of the path,
     * granting the following ACL permissions to each principal
     * APPEND_DATA, SYNCHRONIZE, EXECUTE, DELETE, DELETE_CHILD, READ_ACL, READ_ATTRIBUTES
     * , READ_DATA, READ_NAMED_ATTRS, WRITE_ACL, WRITE_ATTRIBUTES,
     * WRITE_DATA, WRITE_NAMED_ATTRS, WRITE_OWNER
     *
     * @param path Path object used for file lookup
     * @param principals list of user principals
     *
     */
    public static boolean setPermissions(Path path, List<String> principals) {

        if (null == path || path.endsWith("")) {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The path you are trying to use is null or empty. Please Verify.");
            }
            return false;
        }

        if (null == principals || principals.isEmpty()) {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The list of principals you are trying to use is null or empty.");
            }
            return false;
        }

        try {
            //Setting up user "lookup" and obtaining a FileAttributeView
            for (String principal : principals) {
                // UserPrincipalNotFoundException is an IOException, so an unknown principal ends
                // the loop with false. Entries already added for earlier principals stay in place.
                _name = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(principal);
                _view = Files.getFileAttributeView(path, AclFileAttributeView.class);

                //Declaring permissions builder for ACLEntryPermissions
                _perms = constructACLPermissions(principal);

                //Build the ACLEntry with Permissions from Builder
                AclEntry entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW).
                        setPrincipal(_name).setPermissions(_perms).
                        build();

                //Getting an ACLList and adding the ACL entry to top of the list
                List<AclEntry> acl = _view.getAcl();
                // Windows evaluates ACL entries in order, so prepending puts this ALLOW ahead of
                // existing entries. The ACL is reread for each principal, so the last principal in
                // the list ends up first.
                acl.add(0, entry);
                //Updating the ACL using FileAttributeView
                _view.setAcl(acl);
            }
        } catch (IOException e) {
            _log.warning("Something went wrong applying the ACL for this file/dir: " + path);
            return false;
        }
        return true;
    }

    /**
     * Adds an entry in ACL permissions table built from {@link AclEntryType}.
     * This prepends an ACLEntry of type ALLOW to the ACL of the path,
     * granting the following ACL permissions to each principal
     * APPEND_DATA, SYNCHRONIZE, EXECUTE, DELETE, DELETE_CHILD, READ_ACL, READ_ATTRIBUTES
     * , READ_DATA, READ_NAMED_ATTRS, WRITE_ACL, WRITE_ATTRIBUTES,
     * WRITE_DATA, WRITE_NAMED_ATTRS, WRITE_OWNER
     *@param strPath path of the file or directory in which permission needs to be set
     * @param principals list of user principals
     *
     */
    public static boolean setPermissions(String strPath, List<String> principals) {
        Path path = Paths.get(strPath);
        return setPermissions(path, principals);
    }

    /**
     * Sets permissions on a file or directory
     *
     * To add a permission to entry table use the following pattern:
	 * 				USERNAME:PERM1/PERM2/..../PERMN:ACLTYPE
	 * e.g.
		1. BUILTIN\Users:READ_NAMED_ATTRS/WRITE_NAMED_ATTRS/WRITE_OWNER/READ_ACL/WRITE_DATA/APPEND_DATA/EXECUTE/READ_DATA/SYNCHRONIZE/WRITE_ATTRIBUTES/WRITE_ACL/READ_ATTRIBUTES/DELETE/DELETE_CHILD:ALLOW
		2. SYSTEM:READ_NAMED_ATTRS/WRITE_NAMED_ATTRS/WRITE_OWNER/READ_ACL/WRITE_DATA/APPEND_DATA/EXECUTE/READ_DATA/SYNCHRONIZE/WRITE_ATTRIBUTES/WRITE_ACL/READ_ATTRIBUTES/DELETE/DELETE_CHILD:ALLOW

	 *
	 * @param path to add entry
	 * @param permissions string of pattern USERNAME:PERM1/PERM2/..../PERMN:ACLTYPE
	 * @return false if the pattern does not have three parts or the ACL could not be applied, otherwise true
	 */
	public static boolean setPermissions(Path path, String permissions) {

		try{
		// Extract permission ACLEntry parts
		String[] elems = permissions.split(":");
		// For example, "SYSTEM:READ_DATA/WRITE_DATA:ALLOW" splits into three parts. A principal or
		// permission containing ':' changes the count and is rejected.
		if(elems.length != 3)	// not 3 parts so let caller know
			return false;
		UserPrincipalLookupService service = path.getFileSystem().getUserPrincipalLookupService();
		// An unknown principal throws UserPrincipalNotFoundException, an IOException, and gives
		// false.
		UserPrincipal name = service.lookupPrincipalByName(elems[0]);
		String entries = elems[1];
		String type = elems[2];

		// Put the entries between / into perms
		Set<AclEntryPermission> perms = new HashSet<AclEntryPermission>();
		for (String entry: entries.split("/")) {
			// Names must match AclEntryPermission constants exactly. An unknown name throws
			// IllegalArgumentException, which is not caught here. The same holds for the type
			// below.
			perms.add(AclEntryPermission.valueOf(entry));
		}

		//	Setup AclFileAttributeView for the file
		AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
		AclEntry entry = AclEntry.newBuilder().
										setType(AclEntryType.valueOf(type)).
										setPrincipal(name).
										setPermissions(perms).
										build();

		// get ACL list and add entry at top of list
		List<AclEntry> aclEntryList = view.getAcl();
		aclEntryList.add(0, entry);
		view.setAcl(aclEntryList);
		} catch(IOException ioe) {
			return false;
		}

		return true;
	}
    
     /**
     * Builds the set of ACL permissions granted to a principal.
     *
     * @param principal principal the permissions are built for
     * @return the set of permissions, or null if principal is null or empty
     *
     */
    private static Set<AclEntryPermission> constructACLPermissions(String principal) {

        if (StringUtil.isNullOrEmpty(principal)) {
            return null;
        }

        // Initializing a HashSet with default set of valid ACL permissions.
        Set<AclEntryPermission> perms = new HashSet<AclEntryPermission>();

        //Selecting and adding all valid ACL permissions to the HashSet.
        perms.add(AclEntryPermission.APPEND_DATA);
        perms.add(AclEntryPermission.SYNCHRONIZE);
        perms.add(AclEntryPermission.EXECUTE);
        perms.add(AclEntryPermission.DELETE);
        perms.add(AclEntryPermission.DELETE_CHILD);
        perms.add(AclEntryPermission.READ_ACL);
        perms.add(AclEntryPermission.READ_ATTRIBUTES);
        perms.add(AclEntryPermission.READ_DATA);
        perms.add(AclEntryPermission.READ_NAMED_ATTRS);
        perms.add(AclEntryPermission.WRITE_ACL);
        perms.add(AclEntryPermission.WRITE_ATTRIBUTES);
        perms.add(AclEntryPermission.WRITE_DATA);
        perms.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        perms.add(AclEntryPermission.WRITE_OWNER);

        return perms;
    }

    /**
     * A method to get the ACL entries of a file.
     *
     * @param path Path of the file
     * @return ACL list
     * @throws IOException, if ACLs not available
     *
     */
    public static List<AclEntry> getPermissions(Path path) throws IOException {

        //Setting up a FileAttributeView
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        return view.getAcl();
    }

    /**
     * A method to get the first ACL entry of a file that belongs to the given principal.
     *
     * @param path Path object for the file name
     * @param principal user ID
     * @return entry.toString() is the required ACL
     * @return "" if path is null, the principal is not found or has no entry
     * @throws IOException, if ACLs not available
     *
     */
    public static String getPermissionsForPrincipal(Path path, String principal)
            throws IOException {

        if (null == path) {
            return "";
        }

        //Setting up a FileAttributeView
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);

        //Setting up a user "lookup"
        UserPrincipalLookupService userService = path.getFileSystem().getUserPrincipalLookupService();
        UserPrincipal name = null;
        try {
            name = userService.lookupPrincipalByName(principal);
        } catch (UserPrincipalNotFoundException notFound) {
            // Do nothing
        }

        //Get String from ACLEntry
        if (null != view && null != name) {
            // The first match wins. Since the setters prepend, this is the entry added most
            // recently for the principal.
            for (AclEntry entry : view.getAcl()) {
                if (entry.principal().equals(name)) {
                    return entry.toString();
                }
            }
        }

        return "";
    }

    /**
     * A method to get status of principal in the system if it exists.
     *
     * @param principal whose status needs to be found.
     * @return true if the principal exist else, false.
     * @throws IOException, if the principal lookup fails
     *
     */
    public static boolean isPrincipalFound (String principal) throws IOException {

        // Looks the principal up in the default file system, not in the file system of any
        // particular path.
        UserPrincipalLookupService userService =
                FileSystems.getDefault().getUserPrincipalLookupService();
        UserPrincipal name = null;

        try {
            name = userService.lookupPrincipalByName(principal);
        } catch (UserPrincipalNotFoundException notFound) {
            // Do nothing
        }
        return null != name;
    }
    
      /**
     * Compares two permission entries A and B of the format USERNAME:PERM1/PERM2/..../PERMN:ACLTYPE
     * and returns true only if all permissions for A are contained in permissions of entry B
     * @param entryA Entry A to be compared
     * @param entryB Entry B to be compared
     * @return true/false depending on comparison
     */
    public static boolean isPermissionsAinPermissionsB(String entryA, String entryB) {
      // Only the middle part is compared; user and type are ignored. For example,
      // "X:READ_DATA:ALLOW" is contained in "Y:READ_DATA/WRITE_DATA:DENY". Each entry needs at
      // least one ':', or indexing [1] throws.
      Set<String> permissionsA = new HashSet<>(Arrays.asList(entryA.split(":")[1].split("/")));
      Set<String> permissionsB = new HashSet<>(Arrays.asList(entryB.split(":")[1].split("/")));
      // A larger set cannot be a subset, so this returns early.
      if (permissionsA.size() > permissionsB.size()) return false;
      
      Iterator<String> ite = permissionsA.iterator();
      while (ite.hasNext()) {
        String per = ite.next();
        if (!permissionsB.contains(per)) return false;
      }
      
      return true;
    }
}
