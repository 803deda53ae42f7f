/*
 * Opens an Aura event definition that the AuraWorkspace index finds by its "namespace:name" full
 * name. The constructors accept either the two parts or one full name split on the colon. open
 * rebuilds the key and looks the element up. It adapts the element first to an IResource and then
 * to an IFile for FileUtil.openFile, and does nothing when the lookup or the first adaptation
 * yields null.
 */
package mega.ui.editors.hyperlinks;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.tern.FileUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class AuraEventHyperlink extends AuraAbstractHyperlink implements IHyperlink {

	private IRegion targetRegion;
	private String namespace;
	private String name;

	public AuraEventHyperlink(IProject project, IRegion targetRegion, String namespace, String name) {
		super(project);
		this.targetRegion = targetRegion;
		this.namespace = namespace;
		this.name = name;
	}

	public AuraEventHyperlink(IProject project, IRegion targetRegion, String fullname) {
		super(project);
		this.targetRegion = targetRegion;

		// Example: "ui:press" yields namespace "ui" and name "press"; only the first two parts
		// after splitting are read.
		String[] split = fullname.split(":");

		if (split.length == 1) {
			name = split[0];
		} else {
			namespace = split[0];
			name = split[1];
		}
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return targetRegion;
	}

	@Override
	public String getTypeLabel() {
		return "Open Event";
	}

	@Override
	public String getHyperlinkText() {
		return "Open Event";
	}

	@Override
	public void open() {
		AuraElement findElementByFullName = AuraWorkspace.get().findElementByFullName(project, namespace + ":" + name);
		if (findElementByFullName != null) {
			// The element is adapted to a generic IResource here and narrowed to an IFile only
			// when it is passed to the opener.
			IResource pathToFile = (IResource) findElementByFullName.getAdapter(IResource.class);
			if (pathToFile != null) {
				FileUtil.openFile(pathToFile.getAdapter(IFile.class));
			}
		}
	}

}
