package mega.ui.editors.hyperlinks;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * A hyperlink from markup to something of the project that holds the markup file.
 * {@link AuraHyperlinkDetector} shows only the links whose target {@link #exists()}.
 */
public abstract class AuraAbstractHyperlink implements IHyperlink {

	protected IProject project;

	public AuraAbstractHyperlink(IProject project) {
		this.project = project;
	}

	/**
	 * Whether the target can be opened. Links that can tell override this; the others are always
	 * shown.
	 */
	public boolean exists() {
		return true;
	}

	/**
	 * No type label: a list of several links shows their hyperlink texts.
	 */
	@Override
	public String getTypeLabel() {
		return null;
	}
}
