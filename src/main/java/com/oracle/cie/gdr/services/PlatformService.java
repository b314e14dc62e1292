package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.util.Set;

/**
 * The platforms an operation on components is for.
 */
public class PlatformService
{
   private final Set<Integer> _platforms;

   /**
    * @param platforms the OUI ids of the platforms
    */
   public PlatformService(Set<Integer> platforms)
   {
      // The set is kept and returned as given, not copied.
      _platforms = platforms;
   }

   /**
    * @param osFamily an OS family (such as unix or windows), may be null
    * @return true if one of the platforms belongs to the family, or no family is given
    */
   public boolean hasOsFamily(String osFamily)
   {
      // With no family given, the answer is true even if there are no platforms.
      if (StringUtil.isNullOrEmpty(osFamily, true))
         return true;
      for (Integer platform : _platforms)
      {
         for (PlatformInfoHolder holder : PlatformInfoHelper.getInstance().getPlatformInfoHolders(platform))
         {
            // The family is trimmed and compared ignoring case. Holders with a null family, such
            // as the generic platform, never match.
            if (osFamily.trim().equalsIgnoreCase(holder.getOsFamily()))
               return true;
         }
      }
      return false;
   }

   /**
    * @return the OUI ids of the platforms
    */
   public Set<Integer> getPlatforms()
   {
      return _platforms;
   }
}
