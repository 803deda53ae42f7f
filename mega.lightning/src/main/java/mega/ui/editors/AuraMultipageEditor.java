/*
 * Shows the files of one component folder as tabs of a single editor. setInput turns a plain file
 * input into a MultiInput built from the members of the file's folder, and addPages then makes one
 * page per file, choosing a markup, JavaScript or CSS editor by tab type; other inputs get one
 * page. The pages list keeps each page's file at the page's index, so that a workspace resource
 * listener, added in createPages and removed in dispose, can drop tabs for deleted files and
 * insert tabs for new files in the same folder. A tab change reports the editor as activated again
 * to the workbench page's part listeners and marks navigation history.
 */
package mega.ui.editors;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.lang.reflect.Field;
import java.util.List;

import mega.AuraPreferences;
import mega.core.errorhandling.SFDCStatus;
import mega.core.model.ISpecialContextProvider;
import mega.ui.commands.SearchComponentReferences;
import mega.ui.dialogs.AuraQuickOutlinePopupDialog;
import mega.ui.dialogs.EnableLightningDialog;
import mega.ui.editors.javascript.JavascriptEditor;
import mega.ui.images.AuraImages;
import mega.ui.outline.AuraEditorOutline;
import mega.ui.outline.AuraQuickOutline;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

@SuppressWarnings("restriction")
public class AuraMultipageEditor extends MultiPageEditorPart
		implements IShowEditorInput, IGotoMarker, INavigationLocationProvider, ISpecialContextProvider, IContentAssistRunner {
	/**
	 * Static, so it is shared by every instance: the indexer dialog opens at most once while the
	 * class stays loaded.
	 */
	private static boolean warnOnce = false;
	private static final String warnMessage = "MEGA Lightning editor features require the indexer in order to work correctly. " +
			"Please enable the indexer in eclipse's preferences by clicking the link below."; 

	/**
	 * Built lazily by getContentOutline and kept once non-null.
	 */
	private AuraEditorOutline fContentOutline;
	private IResourceChangeListener listener;
	/**
	 * Holds the file behind each page at that page's index; addPage inserts and removePage removes
	 * at the same index, and the resource listener maps a deleted file back to its tab through it.
	 */
	private List<IFile> pages = Lists.newArrayList();

	@Override
	protected void setInput(IEditorInput input) {
		IEditorInput current = input;
		// warnOnce is set before the dialog opens, so a second editor opened meanwhile does not
		// open it again.
		if (!warnOnce && !AuraPreferences.isIndexerEnabled()) {
			warnOnce = true;
			EnableLightningDialog.openEnableLightningDialog(getSite().getShell(), warnMessage);
		}
		try {
			// A MultiInput is an IFileEditorInput too; it keeps its own files and active file.
			if (current instanceof IFileEditorInput && !(current instanceof MultiInput)) {
				IFileEditorInput finput = (IFileEditorInput) current;
				IFile file = finput.getFile();
				// The MultiInput gets every member of the opened file's folder; setActiveAfterInit
				// records the opened file so that addPages can show its tab first.
				MultiInput i = new MultiInput(this, file.getParent().members());
				i.setActiveAfterInit(file);
				current = i;
			} else if (current instanceof MultiInput) {
				MultiInput multiInput = (MultiInput) current;
				// An input that is already a MultiInput is attached to this editor instead of
				// being rebuilt.
				multiInput.setEditor(this);
			}
			super.setInput(current);
			if (current != null && current.getName() != null) {
				setPartName(current.getName());
			}
		} catch (Exception e) {
			// Checked exceptions, such as the CoreException that members() can throw, are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}

		// Runs after super.setInput, so the title image comes from the input actually stored,
		// which may be the new MultiInput.
		if (getEditorInput() != null && getEditorInput().getImageDescriptor() != null) {
			setTitleImage(AuraImages.getImage(getEditorInput().getImageDescriptor()));
		}
	}

	protected void addPages() {
		try {
			IEditorInput input = getEditorInput();
			if (input instanceof MultiInput) {
				MultiInput m = (MultiInput) input;
				for (AuraEditorFile file : m.getFiles()) {
					addPageForFile(file);
				}
				// The opened file's position in the MultiInput's file list is the page index,
				// because pages are added in list order.
				setActivePage(m.getFiles().indexOf(m.getActiveAfterInit()));
			} else {
				// Inputs that are not a MultiInput, such as storage or path inputs, get at most
				// one typed page.
				IPath fullPath = null;
				String name = null;
				if (input instanceof IStorageEditorInput) {
					IStorage storage = ((IStorageEditorInput) input).getStorage();
					fullPath = storage.getFullPath();
					name = storage.getName();
				}
				if (fullPath == null && input instanceof IPathEditorInput) {
					fullPath = ((IPathEditorInput) input).getPath();
				}
				if (fullPath != null) {
					if (name == null) {
						// Example: a path ending in foo.cmp gives "foo" here, and below the type
						// lookup gets "foo" and the extension "cmp".
						name = fullPath.removeFileExtension().lastSegment();
					}
					EditorTabType tabType = AuraEditorFile.getAuraFileType(Files.getNameWithoutExtension(name),fullPath.getFileExtension());
					if (tabType != null) {
						addPageInternal(0, tabType, input, input.getName());
					}
				}
				// No known tab type matched, so a plain TextEditor shows the input.
				if (getPageCount() == 0) {
					addPage(getPageCount(), new TextEditor(), input);
				}
				setActivePage(0);
			}
		} catch (Exception e) {
			// propagate rethrows unchecked exceptions as they are and wraps checked ones in a
			// RuntimeException.
			Throwables.propagate(e);
		}
	}

	private void addPageForFile(AuraEditorFile file) throws PartInitException {
		addPageForFile(getPageCount(), file);
	}

	private void addPageForFile(int index, AuraEditorFile file) throws PartInitException {
		FileEditorInput editorInput = new FileEditorInput(file.getFile());
		addPageInternal(index, file.getType(), editorInput, file.getName());
	}

	/**
	 * The tab label is the tab type's name, except for JS pages, which use alternateName.
	 */
	private void addPageInternal(int index, EditorTabType tabType, IEditorInput editorInput, String alternateName) throws PartInitException {
		IEditorPart editor = null;
		String tabName = tabType.getName();
		switch (tabType) {
		case Markup:
		case DESIGN:
		case AURADOC:
			editor = new AuraStructuredTextEditor(this);
			break;
		case JS:
			// No break: a JS page also gets the JavaScript editor below, but its tab shows the
			// file's own name instead of the type name.
			tabName = alternateName;
		case Controller:
		case Helper:
		case Renderer:
		case Provider:
		case Model:
		case Test:
			editor = createJavascriptEditor();
			break;
		case Flavors:
		case CSS:
			editor = createCssEditor();
			break;
		}
		addPage(index, editor, editorInput);
		setPageText(index, tabName);
	}

	@Override
	public void addPage(int index, IEditorPart editor, IEditorInput input) throws PartInitException {
		// The file is recorded before super adds the page, at the same index, so pages stays in
		// step with the tabs; inputs with no IFile adapter are not recorded.
		IFile f = input.getAdapter(IFile.class);
		if (f != null) {
			pages.add(index, f);
		}
		super.addPage(index,editor,input);
	}
	
	@Override
	public void removePage(int pageIndex) {
		// The same index is removed from pages and from the MultiInput's file list before super
		// disposes the page, keeping all three aligned.
		pages.remove(pageIndex);
		IEditorInput in = getEditorInput();
		if (in instanceof MultiInput) {
			((MultiInput) in).removeFile(pageIndex);
		}
		super.removePage(pageIndex);
	}

	/**
	 * The JavaScript page registers SearchComponentReferences as its workspace reference search
	 * and records navigation against this multi-page editor, not the inner page.
	 */
	private JavascriptEditor createJavascriptEditor() {
		return
				new JavascriptEditor() {
					@Override
					protected void createActions() {
						super.createActions();

						SearchComponentReferences searchComponentReferences =
								new SearchComponentReferences(this);
						searchComponentReferences.setActionDefinitionId(
								"org.eclipse.wst.jsdt.ui.edit.text.java.search.references.in.workspace");
						setAction("SearchReferencesInWorkspace", searchComponentReferences);
					}

					@Override
					protected void markInNavigationHistory() {
						getSite().getPage().getNavigationHistory()
								.markLocation(AuraMultipageEditor.this);
					}

					protected IInformationControl internalCreateInformationControl(
							ISourceViewer sourceViewer, String commandId, Shell parent,
							IFile currentFile, String fileName) {
						int shellStyle= SWT.RESIZE;
						// The quick outline popup works on the multi-page editor's primary or
						// first file, not on the JavaScript file shown in the tab.
						return new AuraQuickOutlinePopupDialog(
								parent, shellStyle, AuraMultipageEditor.this.getFile(), fileName, new AuraQuickOutline());
					}

					public boolean isInMultipageContext() {
						return true;
					}
				};
	}

	private StructuredTextEditor createCssEditor() {
		final AuraMultipageEditor auraEditor = this;
		// The CSS page only changes navigation history, so that back and forward lead to this
		// multi-page editor.
		return new StructuredTextEditor() {
			@Override
			protected void markInNavigationHistory() {
				getSite().getPage().getNavigationHistory().markLocation(
						auraEditor);
			}
		};		
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Each dirty page saves itself with the same monitor; clean pages are skipped.
		for (int i = 0; i < getPageCount(); i++) {
			IEditorPart editor = getEditor(i);
			if (editor.isDirty()) {
				editor.doSave(monitor);
			}
		}
	}

	@Override
	public void dispose() {
		if (listener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		}
		super.dispose();
	}

	/**
	 * Save As does nothing, which matches isSaveAsAllowed returning false.
	 */
	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	protected void createPages() {
		// Pages must exist before the listener is added, because the listener's tasks work on page
		// indexes and the pages list.
		addPages();
		addRCL();
	}

	private void addRCL() {
		// The listener watches the folder of the primary or first file and reacts only to files
		// directly inside it; the visitor returns true, so it visits the whole delta tree.
		listener = event -> {
			IContainer ns = getNSFolder();
			if (ns != null) {
				IResourceDelta delta = event.getDelta();
				// Some resource events carry no delta, and there is nothing to visit then.
				if (delta == null) {
					return;
				}
				try {
					delta.accept(d -> {
						IResource r = d.getResource();
						if (r.getType() == IResource.FILE) {
							IFile f = (IFile)r;
							if (ns.equals(f.getParent())) {
								if (d.getKind() == IResourceDelta.REMOVED) {
									// Resource events may arrive outside the UI thread, so page
									// changes are posted to the display thread.
									PlatformUI.getWorkbench().getDisplay().asyncExec(
											() -> {
												// The index is looked up when the task runs, not
												// when the event arrives, so removals that ran
												// before it are taken into account.
												Integer i = pages.indexOf(f);
												if (i != null && i != -1) {
													int count = getPageCount();
													// Removing the last page would leave an empty
													// editor, so the whole editor is closed instead,
													// without saving.
													if(count == 1) {
														IWorkbenchPage page = getEditorSite().getPage();
														page.closeEditor(this, false);
													}
													else {
														removePage(i);
													}
												}
											});
								} else if (d.getKind() == IResourceDelta.ADDED) {
									// Only added files that AuraEditorFile recognizes get a tab.
									AuraEditorFile.getAuraFileType(f).ifPresent(newFile -> {
										if(newFile.getType() == EditorTabType.JS) {
											IEditorInput in = getEditorInput();
											if(in instanceof MultiInput) {
												// A new JS file that is not one of the standard
												// types is added only when the primary or first file
												// has the extension "lib"; otherwise it is logged
												// and skipped.
												if(!((MultiInput) in).getPrimaryOrFirstFile().getFileExtension().equals("lib")) {
													SFDCStatus.info(
													"Skip adding new JS file to open editor since it is not related to the standard aura types. " + f.getFullPath().toString());
													return ;
												}
											}
										}
										PlatformUI.getWorkbench().getDisplay().asyncExec(
												() -> {
													try {
														int index;
														IEditorInput in = getEditorInput();

														if (in instanceof MultiInput) {
															// The MultiInput chooses where the file goes in its
															// list, and the page is inserted at that same index;
															// setActiveTab then shows it.
															index = ((MultiInput) in).addFile(newFile);
														} else {
															index = getPageCount();
														}
														addPageForFile(index, newFile);
														setActiveTab(f);
													} catch (PartInitException e1) {
														SFDCStatus.log("Couldn't add page to editor", e1);
													}
												});
									});
								}
							}
						}
						return true;
					});
				} catch (CoreException e) {
					SFDCStatus.log(e);
				}
			}
			
		};
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener);
	}

	/**
	 * Returns null for inputs that are not a MultiInput or whose MultiInput has no file, and then
	 * the listener ignores every change.
	 */
	private IContainer getNSFolder() {
		IContainer ns = null;
		IEditorInput i = getEditorInput();
		if (i instanceof MultiInput) {
			IFile file = ((MultiInput) i).getPrimaryOrFirstFile();
			if (file != null) {
				ns = file.getParent();
			}
		}
		return ns;
	}

	@Override
	protected void setActivePage(int pageId) {
		// super.setActivePage leads to pageChange, so asking for the tab already shown is skipped
		// to avoid repeating its listener calls and navigation mark.
		int active = getActivePage();
		if (pageId != active) {
			super.setActivePage(pageId);
		}
	}

	public void setActiveTab(IFile f) {
		// A FileEditorInput equals another for the same file, so this finds the page showing f and
		// shows the first match.
		IEditorPart[] findEditors = findEditors(new FileEditorInput(f));
		if (findEditors.length > 0) {
			setActiveEditor(findEditors[0]);
		}
	}

	@Override
	protected void pageChange(int newPageIndex) {
		// Switching tabs inside a multi-page editor does not activate a new part, so each part
		// listener held in the workbench page's private fields is told directly that this editor
		// was activated.
		super.pageChange(newPageIndex);
		
		try {
			WorkbenchPage page = (WorkbenchPage) getSite().getPage();
			Field field = page.getClass()
					.getDeclaredField("partListenerList");
			field.setAccessible(true);
			ListenerList listenerList = (ListenerList) field.get(page);
			Object[] listeners = listenerList.getListeners();
			for (final Object partListener : listeners) {
				// SafeRunner runs each listener on its own, so one listener that throws does not
				// stop the rest.
				SafeRunner.run(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						((IPartListener) partListener).partActivated(AuraMultipageEditor.this);
					}
				});
			}
			field = page.getClass()
					.getDeclaredField("partListener2List");
			field.setAccessible(true);
			listenerList = (ListenerList) field.get(page);
			listeners = listenerList.getListeners();
			for (final Object partListener2 : listeners) {
				SafeRunner.run(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						((IPartListener2) partListener2).partActivated(page.getReference(AuraMultipageEditor.this));
					}
				});
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			// If the fields are missing or closed to reflection, the listeners are not notified,
			// but the navigation mark below still runs.
			e.printStackTrace();
		}
		// Every tab change becomes a location in the navigation history.
		getSite().getPage().getNavigationHistory().markLocation(this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class key) {
		if (key.equals(IContentOutlinePage.class)) {
			return getContentOutline();
		}
		return super.getAdapter(key);
	}

	/**
	 * First tries the MultiInput's primary or first file when it has a primary type, then the file
	 * the input adapts to. Returns null with no input, and stays null when no file fits, in which
	 * case the next call tries again.
	 */
	public AuraEditorOutline getContentOutline() {
		if (fContentOutline == null) {
			if (getEditorInput()==null) {
				return null;
			}
			if (getEditorInput() instanceof MultiInput) {
				MultiInput multiInput = (MultiInput) getEditorInput();
				IFile primaryOrFirstFile = multiInput.getPrimaryOrFirstFile();
				if (primaryOrFirstFile!=null) {
					if (AuraEditorFile.isPrimaryType(primaryOrFirstFile.getFileExtension())) {
						fContentOutline = new AuraEditorOutline(this, primaryOrFirstFile.getFullPath());
					}
				}
			}
			if (fContentOutline == null) {
				IFile file = getEditorInput().getAdapter(IFile.class);
				if (file != null) {
					if (AuraEditorFile.isSecondaryType(file.getFileExtension())) {
						try {
							IResource cmp = null;
							// A secondary file is outlined through the first member of its folder
							// that has a primary type; with none, no outline is made.
							for (IResource member : file.getParent().members()) {
								if (AuraEditorFile.isPrimaryType(member.getFileExtension())) {
									cmp = member;
									break;
								}
							}
							if (cmp != null) {
								fContentOutline = new AuraEditorOutline(this, cmp.getFullPath());
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					} else { // it's a primary file
						fContentOutline = new AuraEditorOutline(this, file.getFullPath());
					}
				}
			}
		}
		return fContentOutline;
	}

	@Override
	public void setFocus() {
		super.setFocus();
	}

	public ITextEditor getCurrentEditor() {
		// Returns null when the active page is not a text editor or no page is active.
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof ITextEditor) {
			return (ITextEditor) activeEditor;
		}
		return null;
	}

	@Override
	public void showEditorInput(IEditorInput editorInput) {
		// Shows the first page whose input equals the given one and does nothing when none does.
		IEditorPart[] findEditors = findEditors(editorInput);
		if (findEditors.length > 0) {
			setActiveEditor(findEditors[0]);
		}
	}

	public String getCurrentTabText() {
		int page = getActivePage();
		// getActivePage returns -1 when no page is active, and an empty tab text is returned then.
		if (page == -1) {
			return "";
		} else {
			return getPageText(page);
		}
	}

	@Override
	public INavigationLocation createEmptyNavigationLocation() {
		return new AuraEditorNavigationLocation(this, false);
	}

	@Override
	public INavigationLocation createNavigationLocation() {
		return new AuraEditorNavigationLocation(this, true);
	}

	@Override
	public void gotoMarker(IMarker marker) {
		IResource r = marker.getResource();
		if (r instanceof IFile) {
			showEditorInput(new FileEditorInput((IFile) r));
			
			if (getActiveEditor() instanceof ITextEditor) {
				int start = marker.getAttribute(IMarker.CHAR_START, -1);
				int end = marker.getAttribute(IMarker.CHAR_END, -1);
				if (start != -1) {
					((ITextEditor)getActiveEditor()).selectAndReveal(start, end - start);
				}
			}
		}
	}
	
	public void flipToMarkupTab() {
		this.setActivePage(0);
	}

	@Override
	public IFile getFile() {
		if (getEditorInput() instanceof MultiInput) {
			MultiInput editorInput = (MultiInput) getEditorInput();
			return editorInput.getPrimaryOrFirstFile();
		}
		return null;
	}

	@Override
	public void runContentAssist() {
		ITextEditor currentEditor = getCurrentEditor();
		if (currentEditor != null) {
			if (currentEditor instanceof AuraStructuredTextEditor) {
				AuraStructuredTextEditor ed = (AuraStructuredTextEditor) currentEditor;
				ed.runContentAssist();
			}
		}
	}
}
