package com.oracle.cie.gdr.utils;

/**
 * The vocabulary of the maintenance aliases a metadata patch can carry, given to the packaging
 * build as two variables:
 * <ul>
 * <li>{@value #MAINTENANCE_ALIAS_PROPERTY}: actions separated by {@value #ACTION_SEPARATOR}, each
 * {@code <action>:<alias>,<alias>...} with an alias
 * {@code <key>:<product>:<bundleType>:<version>:<timestamp>:<patchType>[:<patchLevel>]};</li>
 * <li>{@value #MAINTENANCE_ALIAS_MAPPING_PROPERTY}: actions separated by
 * {@value #ACTION_SEPARATOR}, each {@code <action>:<key>:<artifactType>:<artifact>,<artifact>...}
 * with an artifact {@code <name>:<version>}.</li>
 * </ul>
 * The separators are regular expressions for {@link String#split(String)}; the attribute
 * separator is also searched literally.
 */
public class MaintenanceAliasUtils
{
   /** The variable holding the maintenance aliases of a metadata patch. */
   public static final String MAINTENANCE_ALIAS_PROPERTY = "MAINTENANCE_ALIAS";

   /** The variable holding the artifacts mapped to the maintenance aliases of a metadata patch. */
   public static final String MAINTENANCE_ALIAS_MAPPING_PROPERTY = "MAINTENANCE_ALIAS_MAPPING";

   /** Separates the actions of a variable. */
   public static final String ACTION_SEPARATOR = ";";

   /** Separates the attributes of an action, an alias or an artifact. */
   public static final String ATTRIBUTE_SEPARATOR = ":";

   /** Separates the aliases or the artifacts of an action. */
   public static final String ARTIFACT_SEPARATOR = ",";

   /**
    * Holds only constants and enums and is never instantiated.
    */
   private MaintenanceAliasUtils()
   {
   }

   /**
    * What an action does with its aliases or mappings.
    */
   public enum ActionType
   {
      /** Adds them. */
      ADD("A"),
      /** Deletes them. */
      DELETE("D");

      private final String _shortName;

      ActionType(String shortName)
      {
         _shortName = shortName;
      }

      /**
       * @return the one-letter name of the action in patch metadata
       */
      public String getShortName()
      {
         return _shortName;
      }

      /**
       * @return true for {@link #DELETE}
       */
      public boolean isDelete()
      {
         return this == DELETE;
      }

      /**
       * @param action the name or the short name of an action, case ignored
       * @return the action, or null if there is none of that name
       */
      public static ActionType getEnum(String action)
      {
         if (action != null)
         {
            for (ActionType type : values())
            {
               // Both sides are compared after trimming and ignoring case, so "add", "A" and " a "
               // all give ADD.
               if (type.name().equalsIgnoreCase(action.trim()) || type._shortName.equalsIgnoreCase(action.trim()))
               {
                  return type;
               }
            }
         }
         // Null and unknown names give null rather than an exception, so callers must check the
         // result.
         return null;
      }
   }

   /**
    * The kind of the artifacts a mapping maps to a maintenance alias.
    */
   public enum ArtifactType
   {
      /** Component archives. */
      CARB,
      /** Feature sets. */
      FEATURESET,
      /** Distributions. */
      DISTRIBUTION;

      public boolean isCarbType()
      {
         return this == CARB;
      }

      public boolean isFeatureSetType()
      {
         return this == FEATURESET;
      }

      public boolean isDistributionType()
      {
         return this == DISTRIBUTION;
      }

      /**
       * @param artifactType the name of an artifact type, case ignored
       * @return the type, or null if there is none of that name
       */
      public static ArtifactType getEnum(String artifactType)
      {
         if (artifactType != null)
         {
            for (ArtifactType type : values())
            {
               // Only the full name is accepted, trimmed and in any case: " featureset " gives
               // FEATURESET. There is no short name here.
               if (type.name().equalsIgnoreCase(artifactType.trim()))
               {
                  return type;
               }
            }
         }
         return null;
      }
   }
}
