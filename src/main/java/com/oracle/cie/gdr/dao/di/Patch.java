package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;

/**
 * A patch to attach to the ship homes of a distribution, as its distribution info lists it: the
 * patch id, the release it is for and its platform, under which the patch zip is published
 * (ARU platform) and installed (OUI platform id).
 */
public class Patch extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the patch element
    */
   public Patch(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the patch id
    */
   public String getId()
   {
      // Kept as text; the id is not parsed.
      return getStringAttribute("id");
   }

   /**
    * @return the release the patch is for, e.g. 12.2.1.0.0
    */
   public String getRelease()
   {
      return getStringAttribute("release");
   }

   /**
    * @return the ARU platform code the patch zip is published for, e.g. Generic or 226
    */
   public String getAruPlatform()
   {
      // Text, since the code may be a name or a number.
      return getStringAttribute("aru-platform");
   }

   /**
    * @return the OUI id of the platform the patch is for; {@link PlatformInfoHelper#GENERIC_PLATFORM_ID} when not given
    */
   public int getOuiPlatform()
   {
      String platform = getStringAttribute("oui-platform");
      // Spaces around the number are trimmed and a value that is not a number throws
      // NumberFormatException; a missing attribute means the patch is generic.
      return platform != null ? Integer.parseInt(platform.trim()) : PlatformInfoHelper.GENERIC_PLATFORM_ID;
   }

   /**
    * @return the installer parameter (oraparam) that must be true for the patch to be attached, or
    *         null if the patch is always attached
    */
   public String getOraparam()
   {
      return getStringAttribute("oraparam");
   }
}
