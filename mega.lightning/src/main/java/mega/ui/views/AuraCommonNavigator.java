/*
 * Shows the indexed Aura workspace as a navigator tree and, while context mode is on, follows the
 * active editor. On each editor switch the part listener picks a file, saves the tree state of the
 * file being left, sets the viewer's new context, then refreshes the tree and restores that file's
 * saved state. States are kept per file in stateMap, with nullState for the case of no file, and
 * restoreContext falls back to a default expansion of the element's groups when nothing was saved.
 * createPartControl must run first: it builds the viewer through createCommonViewerObject, which
 * registers the part listener, and installs the preference listener that dispose removes again.
 */
package mega.ui.views;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jodd.proxetta.MethodInfo;
import jodd.proxetta.ProxyPointcut;
import jodd.proxetta.pointcuts.ProxyPointcutSupport;

import mega.Activator;
import mega.AuraPreferences;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.CSSFile;
import mega.core.model.ComponentFile;
import mega.core.model.IAuraModelElement;
import mega.core.model.IHTMLDescription;
import mega.core.model.ISpecialContextProvider;
import mega.core.model.JSFile;
import mega.core.model.Type;
import mega.ui.actions.AuraDoubleClickHandler;
import mega.ui.providers.AuraSorter;
import mega.ui.providers.content.ExtendsContentProvider;
import mega.ui.providers.content.FiresEventContentProvider;
import mega.ui.providers.content.HandlesEventContentProvider;
import mega.ui.providers.content.ImplementsContentProvider;
import mega.ui.providers.content.ReferencesContentProvider;
import mega.ui.widgets.EnableLightningIndexerLink;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.LinkHelperService;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.ShowInContext;

public class AuraCommonNavigator extends CommonNavigator {

  private static final String JAVA = "java";
  private static final String CLASS = "class";
  /**
   * File extensions for which an active editor may become the tree's context; shouldUpdate checks
   * them, and js files also need an index lookup.
   */
  private static final HashSet<String> filesWithContext = Sets.newHashSet(Splitter.on(',').split("cmp,app,intf,evt,lib,design,flexipage,js,css"));
  /**
   * Static, so every navigator instance passes its double-clicks to this one shared handler.
   */
  private static AuraDoubleClickHandler doubleClickHandler = new AuraDoubleClickHandler();
  /**
   * Context mode switch; while false the part listener ignores all editor events, refreshTree
   * skips restoring saved state and selectReveal does not refresh.
   */
  private boolean showingContext = false;
  
  /**
   * Tree state saved while no file was the context; it stays null until the tree first switches
   * away from a null context, and until then restoreContext does nothing for the no-file case.
   */
  private State nullState;
  /**
   * Saved tree state per context file, written by updateContext before each switch and read by
   * restoreContext after it; each file keeps only its latest snapshot.
   */
  private Map<IFile, State> stateMap = new HashMap<IFile, State>();

  /**
   * Only when true does createCommonViewerObject install the HTML tooltip support and the wrapping
   * label provider.
   */
  private boolean useTooltips=false;

  @Override
  public AuraCommonViewer getCommonViewer() {
    // The cast holds because createCommonViewerObject builds an AuraCommonViewer.
    return (AuraCommonViewer) super.getCommonViewer();
  }

  @SuppressWarnings("restriction")
  protected void restoreContext(IFile context) {
    // With no file the no-file snapshot is reapplied as it is, with no default expansion, because
    // there is no element to expand.
    if (context == null) {
      if (nullState != null) {
        getCommonViewer().setExpandedElements(nullState.expanded);
        getCommonViewer().setSelection(nullState.selection);
      }
    } else {
      State state = stateMap.get(context);
      if (state != null) {
        // An empty or missing expanded list counts as nothing saved, so the default groups are
        // opened instead; the saved selection is still applied afterwards.
        if (state.expanded != null && state.expanded.length != 0) {
          getCommonViewer().setExpandedElements(state.expanded);
        } else {
          expandDefaultElements();
        }
        if (state.selection != null) {
          getCommonViewer().setSelection(state.selection);
        }
      } else {
        // First visit to this file: nothing is saved yet, so the default groups are opened.
        expandDefaultElements();
      }
    }
  }

