/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.apis.Inputs (not served by any
 * registry): parses the command line of the tools.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inputs of a tool: a command line of options, {@code -name value} or flags {@code -name},
 * among them one flag naming the operation mode, which decides the valid options. {@code -help}
 * asks for help.
 */
public class Inputs
{
   /** The flags of the operation modes, with their valid valued options and flags. */
   private static final Map<String, String[][]> OPERATION_MODES = new LinkedHashMap<String, String[][]>();

   static
   {
      OPERATION_MODES.put("regenerateLibraries",
                          new String[][] { { "oracleHome", "patchID", "modifiedFiles", "libraryType", "logLevel" },
                                           { "query" } });
   }

   private static final String HELP = "help";

   private final Options _options = new Options();
   private final List<String> _errorMessages = new ArrayList<String>();
   private boolean _helpRequested;
   private String _operationMode;

   public Options getOptions()
   {
      return _options;
   }

   public boolean isHelpRequested()
   {
      return _helpRequested;
   }

   /**
    * @return the operation mode of the last parsed command line, or null if it named none known
    */
   public OperationModeType getOperationModeType()
   {
      for (OperationModeType type : OperationModeType.values())
         if (type.getFlag().equals(_operationMode))
            return type;
      return null;
   }

   /**
    * @return the errors of the last parse, separated by "; "
    */
   public String getErrorMessages()
   {
      return String.join("; ", _errorMessages);
   }

   /**
    * Parses a command line. The valid options are those of the operation mode flag it holds.
    *
    * @param failOnError true to throw on the first error, false to collect the errors
    * @return true if there was no error
    * @throws InputHandlerException on an error, with {@code failOnError}
    */
   public boolean parseCommandLineArgs(String[] args, boolean failOnError) throws InputHandlerException
   {
      _errorMessages.clear();
      _helpRequested = false;
      _options.getValidOptions().clear();
      List<String> arguments = Arrays.asList(args);
      String mode = null;
      for (String argument : arguments)
      {
         if (argument.startsWith("-") && OPERATION_MODES.containsKey(argument.substring(1)))
         {
            if (mode != null)
               error("More than one operation mode: -" + mode + " and " + argument, failOnError);
            mode = argument.substring(1);
         }
      }
      _operationMode = mode;
      if (mode == null)
         error("No operation mode given; one of " + OPERATION_MODES.keySet(), failOnError);
      else
      {
         for (String name : OPERATION_MODES.get(mode)[0])
            _options.getValidOptions().put(name, new Option(false));
         for (String name : OPERATION_MODES.get(mode)[1])
            _options.getValidOptions().put(name, new Option(true));
      }

      for (int i = 0; i < arguments.size(); i++)
      {
         String argument = arguments.get(i);
         String name = argument.startsWith("-") ? argument.substring(1) : null;
         if (name == null)
            error("Unexpected argument " + argument, failOnError);
         else if (name.equals(mode))
            continue;
         else if (name.equals(HELP))
            _helpRequested = true;
         else if (!_options.getValidOptions().containsKey(name))
            error("Unknown option " + argument, failOnError);
         else
         {
            Option option = _options.getValidOptions().get(name);
            if (option.isFlag())
               option.setValue(Boolean.TRUE);
            else if (i + 1 < arguments.size() && !isOption(arguments.get(i + 1)))
               option.setValue(arguments.get(++i));
            else
               error("The option " + argument + " needs a value", failOnError);
         }
      }
      return _errorMessages.isEmpty();
   }

   private static boolean isOption(String argument)
   {
      return argument.startsWith("-") && argument.length() > 1 && !Character.isDigit(argument.charAt(1));
   }

   private void error(String message, boolean fail) throws InputHandlerException
   {
      if (fail)
         throw new InputHandlerException(message, null);
      _errorMessages.add(message);
   }
}
