/*
 * Links a text region to an Aura component that the AuraWorkspace index knows by its
 * "namespace:name" full name. Both constructors store the region and the two name parts. exists
 * and open rebuild the same key, run the same index lookup and adapt the element to an IFile.
 * exists is true only when each step succeeds and the file is on disk, and open does nothing when
 * the lookup or the adaptation gives null.
 */
package mega.ui.editors.hyperlinks;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.tern.FileUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class AuraComponentHyperlink extends AuraAbstractHyperlink implements IHyperlink {

	private IRegion targetRegion;
	/**
	 * The empty default means a bare name builds the key ":button" and the text "Open :button",
	 * not "null:button".
	 */
	private String namespace = "";
	private String name;
	
	public AuraComponentHyperlink(IProject project, IRegion targetRegion, String fullname) {
		super(project);
		this.targetRegion = targetRegion;
		
		// Example: "ui:button" gives namespace "ui" and name "button", while "button" yields one
		// part and leaves namespace at its empty default; only the first two parts are read.
		String[] split = fullname.split(":");
		
		if(split.length == 1){
			name = split[0];
		} else {
			namespace = split[0];
			name = split[1];
		}
	}

	public AuraComponentHyperlink(IProject project, IRegion targetRegion, String namespace, String name) {
		super(project);
		this.targetRegion = targetRegion;
		this.namespace = namespace;
		this.name = name;
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return targetRegion;
	}

	@Override
	public String getTypeLabel() {
		return "Open Aura Component";
	}

	@Override
	public String getHyperlinkText() {
		return "Open " + namespace + ":" + name;
	}

	@Override
	public boolean exists() {
		// Existence needs three things in turn: the index resolves the full name, the element
		// adapts to an IFile, and that file exists.
		AuraElement findElementByFullName = AuraWorkspace.get().findElementByFullName(project, namespace + ":" + name);
		if (findElementByFullName != null) {
			IFile pathToFile = (IFile) findElementByFullName.getAdapter(IFile.class);
			if(pathToFile != null) {
				return pathToFile.exists();
			}
		}
		return false;
	}

	@Override
	public void open() {
		// Same lookup as exists, so a link that reports false here opens nothing.
		AuraElement findElementByFullName = AuraWorkspace.get().findElementByFullName(project, namespace + ":" + name);
		if (findElementByFullName != null) {
			IFile pathToFile = (IFile) findElementByFullName.getAdapter(IFile.class);
			if(pathToFile != null) {
				FileUtil.openFile(pathToFile.getAdapter(IFile.class));
			}
		}
	}

}
