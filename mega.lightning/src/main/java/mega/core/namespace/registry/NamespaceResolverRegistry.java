/*
 * Picks one contribution to the mega.namespaceResolver extension point on every call and forwards
 * the INamespaceResolver request to it. Contributions are ordered by descending priority, and the
 * first whose enablement expression evaluates to TRUE, with the project as default variable, is
 * chosen. Parsed expressions and created resolver instances are cached per configuration element
 * in Guava caches and reused across calls, while the list of contributions is re-read from the
 * extension registry every time.
 */
package mega.core.namespace.registry;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import mega.core.errorhandling.SFDCStatus;
import mega.core.namespace.INamespaceResolver;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class NamespaceResolverRegistry implements INamespaceResolver {

	/**
	 * A missing or non-numeric priority attribute makes parseInt throw, which leaves the default
	 * of 1; for priorities 5, none and 3 the order becomes 5, 3, 1.
	 */
	private static int getPriority(IConfigurationElement e) {
		int priority = 1;
		try {
			priority = Integer.parseInt(e.getAttribute("priority"));
		} catch (Exception e1) {

		}
		return priority;
	}

	/**
	 * Holds one resolver instance per contribution; an empty Optional records a class that is not
	 * an INamespaceResolver, so it is not created again.
	 */
	private Cache<IConfigurationElement, Optional<INamespaceResolver>> classCache = CacheBuilder.newBuilder().build();

	/**
	 * Holds the parsed enablement expression per contribution; an empty Optional is cached when
	 * there is not exactly one enablement child.
	 */
	private Cache<IConfigurationElement, Optional<Expression>> enablementCache = CacheBuilder.newBuilder().build();

	private static IExtensionRegistry registry = Platform.getExtensionRegistry();

	@Override
	public String getNamespace(IProject project, IPath file) {
		INamespaceResolver resolver = getEnabledExtension("mega.namespaceResolver", project);
		return resolver.getNamespace(project, file);
	}

	@Override
	public String aliasToNamespace(IProject project, String alias) {
		INamespaceResolver resolver = getEnabledExtension("mega.namespaceResolver", project);
		return resolver.aliasToNamespace(project, alias);
	}

	@Override
	public String namespaceToAlias(IProject project, String namespace) {
		INamespaceResolver resolver = getEnabledExtension("mega.namespaceResolver", project);
		return resolver.namespaceToAlias(project, namespace);
	}

	@Override
	public List<String> getAliases(IProject project) {
		INamespaceResolver resolver = getEnabledExtension("mega.namespaceResolver", project);
		return resolver.getAliases(project);
	}


	/**
	 * Selection runs before instantiation, so only the chosen contribution's class is ever created
	 * here.
	 */
	private INamespaceResolver getEnabledExtension(String extPt, Object context) {
		IConfigurationElement[] config = registry.getConfigurationElementsFor(extPt);
		IConfigurationElement selected = getEnabledElement(context, config);

		try {
			// The loader runs only on a cache miss, so createExecutableExtension is called once
			// per element and later calls get the same instance.
			Optional<INamespaceResolver> optional = classCache.get(selected, () -> {
				Object ext = selected.createExecutableExtension("class");
				if (ext instanceof INamespaceResolver) {
					return Optional.of((INamespaceResolver) ext);
				} else {
					return Optional.empty();
				}
			});
			// A cached empty Optional makes every later call for that element throw again.
			return optional.orElseThrow(() -> new RuntimeException("Namespace resolver doesn't implement INamespaceResolver"));
		} catch (ExecutionException e) {
			throw  new RuntimeException("impossible");
		}

	}

	private IConfigurationElement getEnabledElement(Object context,
			IConfigurationElement[] config) {
		IConfigurationElement selectedElement = Arrays
			.stream(config)
			.sorted(Comparator.comparing(NamespaceResolverRegistry::getPriority).reversed())
			.filter(c -> {
				// The stream is lazy and findFirst stops at the first match, so lower-priority
				// contributions are never evaluated once one is enabled.
				Expression expr = get(enablementCache, c, () -> {
						IConfigurationElement[] enablement = c.getChildren("enablement");
						// With zero or several enablement children the loader yields empty, and
						// get then throws, ending the whole lookup instead of skipping this
						// element.
						if (enablement.length == 1) {
							return Optional.of(ExpressionConverter.getDefault().perform(enablement[0]));
						} else {
							return Optional.empty();
						}
					});
				return eval(context, expr);
			})
			.findFirst()
			.orElseThrow(() -> new RuntimeException(
					"Could not find namespace resolver."));
		return selectedElement;
	}

	private boolean eval(Object context, Expression expr) {
		try {
			// The context has no parent, and the project passed in becomes the default variable
			// that the expression tests.
			EvaluationResult result = expr.evaluate(new EvaluationContext(null, context));
			// Only TRUE enables; FALSE and NOT_LOADED both count as disabled.
			if (result != EvaluationResult.TRUE) {
				return false;
			} else {
				return true;
			}
		} catch (CoreException e) {
			// An expression that fails to evaluate is logged and treated as disabled, so the
			// search moves on to the next contribution.
			SFDCStatus.log("Could not eval expression", e);
			return false;
		}
	}

	/**
	 * Shared cache lookup: the loader fills the cache on a miss, and an empty result is turned
	 * into a RuntimeException for the caller.
	 */
	private <T, K> T get(Cache<K, Optional<T>> cache, K key,
			Callable<? extends Optional<T>> loader) {
		try {
			Optional<T> optional = cache.get(key, loader);
			return optional
				.orElseThrow(() -> new RuntimeException("Could get cached expression"));
		} catch (ExecutionException e) {
			throw  new RuntimeException("impossible");
		}
	}
}
