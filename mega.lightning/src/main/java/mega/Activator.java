package mega;

import mega.core.index.AuraWorkspace;
import mega.core.namespace.registry.NamespaceResolverRegistry;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for this plugin.
 */
public class Activator extends AbstractUIPlugin implements BundleActivator {
	// The plug-in ID
	public static final String PLUGIN_ID = "mega.lightning";

	// The shared instance
	private static Activator plugin;

	private BundleContext context;
	private NamespaceResolverRegistry nsresolver;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		this.context = context;
		// The shared instance is set only here, so getDefault returns null before start has run
		// and again after stop.
		Activator.plugin = this;
		// A fresh registry is made on every start; getNamespaceResolver returns null until then.
		nsresolver = new NamespaceResolverRegistry();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Index shutdown runs while the shared instance is still set, and only then is it cleared.
		AuraWorkspace.shutdown();
		Activator.plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return Activator.plugin;
	}

	public BundleContext getContext() {
		return context;
	}

	/**
	 * Override: This must not be used!
	 */
	@Override
	public ImageRegistry getImageRegistry() {
		throw new UnsupportedOperationException("Don't use this");
	}

	public NamespaceResolverRegistry getNamespaceResolver() {
		return nsresolver;
	}
}
