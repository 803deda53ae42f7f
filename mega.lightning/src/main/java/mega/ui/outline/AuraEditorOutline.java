/*
 * Outline page for an Aura multi-page editor, built on a stack layout that shows either a link for
 * enabling the indexer or a tree viewer of the element found at the editor's file path.
 * createControl must run before the selection methods, because they delegate to the viewer it
 * creates. A preference-store listener switches the visible control whenever the indexer-enabled
 * setting changes, and dispose removes that listener. The viewer acts as the site's selection
 * provider and carries a context menu registered under the viewer id.
 */
package mega.ui.outline;

import mega.Activator;
import mega.AuraPreferences;
import mega.core.index.AuraWorkspace;
import mega.core.model.IAuraModelElement;
import mega.ui.actions.AuraDoubleClickHandler;
import mega.ui.editors.AuraMultipageEditor;
import mega.ui.providers.AuraSorter;
import mega.ui.providers.label.AuraLabelProvider;
import mega.ui.views.RootObject;
import mega.ui.widgets.EnableLightningIndexerLink;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class AuraEditorOutline extends Page implements IContentOutlinePage, ISelectionChangedListener {
	
	private CommonViewer viewer;
	private IPath fullPath;
	private AuraMultipageEditor av;
	private IPropertyChangeListener propListener;
	private Composite content;
	
	public AuraEditorOutline(AuraMultipageEditor av, IPath fullPath) {
		this.av = av;
		this.fullPath = fullPath;
	}
	
	/**
	 * The same id names the viewer, the menu manager and the context-menu registration, so
	 * overriding it changes all three.
	 */
	protected String getViewerId(){
		return "aura.tern.outline";
	}

	public void createControl(Composite parent) {
		content = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		
		StackLayout layout = new StackLayout();
		content.setLayout(layout);
		
		// Shown while the indexer is off; it holds only the enabling link.
		Composite enable = new Composite(content, SWT.NONE);
		GridDataFactory.swtDefaults().grab(false, false).applyTo(enable);
		GridLayoutFactory.swtDefaults().applyTo(enable);
		EnableLightningIndexerLink.create(enable);

		Composite normal = new Composite(content, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(normal);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(normal);
		
		// The anonymous subclass forwards internalExpand to the superclass unchanged, so expansion
		// works as in a plain CommonViewer.
		viewer = new CommonViewer(getViewerId(), normal, SWT.MULTI | SWT.VIRTUAL) { 
            @Override 
            protected Widget internalExpand(Object elementOrPath, boolean expand) { 
                return super.internalExpand(elementOrPath, expand); 
            } 
        }; 
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());
		viewer.addDoubleClickListener(new AuraDoubleClickHandler());
		// A level of -1 expands every level when the input is set. With hash lookup off, the
		// viewer finds tree items by element equality instead of a hash table.
		viewer.setAutoExpandLevel(-1);
		viewer.setUseHashlookup(false);
		viewer.setContentProvider(new OutlineContentProvider(fullPath));
		
		AuraLabelProvider auraLabelProvider = new mega.ui.providers.label.AuraLabelProvider();
		auraLabelProvider.setShowTypeInFile(false);
		viewer.setLabelProvider(new NavigatorDecoratingLabelProvider(auraLabelProvider));
		viewer.setSorter(new AuraSorter());
		
		// This may be null when the index has no element at the path yet;
		// OutlineContentProvider.doneRebuilding later fills in a RootObject whose obj is null.
		IAuraModelElement me = AuraWorkspace.get().findElementByPath(fullPath.toOSString());
		viewer.setInput(new RootObject(me));

		getSite().setSelectionProvider(viewer);
		
		// Picks the first visible page, and the listener below repeats the same choice on every
		// relevant change.
		if(AuraPreferences.isIndexerEnabled()){
			layout.topControl = normal;
		}else{
			layout.topControl = enable;
		}
		
		// Only the indexer key triggers a switch; content.layout() is needed because setting
		// topControl alone does not re-lay out the stack.
		propListener = change -> {
			if("mega.indexer.enabled".equals(change.getProperty())){
				if(AuraPreferences.isIndexerEnabled()){
					layout.topControl = normal;
				}else{
					layout.topControl = enable;
				}
				content.layout();
			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(propListener);
		
		MenuManager menuMgr = new MenuManager(getViewerId());
		// The menu is rebuilt each time it opens, so the listener must re-add the "additions"
		// separator on every opening, giving contributions registered through the site a place to
		// attach.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener( new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new Separator("additions"));
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		getSite().registerContextMenu(getViewerId(), menuMgr, this);
	}
	
	@Override
	public void dispose() {
		// Without this removal the preference store keeps calling a listener that refers to this
		// page's disposed widgets.
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(propListener);
		super.dispose();
	}
	
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}
	
	public ISelection getSelection() {
		return viewer.getSelection();
	}
	
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.removeSelectionChangedListener(listener);
	}
	
	public void setSelection(ISelection selection) {
		viewer.setSelection(selection);
	}
	
	/**
	 * Returns the stack composite rather than the viewer's tree, so the site manages both pages
	 * together.
	 */
	public Control getControl() {
		return content;
	}
	
	public void setFocus() {
		if (getControl() != null) {
			getControl().setFocus();
		}
	}


	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}


}
