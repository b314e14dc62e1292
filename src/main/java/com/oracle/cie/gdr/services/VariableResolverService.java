package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.ObjectStoreValueNotFoundException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables of an installation or packaging session. Global variables are shared by all;
 * each namespace (a component's) has its own variables, and sees the global ones it does not
 * define. The values are kept in the object stores of {@link ObjectStoreManager}, one per namespace,
 * so the string substitution engine works on the same values.
 *
 * <p>A text refers to a variable as {@code ${NAME}} or {@code %NAME%}.</p>
 */
public class VariableResolverService
{
   /** The object store name of the global variables. */
   private static final String GLOBAL_NAMESPACE = "com.oracle.cie.gdr.global";

   /**
    * Group 1 takes any name without '}' in ${NAME}. Group 2 takes %NAME% only with letters,
    * digits, '_', '.' or '-', so "50% of 60%" has no reference.
    */
   private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}|%([A-Za-z0-9_.\\-]+)%");

   /**
    * One instance per JVM. The private constructor makes this the only one, so all sessions share
    * these definitions.
    */
   private static final VariableResolverService _instance = new VariableResolverService();

   /**
    * Holds global definitions only; addVariable(namespace, ...) stores values but keeps no
    * definition.
    */
   private final Map<String, Variable> _globalVariables = new LinkedHashMap<String, Variable>();
   /** namespaces whose object store has been linked to the global one */
   private final Set<String> _linkedNamespaces = new HashSet<String>();

   private VariableResolverService()
   {
   }

   /**
    * @return the variables of this session
    */
   public static VariableResolverService getVariableResolverService()
   {
      return _instance;
   }

   /**
    * @param name a global variable name
    * @return its value, or null if it is not set
    */
   public String get(String name)
   {
      return get(null, name);
   }

   /**
    * @param namespace a namespace, null for the global variables
    * @param name a variable name
    * @return the value in the namespace, else the global value, or null if neither is set
    */
   public String get(String namespace, String name)
   {
      String value = null;
      // A namespace value wins, even an empty one; only null falls back.
      if (namespace != null)
         value = getValue(ObjectStoreManager.getObjectStore(namespace), name);
      // The global fallback is done here because stores obtained straight from ObjectStoreManager
      // may not be linked to the global store.
      return (value != null) ? value : getValue(ObjectStoreManager.getObjectStore(GLOBAL_NAMESPACE), name);
   }

   private static String getValue(IObjectStore store, String name)
   {
      try
      {
         return store.getValue(name);
      }
      catch (ObjectStoreValueNotFoundException e)
      {
         // An absent value is reported as null; every caller treats null as unset.
         return null;
      }
   }

   /**
    * @param namespace a namespace, null for the global variables
    * @param name a variable name
    * @param value its value
    */
   public void set(String namespace, String name, String value)
   {
      // A null namespace maps to the global store.
      ObjectStoreManager.getObjectStore(namespace == null ? GLOBAL_NAMESPACE : namespace).store(name, value);
   }

   /**
    * Replaces the variable references in a text; references to unset variables are kept.
    *
    * @param namespace the namespace the text belongs to, null for the global variables
    * @param text the text, may be null
    * @return the text with the references replaced
    */
   public String substitute(String namespace, String text)
   {
      return substitute(namespace, text, false);
   }

   /**
    * Replaces the variable references in a text.
    *
    * @param namespace the namespace the text belongs to, null for the global variables
    * @param text the text, may be null
    * @param validate true to fail on a reference to an unset variable; false to keep such references
    * @return the text with the references replaced
    * @throws ObjectStoreValueNotFoundException when validating and a referenced variable is not set
    */
   public String substitute(String namespace, String text, boolean validate) throws ObjectStoreValueNotFoundException
   {
      if (text == null)
         return null;
      Matcher matcher = REFERENCE.matcher(text);
      // appendReplacement takes a StringBuffer on the older Java APIs.
      StringBuffer result = new StringBuffer();
      while (matcher.find())
      {
         // Exactly one group matches: 1 for ${NAME}, 2 for %NAME%.
         String name = (matcher.group(1) != null) ? matcher.group(1) : matcher.group(2);
         String value = get(namespace, name);
         if (value == null)
         {
            if (validate)
               throw new ObjectStoreValueNotFoundException("The variable " + name + " used in \"" + text
                                                           + "\" is not set"
                                                           + (namespace == null ? "" : " in namespace " + namespace));
            // The reference is kept as written, in the same syntax.
            value = matcher.group();
         }
         // Values are quoted, so '$' or '\' in them is literal; a value such as "$1" would
         // otherwise be read as a group reference. Substituted values are not scanned again, so a
         // value holding a reference keeps it.
         matcher.appendReplacement(result, Matcher.quoteReplacement(value));
      }
      matcher.appendTail(result);
      return result.toString();
   }

   /**
    * @return the object store of the global variables, which the namespaces' stores fall back to
    */
   public IObjectStore getGlobalObjectStore()
   {
      return getObjectStore(GLOBAL_NAMESPACE);
   }

   /**
    * The object store of a namespace, for the string substitution engine: it falls back to the
    * global variables.
    *
    * @param namespace a namespace
    * @return its object store
    */
   public synchronized IObjectStore getObjectStore(String namespace)
   {
      IObjectStore store = ObjectStoreManager.getObjectStore(namespace);
      // add is true only the first time, so each namespace is linked once. The global store is
      // never backed by itself, which would loop. The lock guards the HashSet.
      if (_linkedNamespaces.add(namespace) && !GLOBAL_NAMESPACE.equals(namespace))
         store.setBackingStore(ObjectStoreManager.getObjectStore(GLOBAL_NAMESPACE));
      return store;
   }

   /**
    * @param name a global variable name
    * @return the global variable definition, or null if none was added
    */
   public synchronized Variable getVariable(String name)
   {
      return _globalVariables.get(name);
   }

   /**
    * Adds a global variable definition and sets its value.
    *
    * @param variable the variable
    */
   public synchronized void addVariable(Variable variable)
   {
      // A later definition with the same name replaces the earlier one. A null value records the
      // definition but keeps any value already set.
      _globalVariables.put(variable.getName(), variable);
      if (variable.getValue() != null)
         set(null, variable.getName(), variable.getValue());
   }

   /**
    * Sets the value of a variable definition in a namespace.
    *
    * @param namespace the namespace
    * @param variable the variable
    */
   public void addVariable(String namespace, Variable variable)
   {
      // Only the value is stored; the namespace definition is not kept.
      if (variable.getValue() != null)
         set(namespace, variable.getName(), variable.getValue());
   }

   /**
    * Sets global variables.
    *
    * @param variables the names and values of the variables, may be null
    */
   public void set(Map<String, String> variables)
   {
      if (variables != null)
      {
         for (Map.Entry<String, String> variable : variables.entrySet())
            set(null, variable.getKey(), variable.getValue());
      }
   }

   /**
    * Resolves the value of a variable of a component being installed, in the component's
    * namespace (the global one for a global variable): the value set for the variable (in the
    * namespace, else globally) or else the definition's, with its references to other variables
    * replaced. The resolved value is stored in the namespace.
    *
    * @param variable the variable of one of the installer's components
    * @param installer the installer
    * @return the resolved value
    * @throws GdrException the value refers to a variable that is not set
    */
   public String resolveVariableValue(Variable variable, Installer installer) throws GdrException
   {
      String namespace = null;
      if (!variable.isGlobal())
      {
         // No break: if several components define the variable, the last one's namespace wins.
         // With no match it stays global.
         for (Component component : installer.getComponents())
         {
            for (Variable componentVariable : component.getVariables())
            {
               if (componentVariable.isVariableEqual(variable))
                  namespace = component.getNamespace();
            }
         }
      }
      // A value already set, for example by the user, beats the definition's default.
      String value = get(namespace, variable.getName());
      try
      {
         // If neither a set value nor a default exists, substitute returns null and nothing is
         // stored.
         value = substitute(namespace, value != null ? value : variable.getValue(), true);
      }
      catch (ObjectStoreValueNotFoundException e)
      {
         throw new GdrException("Unable to resolve the variable " + variable.getName(), e);
      }
      if (value != null)
         set(namespace, variable.getName(), value);
      return value;
   }
}
