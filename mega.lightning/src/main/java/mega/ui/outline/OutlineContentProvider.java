/*
 * Builds the tree for Aura outlines. The top level lists the files of one Aura component, a
 * component file expands to its properties and used libraries, and a JS file or method expands to
 * JS methods. Input is either a RootObject or an editor's file or DOM model, which getElements
 * maps to the owning component through the workspace index. Model events are accepted only for the
 * displayed path and then refresh or add viewer nodes. toggleShowAllFiles sets a name filter that
 * getRootChildren applies to the top-level file list.
 */
package mega.ui.outline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mega.core.errorhandling.SFDCStatus;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.AuraModelEvent;
import mega.core.model.CSSFile;
import mega.core.model.ComponentFile;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.ui.providers.content.AuraUpdatingContentProvider;
import mega.ui.providers.content.FilesContentProvider;
import mega.ui.providers.content.JSMethodsProvider;
import mega.ui.providers.content.PropertiesContentProvider;
import mega.ui.providers.content.UsesLibraryContentProvider;
import mega.ui.views.RootObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;

public class OutlineContentProvider extends AuraUpdatingContentProvider {
	
	private IPath fullPath;
	/**
	 * Last path segment to filter on, or null for no filter; a value ending in "cmp" selects the
	 * component node rather than matching by name.
	 */
	private String fileToShow = null;
	/**
	 * When true the filter is inverted, hiding the named file and keeping the rest.
	 */
	private boolean inverse = false;
	private JSMethodsProvider jsmethods;
	private PropertiesContentProvider propertiesProvider;
	private UsesLibraryContentProvider usesProvider;
	private FilesContentProvider filesProvider;
	
	/**
	 * fullPath may be null, as in the quick outline; getElements then sets it from the resolved
	 * file, and doneRebuilding and canHandleEvent read it.
	 */
	public OutlineContentProvider(IPath fullPath){
		this.fullPath = fullPath;
		jsmethods = new JSMethodsProvider();
		usesProvider  = new UsesLibraryContentProvider();
		propertiesProvider = new PropertiesContentProvider();
		filesProvider = new FilesContentProvider();
	}
	
	
	/**
	 * Builds the whole child array just to test it for emptiness, so it costs as much as
	 * getChildren.
	 */
	public boolean hasChildren(TreePath path) {
		if(getChildren(path).length > 0){
			return true;
		}
		return false;
	}
	
