package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.PlatformInfoHelper;

import java.util.Collections;

/**
 * The services an operation on components works with, for one variable namespace (a
 * component's). A holder made for a namespace shares the services of its parent.
 */
public class ServiceHolder
{
   private final String _namespace;
   private final VariableResolverService _variableResolverService;
   private final RuleEvaluationService _ruleEvaluationService;
   private final PlatformService _platformService;

   /**
    * Creates the services for the global namespace and the platform of the running JVM.
    */
   public ServiceHolder()
   {
      _namespace = null;
      _variableResolverService = VariableResolverService.getVariableResolverService();
      _ruleEvaluationService = new RuleEvaluationService(_variableResolverService);
      _platformService = new PlatformService(
         Collections.singleton(PlatformInfoHelper.getInstance().getCurrentPlatformId()));
   }

   /**
    * Creates the services for a namespace, sharing those of the parent.
    *
    * @param parent the holder whose services are shared
    * @param namespace the variable namespace
    */
   public ServiceHolder(ServiceHolder parent, String namespace)
   {
      _namespace = namespace;
      _variableResolverService = parent._variableResolverService;
      _ruleEvaluationService = parent._ruleEvaluationService;
      _platformService = parent._platformService;
   }

   /**
    * @return the variable namespace, null for the global one
    */
   public String getNamespace()
   {
      return _namespace;
   }

   /**
    * @return the session variables
    */
   public VariableResolverService getVariableResolverService()
   {
      return _variableResolverService;
   }

   /**
    * @return the evaluator of file group and file rules
    */
   public RuleEvaluationService getRuleEvaluationService()
   {
      return _ruleEvaluationService;
   }

   /**
    * @return the platforms the operation is for
    */
   public PlatformService getPlatformService()
   {
      return _platformService;
   }
}
