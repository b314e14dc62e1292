/*
 * Tests ACLPermissionUtil's comparison of permission entries written as
 * "principal:PERM/PERM:ALLOW", and setPermissions refusing bad input.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ACL checks that answer before a file system's ACL view is needed (Linux has none).
 */
public class ACLPermissionUtilTest
{
   @TempDir
   Path _dir;

   @Test
   public void comparesPermissionEntries()
   {
      // The principals differ and the order differs, yet READ_DATA and EXECUTE are both in B's
      // list, so A counts as contained in B.
      assertTrue(ACLPermissionUtil.isPermissionsAinPermissionsB("SYSTEM:READ_DATA/EXECUTE:ALLOW",
                                                                "Users:EXECUTE/WRITE_DATA/READ_DATA:ALLOW"));
      // DELETE is not in B's list, so one missing permission is enough to fail.
      assertFalse(ACLPermissionUtil.isPermissionsAinPermissionsB("SYSTEM:READ_DATA/DELETE:ALLOW",
                                                                 "Users:EXECUTE/WRITE_DATA/READ_DATA:ALLOW"));
      // A holds three permissions and B only two, so A cannot be contained in B.
      assertFalse(ACLPermissionUtil.isPermissionsAinPermissionsB("SYSTEM:READ_DATA/EXECUTE/DELETE:ALLOW",
                                                                 "Users:EXECUTE/READ_DATA:ALLOW"));
   }

   @Test
   public void refusesMissingPrincipalsAndMalformedPatterns()
   {
      // An empty list of entries is refused with false.
      assertFalse(ACLPermissionUtil.setPermissions(_dir, Collections.<String>emptyList()));
      // The entry has two fields and lacks the final ALLOW part, so setPermissions answers false.
      assertFalse(ACLPermissionUtil.setPermissions(_dir, "SYSTEM:READ_DATA"));
   }
}
