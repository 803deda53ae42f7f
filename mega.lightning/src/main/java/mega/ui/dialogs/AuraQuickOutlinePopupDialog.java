package mega.ui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mega.ui.actions.AuraDoubleClickHandler;
import mega.ui.outline.OutlineContentProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.wst.sse.ui.quickoutline.AbstractQuickOutlineConfiguration;
import org.eclipse.wst.sse.ui.quickoutline.StringPatternFilter;

/**
 * Quick outline of a bundle: a filter box over a tree of the bundle's files and their members, as
 * given by the configuration's content and label providers. The tree first shows only the file of
 * the tab it was opened from; the quick outline key pressed again shows every file of the bundle.
 * Choosing an item (Enter or a click) opens its file and reveals it, as a double click in the
 * outline does.
 */
public class AuraQuickOutlinePopupDialog extends PopupDialog
		implements IInformationControl, IInformationControlExtension, IInformationControlExtension2 {
	/**
	 * The commands whose keys open the quick outline in the markup and JS tabs; the same keys
	 * toggle all files.
	 */
	private static final String[] QUICK_OUTLINE_COMMANDS = { "org.eclipse.wst.sse.ui.quick_outline", "mega.js.quickOutline" };

	private final IFile file;
	private final String fileName;
	private final ITreeContentProvider contentProvider;
	private final ILabelProvider labelProvider;
	private final StringPatternFilter filter;
	private boolean showAll = false;
	/**
	 * Read while the tab's key contexts are still active.
	 */
	private final List<TriggerSequence> invokingKeys;

	private Text filterText;
	private TreeViewer treeViewer;

	/**
	 * @param file the primary file of the bundle, the tree input
	 * @param fileName the name of the file whose tab is shown; only its node is listed at first
	 */
	public AuraQuickOutlinePopupDialog(Shell parent, int shellStyle, IFile file, String fileName,
			AbstractQuickOutlineConfiguration configuration) {
		super(parent, shellStyle, true, false, false, false, false, "", "");
		this.file = file;
		this.fileName = fileName;
		this.contentProvider = configuration.getContentProvider();
		this.labelProvider = configuration.getLabelProvider();
		StringPatternFilter f = configuration.getFilter();
		this.filter = f != null ? f : new StringPatternFilter();
		this.invokingKeys = getInvokingKeys();
		if (contentProvider instanceof OutlineContentProvider) {
			((OutlineContentProvider) contentProvider).toggleShowAllFiles(fileName, false);
		}
		create();
		updateStatusText();
	}

	@Override
	protected Control createTitleControl(Composite parent) {
		filterText = new Text(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		filterText.setLayoutData(data);
		filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					gotoSelectedElement();
				} else if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
					treeViewer.getTree().setFocus();
				} else if (e.character == SWT.ESC) {
					dispose();
				} else {
					toggleOnInvokingKey(e);
				}
			}
		});
		filterText.addModifyListener(e -> {
			// a prefix matches: "doI" finds doInit
			String pattern = filterText.getText();
			filter.updatePattern(pattern.isEmpty() || pattern.endsWith("*") ? pattern : pattern + "*");
			treeViewer.getControl().setRedraw(false);
			try {
				treeViewer.refresh();
				treeViewer.expandAll();
				selectFirstMatch();
			} finally {
				treeViewer.getControl().setRedraw(true);
			}
		});
		return filterText;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Tree tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = tree.getItemHeight() * 12;
		tree.setLayoutData(data);
		treeViewer = new TreeViewer(tree);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(labelProvider);
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		treeViewer.addFilter(filter);
		treeViewer.setInput(file);
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.ESC) {
					dispose();
				} else {
					toggleOnInvokingKey(e);
				}
			}
		});
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				gotoSelectedElement();
			}
		});
		tree.addListener(SWT.MouseUp, e -> {
			// A click on an item that is already selected chooses it.
			TreeItem item = tree.getItem(new Point(e.x, e.y));
			if (e.button == 1 && item != null && tree.getSelectionCount() == 1 && tree.getSelection()[0] == item) {
				gotoSelectedElement();
			}
		});
		return tree;
	}

	/**
	 * The quick outline key pressed inside the popup switches between the current file and all files.
	 */
	private void toggleOnInvokingKey(KeyEvent e) {
		int accelerator = SWTKeySupport.convertEventToUnmodifiedAccelerator(e);
		KeySequence keySequence = KeySequence.getInstance(SWTKeySupport.convertAcceleratorToKeyStroke(accelerator));
		for (TriggerSequence sequence : invokingKeys) {
			if (sequence.equals(keySequence)) {
				e.doit = false;
				toggleShowAll();
				return;
			}
		}
	}

	private List<TriggerSequence> getInvokingKeys() {
		List<TriggerSequence> keys = new ArrayList<>();
		IBindingService bindings = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		if (bindings != null) {
			for (String command : QUICK_OUTLINE_COMMANDS) {
				keys.addAll(Arrays.asList(bindings.getActiveBindingsFor(command)));
			}
		}
		return keys;
	}

	/**
	 * Shows all files of the bundle, or again only the file of the tab.
	 */
	public void toggleShowAll() {
		showAll = !showAll;
		if (contentProvider instanceof OutlineContentProvider) {
			((OutlineContentProvider) contentProvider).toggleShowAllFiles(fileName, false);
		}
		treeViewer.refresh();
		treeViewer.expandAll();
		updateStatusText();
	}

	private void updateStatusText() {
		if (!invokingKeys.isEmpty()) {
			setInfoText("Press '" + invokingKeys.get(0).format() + "' to show " + (showAll ? "the current file" : "all files"));
		}
	}

	private void selectFirstMatch() {
		TreeItem item = findItem(treeViewer.getTree().getItems());
		if (item != null) {
			treeViewer.setSelection(new StructuredSelection(item.getData()), true);
		} else {
			treeViewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	private TreeItem findItem(TreeItem[] items) {
		for (TreeItem item : items) {
			if (filter.getStringMatcher() == null || filter.getStringMatcher().match(item.getText())) {
				return item;
			}
			TreeItem child = findItem(item.getItems());
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Opens the file of the chosen item in its tab and reveals the item, through the handler the
	 * outline uses for a double click; then the popup closes.
	 */
	private void gotoSelectedElement() {
		IStructuredSelection selection = treeViewer.getStructuredSelection();
		if (selection.isEmpty()) {
			return;
		}
		new AuraDoubleClickHandler().doubleClick(new DoubleClickEvent(treeViewer, selection));
		dispose();
	}

	@Override
	public void setInput(Object input) {
		// The tree always shows the bundle of the editor; the presenter's input is the structured
		// model of the tab, or its text.
	}

	@Override
	public void setInformation(String information) {
	}

	@Override
	public boolean hasContents() {
		return treeViewer != null && treeViewer.getInput() != null;
	}

	@Override
	public void setSizeConstraints(int maxWidth, int maxHeight) {
	}

	@Override
	public Point computeSizeHint() {
		return getShell().getSize();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			open();
			filterText.setFocus();
		} else {
			getShell().setVisible(false);
		}
	}

	@Override
	public void setSize(int width, int height) {
		getShell().setSize(width, height);
	}

	@Override
	public void setLocation(Point location) {
		getShell().setLocation(location);
	}

	@Override
	public void dispose() {
		close();
	}

	@Override
	public void addDisposeListener(DisposeListener listener) {
		getShell().addDisposeListener(listener);
	}

	@Override
	public void removeDisposeListener(DisposeListener listener) {
		getShell().removeDisposeListener(listener);
	}

	@Override
	public void setForegroundColor(Color foreground) {
		applyForegroundColor(foreground, getContents());
	}

	@Override
	public void setBackgroundColor(Color background) {
		applyBackgroundColor(background, getContents());
	}

	@Override
	public boolean isFocusControl() {
		return getShell().getDisplay().getActiveShell() == getShell();
	}

	@Override
	public void setFocus() {
		getShell().forceFocus();
		filterText.setFocus();
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		getShell().addFocusListener(listener);
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		getShell().removeFocusListener(listener);
	}
}
