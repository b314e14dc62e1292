package com.oracle.cie.gdr.utils;

import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FeatureCompatibility;

import java.util.Collection;
import java.util.Map;

/**
 * Raised when feature sets of a distribution cannot live next to other feature sets: those of the
 * same ship home when packaging, or those installed in the home when installing.
 */
public class DistributionCompatibilityException extends GdrException
{
   private static final long serialVersionUID = 1L;

   private final String _logMessage;

   /**
    * @param distributionTarget the distribution packaged or installed
    * @param incompatibleFeatures per distribution, the incompatible pairs of feature sets found
    */
   public DistributionCompatibilityException(DistributionTarget distributionTarget,
                                             Map<DistributionTarget, Collection<FeatureCompatibility>> incompatibleFeatures)
   {
      // The message names only the distributions; the per-pair detail goes into the log message.
      super("The distribution " + distributionTarget.getDistributionName() + " "
            + distributionTarget.getDistributionVersion() + " has feature sets that are not compatible with those of "
            + describe(incompatibleFeatures));
      // getMessage returns the message just given to super, so the log message always starts with
      // it.
      StringBuilder log = new StringBuilder(getMessage()).append(':');
      for (Map.Entry<DistributionTarget, Collection<FeatureCompatibility>> entry : incompatibleFeatures.entrySet())
      {
         for (FeatureCompatibility compatibility : entry.getValue())
         {
            log.append(System.lineSeparator()).append("   ").append(compatibility.getFeatureSet())
               .append(" is not compatible with ").append(compatibility.getTargetFeatureSet()).append(" of ")
               .append(entry.getKey().getDistributionName()).append(' ')
               .append(entry.getKey().getDistributionVersion());
         }
      }
      _logMessage = log.toString();
   }

   /**
    * @return the message followed by one line per incompatible pair of feature sets
    */
   public String getLogMessage()
   {
      return _logMessage;
   }

   /**
    * Joins the distributions as "name version", separated by ", ", in the map's key order. An
    * empty map gives an empty string, so the message ends in "those of ".
    */
   private static String describe(Map<DistributionTarget, Collection<FeatureCompatibility>> incompatibleFeatures)
   {
      StringBuilder distributions = new StringBuilder();
      for (DistributionTarget target : incompatibleFeatures.keySet())
      {
         if (distributions.length() > 0)
         {
            distributions.append(", ");
         }
         distributions.append(target.getDistributionName()).append(' ').append(target.getDistributionVersion());
      }
      return distributions.toString();
   }
}