  /**
   * Expands the current context element and its group nodes. It needs a non-null viewer context,
   * which restoreContext ensures by calling it only in the non-null branch. The element is looked
   * up by the file's full path; if nothing is indexed there, or it doesn't adapt to AuraElement,
   * nothing is expanded.
   */
  private void expandDefaultElements() {
    IAdaptable adaptable= AuraWorkspace.get().findElementByPath(this.getCommonViewer().getContext().getFullPath().toString());
	if (adaptable != null) {
		    AuraElement ae = adaptable.getAdapter(AuraElement.class);

		    if (ae != null) {
		      // The group objects are built fresh; the viewer matches path segments to existing
		      // tree items by equality, so a path only expands if these new objects compare equal
		      // to the nodes already in the tree.
		      ReferencesContentProvider.ReferencesObject referencesObject = new ReferencesContentProvider.ReferencesObject(ae);
		      ReferencesContentProvider.ReferencedByObject referencedByObject = new ReferencesContentProvider.ReferencedByObject(ae);

		      List<CSSFile> csSfiles = ae.getCSSfiles();
		      List<JSFile> jSfiles = ae.getJSfiles();
		      ComponentFile file = new ComponentFile(ae);
		      // Redraw is off for the whole batch of expansions and is turned back on in the
		      // finally block, so an exception can't leave the tree frozen.
		      getCommonViewer().getControl().setRedraw(false);
		      
		      try {
		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae }), true);
		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, referencesObject }), true);
		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, referencedByObject }), true);
		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, file }), true);

		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, new ImplementsContentProvider.ImplementsObject(ae) }), true);
		        getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, new ExtendsContentProvider.ExtendsObject(ae) }), true);
	
		        
		        // Every JS and CSS file of the element is opened too, each as a direct child of
		        // the element.
		        for (JSFile jsFile : jSfiles) {
		          getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, jsFile }), true);
		        }
		        for (CSSFile cssFile : csSfiles) {
		          getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, cssFile }), true);
		        }

		        // Interfaces and events get extra relation groups, each opened only when it has
		        // entries; for example, an interface with no implementors leaves its
		        // implemented-by group closed.
		        if (ae.getType() == Type.INTERFACE) {
		          if (!ae.getExtends().isEmpty()) {
		            ExtendsContentProvider.ExtendsObject e = new ExtendsContentProvider.ExtendsObject(ae);
		            getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, e }), true);
		          }
		          if (!ae.getExtendedBy().isEmpty()) {
		            ExtendsContentProvider.ExtendedByObject e = new ExtendsContentProvider.ExtendedByObject(ae);
		            getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, e }), true);
		          }
		          if (!ae.getImplementedBy().isEmpty()) {
		            ImplementsContentProvider.ImplementedByObject e = new ImplementsContentProvider.ImplementedByObject(ae);
		            getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, e }), true);
		          }

		        } else if (ae.getType() == Type.EVENT) {
		          if (!ae.getFiredBy().isEmpty()) {
		            FiresEventContentProvider.FiredByObject e = new FiresEventContentProvider.FiredByObject(ae);
		            getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, e }), true);
		          }
		          if (!ae.getHandledBy().isEmpty()) {
		            HandlesEventContentProvider.HandledByObject e = new HandlesEventContentProvider.HandledByObject(ae);
		            getCommonViewer().setExpandedState(new TreePath(new Object[] { ae, e }), true);
		          }
		        }
		      } finally {
		        getCommonViewer().getControl().setRedraw(true);
		      }
	}
	}
  }

  /**
   * Snapshots the current tree under the given file, or as the no-file state when it is null.
   * Callers pass the context that is about to be replaced, before calling setContext, so the
   * snapshot belongs to the file the tree was showing.
   */
  protected void updateContext(IFile context) {

    if (context == null) {
      nullState = getState();
    } else {
      stateMap.put(context, getState());
    }
  }

  @Override
  public void selectReveal(ISelection selection) {
    super.selectReveal(selection);
    // In context mode the tree is refreshed after the reveal; outside it the inherited behaviour
    // is left unchanged.
    if (showingContext) {
      getCommonViewer().refresh();
    }
  }

  /**
   * Snapshot of one tree view: its selection and the elements that were expanded. Built by
   * getState and applied by restoreContext.
   */
  private static class State {
    @SuppressWarnings("restriction")
    ISelection selection;

    Object[] expanded;

  }

  private State getState() {
    State state = new State();
    state.selection = getCommonViewer().getSelection();
    state.expanded = getCommonViewer().getExpandedElements();
    return state;
  }

  ProxyPointcut pointcut = new ProxyPointcutSupport() {
    public boolean apply(MethodInfo info) {
      return true;
    }
  };

  /**
   * Builds the AuraCommonViewer that the getCommonViewer cast depends on, and registers the part
   * listener here, so the listener only starts once the viewer exists; dispose removes it again.
   */
  protected CommonViewer createCommonViewerObject(Composite aParent) {
    CommonViewer viewer= new AuraCommonViewer(getViewSite().getId(), aParent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    installEditorListener();

    if(useTooltips) {
      HTMLColumnViewerToolTipSupport.enableFor(viewer);
      // The cast expects the navigator framework to have already set its decorating label provider
      // on the new viewer; the wrapper keeps that provider's labels and changes only the tooltip
      // behaviour.
      NavigatorDecoratingLabelProvider labelProvider = (NavigatorDecoratingLabelProvider) viewer.getLabelProvider();
      WrappedLabelProvider wrapped = new WrappedLabelProvider(labelProvider) {

	@Override
	public boolean useNativeToolTip(Object object) {
	  return false;
	}

	@Override
	public String getToolTipText(Object element) {
	    
	    // Tooltip HTML comes first from an IHTMLDescription adapter, then from the model element
	    // if it is one; anything else gets null, meaning no tooltip.
	    if (element instanceof IAdaptable) {
	      IHTMLDescription de = ((IAdaptable) element).getAdapter(IHTMLDescription.class);
	      if (de != null) {
		return de.getHtml(true);
	      } else { // fall back to the model element's own description
		  IAuraModelElement me = ((IAdaptable) element).getAdapter(IAuraModelElement.class);
	      if (me instanceof IHTMLDescription) {
	    	  return ((IHTMLDescription) me).getHtml(true);  
	      }
	      
	      }
	    }
	    return null;
	}

	@Override
	  public int getToolTipDisplayDelayTime(Object object) {
	    // 750 ms pass before the tooltip appears, and it is shifted 25 pixels to the right of the
	    // pointer.
	    return 750;
	  }

	@Override
	public Point getToolTipShift(Object object) {
	  return new Point(25,0);
	}

	  
      };
      viewer.setLabelProvider(wrapped);
    }
    return viewer;
  }

  @Override
  public void dispose() {
    // Removes both listeners added during createPartControl and createCommonViewerObject before
    // the part goes away.
    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(propListener);
    getViewSite().getWorkbenchWindow().getActivePage().removePartListener(listener);
    super.dispose();
  }

  /**
   * Reacts only to activation, input changes and closing; the other callbacks are empty, and every
   * handler does nothing unless context mode is on.
   */
  private IPartListener2 listener = new IPartListener2() {
    public void partVisible(IWorkbenchPartReference partRef) {
    }

    public void partOpened(IWorkbenchPartReference partRef) {
    }

    public void partHidden(IWorkbenchPartReference partRef) {
    }

    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    // When an editor's input changes, the same switch runs as on activation: save the old state,
    // set the new context, then refresh and restore.
    public void partInputChanged(IWorkbenchPartReference partRef) {

      if (showingContext) {
        IWorkbenchPart part = partRef.getPart(true);
        if (part instanceof IEditorPart) {
          IFile context = getContext(part);
          if (shouldUpdate(context)) {
            updateContext(getCommonViewer().getContext());
            getCommonViewer().setContext(context);
            refreshTree();
          }
        }
      }
    }

    public void partClosed(IWorkbenchPartReference partRef) {

      if (showingContext) {
        // The context drops to null only when the last editor on the page closes; closing one of
        // several editors keeps the current context until another editor is activated.
        if (partRef.getPage().getEditorReferences().length == 0 && getCommonViewer().getContext() != null) {
          updateContext(getCommonViewer().getContext());
          getCommonViewer().setContext(null);
          refreshTree();
        }
      }
    }

    public void partActivated(IWorkbenchPartReference partRef) {
      if (showingContext) {
        IWorkbenchPart part = partRef.getPart(true);
        if (part instanceof IEditorPart) {
          IFile context = getContext(part);
          if (shouldUpdate(context)) {
            updateContext(getCommonViewer().getContext());
            getCommonViewer().setContext(context);
            refreshTree();
          }
        }
      }
    }

    // Accepts a new context only if it differs from the current one, is not null and has a listed
    // extension; a js file must also be found in the index. Example: the current context is
    // foo.cmp and the new one is foo.css, which differs, is listed and is not js, so the result is
    // true; for Main.java, java is not listed, so the result is false and the tree keeps foo.cmp.
    private boolean shouldUpdate(IFile context) {
      if(!Objects.equals(context, getCommonViewer().getContext())) {
        if(context != null) {
          if(filesWithContext.contains(context.getFileExtension())) {
            if("js".equalsIgnoreCase(context.getFileExtension())) {
	      // a plain js file only counts if it belongs to an indexed element
	      IAuraModelElement e = AuraWorkspace.get().findElementByPath(context.getFullPath().toString());
	      if(e!=null) {
		return true;
	      }else {
		return false;
	      }
            }else {
              return true;
            }
          }
        }
      }
      
      return false;
    }

  };

  
  /**
   * Set in createPartControl and removed in dispose; it reacts only to the indexer-enabled
   * preference.
   */
  private IPropertyChangeListener propListener;
  
  private void installEditorListener() {
    getViewSite().getWorkbenchWindow().getActivePage().addPartListener(listener);

  }

  @SuppressWarnings({ "rawtypes", "unchecked", "restriction" })
  @Override
  public Object getAdapter(Class adapter) {
    // Show In from this view offers the first selected element's file when the element adapts to
    // IFile; otherwise the viewer's selection is passed on unchanged. The cast expects that
    // selection to be structured.
    if (adapter == IShowInSource.class) {
      return new IShowInSource() {
	public ShowInContext getShowInContext() {
	    ISelection s = getCommonViewer().getSelection();
	    Object o = ((IStructuredSelection) s).getFirstElement();
	    if (o instanceof IAdaptable) {
	      IFile r = ((IAdaptable) o).getAdapter(IFile.class);
	      if (r != null) {
		return new ShowInContext(getCommonViewer().getInput(), new StructuredSelection(r));
	      }
	    }
	    return new ShowInContext(getCommonViewer().getInput(), getCommonViewer().getSelection());
	}
      };
    }
    return super.getAdapter(adapter);
  }

  @Override
  public void createPartControl(Composite  parent) {
    // The parent gets a grid layout holding one stack: one page holds the enable-indexer link, the
    // other holds the navigator tree.
    GridLayoutFactory.fillDefaults().applyTo(parent);
    
    Composite content = new Composite(parent,SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
    StackLayout layout= new StackLayout();
    content.setLayout(layout);
    
    Composite enable = new Composite(content,SWT.NONE);
    GridDataFactory.swtDefaults().grab(false, false).applyTo(enable);
    GridLayoutFactory.swtDefaults().applyTo(enable);
    
    EnableLightningIndexerLink.create(enable);

    Composite normal = new Composite(content,SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(normal);
    GridDataFactory.fillDefaults().grab(false, false).applyTo(normal);
        
    // super builds the viewer, through createCommonViewerObject, inside the normal page, so
    // getCommonViewer is usable only after this call.
    super.createPartControl(normal);
    
    Control control = getCommonViewer().getControl();
    GridDataFactory.fillDefaults().grab(true, true).applyTo(control);
    
    // The first page shown follows the indexer preference; propListener repeats the choice when
    // the preference changes and calls content.layout so the stack shows the new top control.
    if (AuraPreferences.isIndexerEnabled()) {
      layout.topControl=normal;
    }else {
      layout.topControl=enable;
    }
    
    propListener = change->{
      if ("mega.indexer.enabled".equals(change.getProperty())) {      
	if (AuraPreferences.isIndexerEnabled()) {
          layout.topControl=normal;
        }else {
          layout.topControl=enable;
        }
	content.layout();
      }
    };
    
    Activator.getDefault().getPreferenceStore().addPropertyChangeListener(propListener);
    
    getCommonViewer().setSorter(new AuraSorter());
  }

  /**
   * Refreshes the whole tree and, in context mode, reapplies the saved state of the current
   * context; redraw is suspended meanwhile and re-enabled in finally.
   */
  public void refreshTree() {
    getCommonViewer().getTree().setRedraw(false);
    try {
      getCommonViewer().refresh();
      if (showingContext) {
        restoreContext(getCommonViewer().getContext());
      }
    } finally {
      getCommonViewer().getTree().setRedraw(true);
    }
  }

  @SuppressWarnings("restriction")
  protected IFile getContext(IWorkbenchPart part) {
    IEditorPart e = getViewSite().getPage().getActiveEditor();
    if (e != null) {
      if(e instanceof ISpecialContextProvider) {
        return ((ISpecialContextProvider) e).getFile();
      }
      return e.getEditorInput().getAdapter(IFile.class);
    }
    return null;
  }

  @Override
  protected void handleDoubleClick(DoubleClickEvent anEvent) {
     doubleClickHandler.doubleClick(anEvent);
    
  }

  @Override
  protected Object getInitialInput() {
    // The root wraps the workspace index; reset builds a new one each time.
    return new RootObject(AuraWorkspace.get());
  }

  /*********************************************
   * @see org.eclipse.ui.navigator.CommonNavigator#show(org.eclipse.ui.part.ShowInContext)
   *******************************************/
  @SuppressWarnings("restriction")
  @Override
  public boolean show(ShowInContext context) {
    // Returns false when no selection can be derived from the context, so the Show In request
    // counts as not handled.
    IStructuredSelection selection = getSelection(context);
    if (selection == null || selection.isEmpty()) {
      return false;
    }
    selectReveal(selection);
    return true;
  }

  /*********************************************
   * 
   * Returns the IStructuredSelection from the ShowInContext.
   *******************************************/
  @SuppressWarnings("restriction")
  private IStructuredSelection getSelection(ShowInContext context) {
    // Resolution order: a non-empty structured selection from the context, then the editor input
    // mapped through the link helpers, then the input itself wrapped in a selection, otherwise
    // EMPTY. A null context gives EMPTY.
    if (context == null)
      return StructuredSelection.EMPTY;
    ISelection selection = context.getSelection();
    if (selection != null && !selection.isEmpty()) {
      if (selection instanceof IStructuredSelection)
        return (IStructuredSelection) selection;
    }
    Object input = context.getInput();
    if (input instanceof IEditorInput) {
      LinkHelperService lhs = getLinkHelperService();
      // The link helper result is returned as it is; show treats a null or empty result as nothing
      // to show.
      return lhs.getSelectionFor((IEditorInput) input);
    } 
    
    if (input != null) {
      return new StructuredSelection(input);
    }
    
    return StructuredSelection.EMPTY;

  }

  public void reset() {
    // Replaces the input with a new root; the saved per-file states are kept.
    getCommonViewer().setInput(getInitialInput());
  }

  public boolean isShowingContext() {
    return showingContext;
  }

  public void setShowingContext(boolean showingContext) {
    // Only the flag changes; the tree is not refreshed and the context is not recomputed until the
    // next editor event.
    this.showingContext = showingContext;
  }

  public void expandToLevel(int level) {
    getCommonViewer().expandToLevel(level);
  }
  
}
