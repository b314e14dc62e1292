package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.PlatformInfoHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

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
    * Not final: it is created lazily by getRepositoryService.
    */
   private RepositoryService _repositoryService;

   /**
    * Creates the services for the global namespace and the platform of the running JVM.
    */
   public ServiceHolder()
   {
      _namespace = null;
      _variableResolverService = VariableResolverService.getVariableResolverService();
      _ruleEvaluationService = new RuleEvaluationService(_variableResolverService);
      // Only the platform of the running JVM.
      _platformService = new PlatformService(
         Collections.singleton(PlatformInfoHelper.getInstance().getCurrentPlatformId()));
   }

   /**
    * Creates the services for the global namespace and the given platforms.
    *
    * @param platforms the OUI ids of the platforms the operation is for; null or empty for the
    *           platform of the running JVM
    * @param locales the ids of the locales the operation is for (the services do not depend on
    *           them), may be null
    * @param variables global variables to set, may be null
    */
   public ServiceHolder(Set<Integer> platforms, Set<Integer> locales, Map<String, String> variables)
   {
      _namespace = null;
      _variableResolverService = VariableResolverService.getVariableResolverService();
      // This is the JVM-wide singleton, so these variables become visible to every holder and
      // session, not just this one.
      _variableResolverService.set(variables);
      _ruleEvaluationService = new RuleEvaluationService(_variableResolverService);
      // A null or empty set means the platform of the running JVM.
      _platformService = new PlatformService((platforms == null || platforms.isEmpty())
         ? Collections.singleton(PlatformInfoHelper.getInstance().getCurrentPlatformId()) : platforms);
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
      // Only these three services are shared. The repository service is not shared: each holder,
      // including a namespace one, creates its own on first use.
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

   /**
    * @return the access to the artifact repositories, made on first use
    */
   public synchronized RepositoryService getRepositoryService()
   {
      // Synchronized, so concurrent first calls still create only one repository service per
      // holder.
      if (_repositoryService == null)
      {
         _repositoryService = new RepositoryService(_variableResolverService);
      }
      return _repositoryService;
   }
}
