package com.oracle.cie.gdr.dependency;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.TVertex;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Collection;
import java.util.Collections;

/**
 * A feature set cannot be selected: some of its prerequisites are not among the known feature
 * sets, or it or its prerequisites conflict with selected or installed feature sets. A conflict is
 * another version of the same, single-version feature set.
 */
public class FeatureSelectionConflictException extends DependencyException
{
   /**
    * Fixed so that serialized instances stay readable as long as the fields keep their form.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The four collections are stored as given, not copied, so later changes by the caller show
    * through the getters.
    */
   private final Collection<TVertex> _unresolvedPrereqs;
   private final Collection<FeatureSet> _selfConflicts;
   private final Collection<FeatureSet> _installedConflicts;
   private final Collection<FeatureSet> _prereqsConflictingWithInstalled;

   /**
    * @param message the description of the failure
    * @param unresolvedPrereqs the vertices of the prerequisites no known feature set meets; the
    *           key of each is a {@link com.oracle.cie.dependency.VKey}
    * @param selfConflicts the selected feature sets the feature set or its prerequisites conflict
    *           with
    * @param installedConflicts the installed feature sets the feature set conflicts with
    * @param prereqsConflictingWithInstalled the prerequisites that conflict with installed
    *           feature sets
    */
   public FeatureSelectionConflictException(String message, Collection<TVertex> unresolvedPrereqs,
                                            Collection<FeatureSet> selfConflicts,
                                            Collection<FeatureSet> installedConflicts,
                                            Collection<FeatureSet> prereqsConflictingWithInstalled)
   {
      // Only the message is kept; no cause is attached.
      super(message);
      _unresolvedPrereqs = unresolvedPrereqs;
      _selfConflicts = selfConflicts;
      _installedConflicts = installedConflicts;
      _prereqsConflictingWithInstalled = prereqsConflictingWithInstalled;
   }

   /**
    * @return the vertices of the prerequisites no known feature set meets (unmodifiable); the key
    *         of each is a {@link com.oracle.cie.dependency.VKey}
    */
   public Collection<TVertex> getUnresolvedPrereqs()
   {
      // An unmodifiable view, not a copy; a null collection given to the constructor makes each
      // getter throw a NullPointerException.
      return Collections.unmodifiableCollection(_unresolvedPrereqs);
   }

   /**
    * @return the selected feature sets the feature set or its prerequisites conflict with
    *         (unmodifiable)
    */
   public Collection<FeatureSet> getSelfConflicts()
   {
      return Collections.unmodifiableCollection(_selfConflicts);
   }

   /**
    * @return the installed feature sets the feature set conflicts with (unmodifiable)
    */
   public Collection<FeatureSet> getInstalledConflicts()
   {
      return Collections.unmodifiableCollection(_installedConflicts);
   }

   /**
    * @return the prerequisites that conflict with installed feature sets (unmodifiable)
    */
   public Collection<FeatureSet> getPrereqsConflictingWithInstalled()
   {
      return Collections.unmodifiableCollection(_prereqsConflictingWithInstalled);
   }
}
