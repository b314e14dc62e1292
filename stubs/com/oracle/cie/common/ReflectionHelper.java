/*
 * Stand-in for the outside com.oracle.cie.common.ReflectionHelper (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of classes that are only known by name, so that the caller does not need them to
 * compile. A failure of the called method is thrown as it is.
 */
public class ReflectionHelper
{
   /**
    * Calls a static method.
    *
    * @param types the parameter types, null for none
    * @param args the arguments, null for none
    * @param classLoader the loader of the class, null for the one of this class
    * @return what the method returns
    */
   public static Object processStaticMethod(String className, String methodName, Class<?>[] types, Object[] args,
                                            ClassLoader classLoader)
      throws Exception
   {
      Class<?> cls = Class.forName(className, true, classLoader != null ? classLoader
                                                                          : ReflectionHelper.class.getClassLoader());
      return invoke(cls.getMethod(methodName, types != null ? types : new Class<?>[0]), null, args);
   }

   /**
    * Calls a method of an object.
    *
    * @param className the class declaring the method (or one it inherits)
    * @param target the object
    * @param types the parameter types, null for none
    * @param args the arguments, null for none
    * @return what the method returns
    */
   public static Object process(String className, Object target, String methodName, Class<?>[] types, Object[] args)
      throws Exception
   {
      Class<?> cls = Class.forName(className, true, target.getClass().getClassLoader());
      return invoke(cls.getMethod(methodName, types != null ? types : new Class<?>[0]), target, args);
   }

   private static Object invoke(Method method, Object target, Object[] args) throws Exception
   {
      try
      {
         return method.invoke(target, args != null ? args : new Object[0]);
      }
      catch (InvocationTargetException e)
      {
         Throwable cause = e.getCause();
         if (cause instanceof Exception)
            throw (Exception) cause;
         throw e;
      }
   }
}
