/*
 * Supplies the English texts of GDR's messages as a list resource bundle keyed by message id or
 * label key; NLS looks a key up and, for a numbered id, formats the text with MessageFormat and
 * prefixes it with GDR- and the id.
 */
package com.oracle.cie.gdr.common;

import java.util.ListResourceBundle;

/**
 * The English texts of GDR's published messages and labels, read through {@link NLS}. Message
 * texts use {@link java.text.MessageFormat} placeholders.
 */
public class GdrMessages extends ListResourceBundle
{
   /**
    * Each row pairs a key with its text, and the numbered keys are the published message ids.
    * Placeholders are filled by argument index, e.g. 26001 with (x, 1.0, p, /h) gives "Component x
    * 1.0 of patch p is not installed in the Oracle home /h." Message 26007 uses {3} after {1} and
    * {2}, and 70016 names {1} before {0}, so callers must pass arguments by index rather than by
    * where they appear in the text.
    */
   private static final Object[][] CONTENTS = {
      // Checking a patch against a home (PatchHandlerImpl)
      {"PatchHandlerImpl.patch.level", "patch level"},
      {"26001", "Component {0} {1} of patch {2} is not installed in the Oracle home {3}."},
      {"26002", "The installed component {0} {1} does not match the version {2} of the component in patch {3}."},
      {"26003", "The installed component {0} {1} is already at or above the version {2} of patch {3}: no processing is required."},
      {"26004", "Component {0} {1} in the Oracle home {2} will be upgraded to {3} by patch {4}."},
      {"26005", "Component {0} {1} matches the version {2} of the component in the Oracle home {3} and will be patched by patch {4}."},
      {"26006", "Component {0} {1} was not changed by patch {2} in the Oracle home {3}."},
      {"26007", "The patch level of component {0} in the Oracle home {3} does not match the level {1} of patch {2}."},
      {"26008", "Component {0} {1} in the Oracle home {2} was changed again by the later patches {3}: patch {4} cannot be rolled back."},
      {"26009", "Feature sets of component {0} {1} in the Oracle home {2} were changed again by the later patches {3}: patch {4} cannot be rolled back."},
      {"26010", "Component {0} {1} will be rolled back by patch {2} in the Oracle home {3}."},
      // Processing a patch (PatchHandlerImpl)
      {"70001", "No Oracle home was given to the patch handler."},
      {"70002", "No patch was given to the patch handler."},
      {"70003", "The patch cannot be processed, these components failed the checks: {0}"},
      {"70005", "Failed to apply the update patches to the inventory of the Oracle home {0}."},
      {"70006", "Failed to roll back the update patch from the inventory of the Oracle home {0}."},
      {"70007", "Failed to apply the distribution upgrades of the patch to the Oracle home {0}."},
      {"70008", "Failed to apply the feature set upgrades of the patch to the Oracle home {0}."},
      {"70009", "Failed to apply the component upgrades of the patch to the Oracle home {0}."},
      {"70010", "Failed to roll back the distribution upgrades of the patch from the Oracle home {0}."},
      {"70011", "Failed to roll back the feature set upgrades of the patch from the Oracle home {0}."},
      {"70012", "Failed to roll back the component upgrades of the patch from the Oracle home {0}."},
      {"70016", "Failed to run the string substitutions of patch {1} in the Oracle home {0}."},
      {"70017", "Failed to analyze the metadata of the patch for the Oracle home {0}."},
   };

   /**
    * ListResourceBundle calls this once, on the first lookup, and caches the pairs in its own map,
    * so later changes to CONTENTS are not seen.
    */
   @Override
   protected Object[][] getContents()
   {
      return CONTENTS;
   }
}