	@Override
	public TreePath[] getParents(Object element) {
		if(element instanceof JSMethod){
			JSMethod ae = (JSMethod) element;
			return new TreePath[]{new TreePath(new Object[]{ae.getJSFile()})};
		}else if(element instanceof AuraAttribute){
			return new TreePath[]{new TreePath(new Object[]{new ComponentFile(element)})};
		}else if(element instanceof PropertiesContentProvider.FiresWrapper){
			return new TreePath[]{new TreePath(new Object[]{new ComponentFile(((PropertiesContentProvider.FiresWrapper)element).getComponent())})};
		}else if(element instanceof PropertiesContentProvider.HandlesWrapper){
			return new TreePath[]{new TreePath(new Object[]{new ComponentFile(((PropertiesContentProvider.HandlesWrapper)element).getComponent())})};
		}else if(element instanceof ComponentFile || element instanceof JSFile || element instanceof CSSFile){
			return new TreePath[]{TreePath.EMPTY};
		}
		return new TreePath[]{TreePath.EMPTY};
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RootObject) {
			return getRootChildren((RootObject) inputElement);
		} else {
			// A DOM model is first resolved to its file, and a plain IFile input replaces that.
			IFile file = null;
			if (inputElement instanceof IDOMModel) {
				file = ResourceUtil.getFile(inputElement);
			}
			if (inputElement instanceof IFile) {
				file = (IFile) inputElement;
				// auradoc and design files show the outline of the component they belong to
				if ("js".equals(file.getFileExtension())) {
					// a JS file shows the outline of the component that owns it
					IAuraModelElement jsFile = AuraWorkspace.get().findElementByPath(file.getFullPath().toOSString());
					// A JS file with no owning AuraElement falls through to the plain path lookup
					// below.
					if (jsFile != null && jsFile.getAdapter(AuraElement.class) != null) {
						return getRootChildren(new RootObject(jsFile.getAdapter(AuraElement.class)));
					}
				} else if ("auradoc".equalsIgnoreCase(file.getFileExtension()) || "design".equalsIgnoreCase(file.getFileExtension())) {
					// Auradoc and design files are looked up by the component full name derived
					// from the resource, within the file's project.
					String fullNameFromResource = AuraElement.getFullNameFromResource(file);
					IAuraModelElement element = AuraWorkspace.get().findElementByFullName(file.getProject(), fullNameFromResource);
					if (element != null) {
						return getRootChildren(new RootObject(element));
					}
				}
			}
			// Fallback: the file's path becomes fullPath, so later events are filtered against
			// this file; if the index has no element there, the outline is empty.
			if (file != null) {
				fullPath = file.getFullPath();
				IAuraModelElement findElementByPath = AuraWorkspace.get().findElementByPath(fullPath.toOSString());
				if (findElementByPath != null) {
					RootObject rootObject = new RootObject(findElementByPath);
					return getRootChildren(rootObject);
				}
			}
		}
		return new Object[] {};
	}

	/**
	 * Only a root holding an AuraElement yields children. Any other root, or an exception while
	 * listing files, gives an empty array, and the exception is logged.
	 */
	private Object[] getRootChildren(RootObject o) {
		try{
			if(o.obj != null && o.obj instanceof AuraElement){
				AuraElement element = (AuraElement) o.obj;
				List<IAdaptable> files = new ArrayList<>();
				files.addAll(Arrays.asList(filesProvider.getChildren(element)));
				
				// Example: fileToShow "x.cmp" yields only the component node, or every file when
				// inverse. "x.js" yields only the file whose last segment is x.js, or every other
				// file when inverse. Items that do not adapt to IFile are dropped by the plain
				// match but kept by the inverse one.
				if(fileToShow!=null){
					if (fileToShow.endsWith("cmp")){
						if(inverse)
							return files.stream().toArray(i -> new Object[i]);
						return new Object[]{new ComponentFile(element)};
					}
					else{
						if(inverse){
							return files.stream().filter(f -> {
								IFile file=f.getAdapter(IFile.class);
								if (file!=null)
									return !file.getFullPath().lastSegment().equals(fileToShow);
								return true;
							}).toArray(i -> new Object[i]);
						}
						return files.stream().filter(f -> {
							IFile file=f.getAdapter(IFile.class);
							if (file!=null)
								return file.getFullPath().lastSegment().equals(fileToShow);
							return false;
						}).toArray(i -> new Object[i]);
					}	
				}
				else {
					return files.stream().toArray(i -> new Object[i]);
				}
			}
		}catch(Exception e){
			SFDCStatus.log("Outline view could not fetch children", e);
		}
		return new Object[] {};
	}

	public Object[] getChildren(TreePath parentPath) {
		// Only the last segment decides; under a component file, properties are listed before
		// library uses.
		Object parentElement = parentPath.getLastSegment();
		if (parentElement instanceof ComponentFile) {
			List<Object> obj = new ArrayList<Object>();
			obj.addAll(Arrays.asList(propertiesProvider.getChildren(parentPath)));
			obj.addAll(Arrays.asList(usesProvider.getChildren(parentPath)));
			return obj.toArray();
		} else if (parentElement instanceof JSFile) {
			return jsmethods.getChildren(parentPath);
		} else if (parentElement instanceof JSMethod) {
			return jsmethods.getChildren(parentPath);
		} else {
			return new Object[]{};
		}
	}

	/**
	 * Component elements are refreshed as a new ComponentFile wrapper, the form in which the tree
	 * shows them; other elements are refreshed as they are.
	 */
	protected void handleUpdate(CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, () ->{
			for (AuraModelEvent event : list) {
				IAuraModelElement e = event.getModelElement();
				if(e instanceof AuraElement){
					commonViewer.refresh(new ComponentFile(e));
				}else{
					commonViewer.refresh(e);
				}
			}
		});
	}
	
	@Override
	protected void handleCreate(CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, () -> {
			for (AuraModelEvent event : list) {
				IAuraModelElement e = event.getModelElement();
				if (e instanceof AuraElement) {
					 commonViewer.add(currentInput, new ComponentFile(e));
				} else if (e instanceof JSFile) {
					 commonViewer.add(currentInput, e);
				} else if (e instanceof JSMethod) {
					JSMethod m = (JSMethod)e;
					 commonViewer.add(m.getJSFile(), m);
				}
			}
		});
	}
	
	@Override
	protected void doneRebuilding(CommonViewer commonViewer) {
		// A RootObject with no element means the lookup failed when the page was built. After
		// rebuilding, the element is looked up again, its files are added and the tree is
		// expanded, and the superclass handling is skipped.
		if(currentInput instanceof RootObject){
			RootObject root = (RootObject) currentInput;
			if(root.obj == null){
				IAuraModelElement me = AuraWorkspace.get().findElementByPath(fullPath.toOSString());
				root.obj = me;
				commonViewer.add(root, getRootChildren(root));
				commonViewer.expandAll();
				return;
			}
		}
		super.doneRebuilding(commonViewer);
	}
	
	@Override
	protected boolean canHandleEvent(AuraModelEvent.EventType eventType, IAuraModelElement modelElement) {
		if(super.canHandleEvent(eventType, modelElement)){
			AuraElement e = modelElement.getAdapter(AuraElement.class); //Check if this event is for the file we are displaying
			if(e != null && fullPath.equals(e.getPath()))
				return true;
			return false;
		}else if(eventType == AuraModelEvent.EventType.END_REBUILDING){
			return true;
		}
		return false;
	}
	
	
	/**
	 * This acts as a toggle: a call clears any existing filter whatever name it gets, while
	 * inverse is overwritten every time. Example: ("a.js", true) hides a.js, and the next call
	 * shows all files again.
	 */
	public void toggleShowAllFiles(String fileToShow, boolean inverse) {
		this.inverse=inverse;
		if(this.fileToShow != null)
			this.fileToShow = null;
		else
			this.fileToShow = fileToShow;
	}

}
