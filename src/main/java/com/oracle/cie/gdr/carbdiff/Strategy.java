package com.oracle.cie.gdr.carbdiff;

/**
 * How a file of a component archive difference is applied to an Oracle home. The value written
 * to a file's action attribute is the lower-case constant name, so it equals {@link #name()}
 * ignoring case.
 */
public enum Strategy
{
   /** The changed entries are injected into the existing file. */
   Injection,
   /** The file replaces the existing one. */
   Replacement,
   /** The file replaces the existing one, which may be in use while the patch is applied. */
   ReplacementInUse,
   /** The component is upgraded to a new version rather than patched. */
   Upgrade,
   /** The file is removed. */
   Delete;

   /**
    * @return the value used for this strategy in the XML meta-data
    */
   public String getXmlName()
   {
      // Gives e.g. "replacementinuse" for ReplacementInUse. getStrategy maps it back ignoring
      // case.
      return name().toLowerCase();
   }

   /**
    * @return true for {@link #Injection}
    */
   public boolean isInjection()
   {
      return this == Injection;
   }

   /**
    * @return true for {@link #Replacement}
    */
   public boolean isReplacement()
   {
      return this == Replacement;
   }

   /**
    * @return true for {@link #ReplacementInUse}
    */
   public boolean isReplacementInUse()
   {
      return this == ReplacementInUse;
   }

   /**
    * @return true for {@link #Upgrade}
    */
   public boolean isUpgrade()
   {
      return this == Upgrade;
   }

   /**
    * @param xmlName a value of the XML meta-data, in any case
    * @return the strategy it names, or null if it names none
    */
   public static Strategy getStrategy(String xmlName)
   {
      // equalsIgnoreCase is false for null, so a null or unknown name falls through every constant
      // to null.
      for (Strategy strategy : values())
      {
         if (strategy.name().equalsIgnoreCase(xmlName))
         {
            return strategy;
         }
      }
      return null;
   }
}
