package com.oracle.cie.gdr.merger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entries of the jars being merged, by name. Entries of the same name from several jars are
 * a conflict, which a file conflict resolver settles by removing entries until at most one is
 * left.
 */
public class EntryDescriptorCollection
{
   /**
    * Insertion order keeps names in first-seen order, which getEntries, getConflicts and
    * getConflict all follow.
    */
   private final Map<String, List<EntryDescriptor>> _entries = new LinkedHashMap<String, List<EntryDescriptor>>();

   /**
    * @param entry an entry to merge
    */
   public void add(EntryDescriptor entry)
   {
      String name = entry.getEntry().getName();
      List<EntryDescriptor> sameName = _entries.get(name);
      if (sameName == null)
      {
         sameName = new ArrayList<EntryDescriptor>();
         _entries.put(name, sameName);
      }
      // No duplicate check: adding the same descriptor twice puts its name in conflict with
      // itself.
      sameName.add(entry);
   }

   /**
    * Removes entries, the ones a resolver does not keep.
    *
    * @param entries the entries to remove
    */
   public void remove(Collection<EntryDescriptor> entries)
   {
      for (EntryDescriptor entry : entries)
      {
         String name = entry.getEntry().getName();
         List<EntryDescriptor> sameName = _entries.get(name);
         if (sameName != null)
         {
            // Removes the first element equal to the entry, which here means the same object. A
            // descriptor not held is ignored.
            sameName.remove(entry);
            if (sameName.isEmpty())
            {
               // Dropping the empty list removes the name entirely, so it appears neither as an
               // entry nor as a conflict.
               _entries.remove(name);
            }
         }
      }
   }

   /**
    * @return the entries without a conflict, in the order added
    */
   public Collection<EntryDescriptor> getEntries()
   {
      List<EntryDescriptor> entries = new ArrayList<EntryDescriptor>();
      for (List<EntryDescriptor> sameName : _entries.values())
      {
         // Names still in conflict are left out. Every conflict must be settled before all names
         // appear, and a name whose entries were all removed never appears.
         if (sameName.size() == 1)
         {
            entries.add(sameName.get(0));
         }
      }
      return entries;
   }

   /**
    * @return the names of the entries in conflict
    */
   public Set<String> getConflicts()
   {
      Set<String> conflicts = new LinkedHashSet<String>();
      for (Map.Entry<String, List<EntryDescriptor>> entry : _entries.entrySet())
      {
         if (entry.getValue().size() > 1)
         {
            conflicts.add(entry.getKey());
         }
      }
      return conflicts;
   }

   /**
    * @return the entries of the first name in conflict (a copy), or an empty list if there is none
    */
   public List<EntryDescriptor> getConflict()
   {
      for (List<EntryDescriptor> sameName : _entries.values())
      {
         if (sameName.size() > 1)
         {
            // A copy, so a resolver can pass it to remove while the held list shrinks.
            return new ArrayList<EntryDescriptor>(sameName);
         }
      }
      return new ArrayList<EntryDescriptor>();
   }
}
