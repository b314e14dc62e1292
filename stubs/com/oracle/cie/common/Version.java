/*
 * Stand-in for the outside com.oracle.cie.common.Version (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common;

import java.math.BigInteger;

/**
 * A dotted version such as {@code 12.2.1.0.0}. Versions compare part by part (parts are split at
 * '.', '-' and '_'; numeric parts compare as numbers, others as text); missing parts count as 0,
 * so {@code 1.0} equals {@code 1.0.0}.
 */
public class Version implements Comparable<Version>
{
   private final String _version;
   private final String[] _parts;

   public Version(String version)
   {
      _version = version;
      _parts = version.trim().split("[._-]");
   }

   public int compareTo(Version other)
   {
      for (int i = 0; i < Math.max(_parts.length, other._parts.length); i++)
      {
         String a = i < _parts.length ? _parts[i] : "0";
         String b = i < other._parts.length ? other._parts[i] : "0";
         int c;
         if (a.matches("\\d+") && b.matches("\\d+"))
            c = new BigInteger(a).compareTo(new BigInteger(b));
         else
            c = a.compareTo(b);
         if (c != 0)
            return c;
      }
      return 0;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof Version && compareTo((Version) o) == 0;
   }

   @Override
   public int hashCode()
   {
      // trailing zero parts do not count, as in equals
      int n = _parts.length;
      while (n > 0 && _parts[n - 1].matches("0+"))
         n--;
      int hash = 1;
      for (int i = 0; i < n; i++)
         hash = 31 * hash + (_parts[i].matches("\\d+") ? new BigInteger(_parts[i]).hashCode() : _parts[i].hashCode());
      return hash;
   }

   @Override
   public String toString()
   {
      return _version;
   }
}
