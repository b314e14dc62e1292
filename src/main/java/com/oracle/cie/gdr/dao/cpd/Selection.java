package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;

import java.util.regex.Pattern;

/**
 * A selection of paths by name, wildcard and/or regular expression. Each criterion that is given
 * must match, either the whole path or its last segment; a selection without criteria selects
 * every path.
 */
public class Selection extends AbstractDataHandlerWrapper
{
   public Selection(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the exact name selected, or null
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @param name the exact name selected; null removes it
    */
   public void setName(String name)
   {
      setAttribute("name", name);
   }

   /**
    * @return the wildcard ('*' and '?') pattern selected, or null
    */
   public String getWildcard()
   {
      return getStringAttribute("wildcard");
   }

   /**
    * @param wildcard the wildcard pattern selected; null removes it
    */
   public void setWildcard(String wildcard)
   {
      setAttribute("wildcard", wildcard);
   }

   /**
    * @return the regular expression selected, or null
    */
   public String getRegex()
   {
      return getStringAttribute("regex");
   }

   /**
    * @param regex the regular expression selected; null removes it
    */
   public void setRegex(String regex)
   {
      setAttribute("regex", regex);
   }

   /**
    * @param value a path, with '/' or '\' separators
    * @return true if every criterion of this selection matches the path
    */
   public boolean matches(String value)
   {
      // A null path never matches, not even a selection without criteria.
      if (value == null)
      {
         return false;
      }
      // Backslashes become '/' so Windows paths match patterns written with '/'. Name and wildcard
      // get the same treatment; the regex does not, since its backslashes are escapes.
      String path = value.replace('\\', '/');
      String name = getName();
      // Blank criteria are skipped. The name is quoted so that '.' is literal: "a.jar" does not
      // match "axjar".
      if (!StringUtil.isNullOrEmpty(name, true) &&
          !matchesPath(path, Pattern.quote(name.trim().replace('\\', '/'))))
      {
         return false;
      }
      String wildcard = getWildcard();
      if (!StringUtil.isNullOrEmpty(wildcard, true) &&
          !matchesPath(path, toRegex(wildcard.trim().replace('\\', '/'))))
      {
         return false;
      }
      String regex = getRegex();
      // The regex is used as written, only trimmed; an invalid pattern throws
      // PatternSyntaxException on every call.
      if (!StringUtil.isNullOrEmpty(regex, true) && !matchesPath(path, regex.trim()))
      {
         return false;
      }
      return true;
   }

   /**
    * @return true if the regular expression matches the whole path or its last segment
    */
   private static boolean matchesPath(String path, String regex)
   {
      // This is a full match, not a find: "lib/a.jar" fails against "a.jar" here and succeeds on
      // its last segment below.
      if (path.matches(regex))
      {
         return true;
      }
      // A trailing slash is dropped so that the directory path "lib/ext/" has the last segment
      // "ext".
      String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
      int slash = trimmed.lastIndexOf('/');
      // Without a slash there is no separate segment; the whole path was already tried.
      return (slash > -1) && trimmed.substring(slash + 1).matches(regex);
   }

   /**
    * @return the regular expression of a wildcard pattern
    */
   private static String toRegex(String wildcard)
   {
      StringBuilder regex = new StringBuilder();
      StringBuilder literal = new StringBuilder();
      for (char c : wildcard.toCharArray())
      {
         if ((c == '*') || (c == '?'))
         {
            if (literal.length() > 0)
            {
               regex.append(Pattern.quote(literal.toString()));
               literal.setLength(0);
            }
            regex.append((c == '*') ? ".*" : ".");
         }
         else
         {
            literal.append(c);
         }
      }
      if (literal.length() > 0)
      {
         regex.append(Pattern.quote(literal.toString()));
      }
      return regex.toString();
   }
}
