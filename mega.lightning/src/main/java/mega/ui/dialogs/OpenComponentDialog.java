/*
 * Lets the user pick components from every AuraElement in the workspace index, filtering them by
 * the typed pattern and sorting them by full name. fillContentProvider feeds all elements from
 * AuraWorkspace to the dialog, and the filter built by createFilter decides which are shown. The
 * selection history saves each chosen element's path in a memento and looks the element up again
 * by that path on restore. Dialog settings live in their own section of the plugin's settings.
 * After the dialog closes, getSelectedFile adapts the first result to an IFile.
 */
package mega.ui.dialogs;

import java.util.Comparator;
import java.util.List;

import mega.Activator;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.ui.providers.label.AuraDetailsLabelProvider;
import mega.ui.providers.label.AuraLabelProvider;
import mega.ui.providers.label.decorator.AuraLabelDecorator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.dialogs.SearchPattern;

public class OpenComponentDialog extends FilteredItemsSelectionDialog {
	private static final String DIALOG_SETTINGS = "OpenComponentDialogSettings"; //$NON-NLS-1$
	/**
	 * Memento key under which a selected component's path is stored
	 */
	private static final String SELECTED_COMPONENT = "selectedComponent"; //$NON-NLS-1$

	private static final String TITLE = "Open Lightning Component";

	/**
	 * History entries are stored as path strings, so only elements that have a path are written
	 * out.
	 */
	private class ResourceSelectionHistory extends SelectionHistory {
		@Override
		protected Object restoreItemFromMemento(IMemento element) {
			String path = element.getString(SELECTED_COMPONENT);
			if (path != null) {
				// The restored item is whatever the workspace lookup returns for the stored path.
				return AuraWorkspace.get().findElementByPath(path);
			}
			return null;
		}

		@Override
		protected void storeItemToMemento(Object item, IMemento element) {
			if (item instanceof AuraElement) {
				IPath path = ((AuraElement) item).getPath();
				if (path != null)
					element.putString(SELECTED_COMPONENT, path.toString());
			}
		}
	}

	public OpenComponentDialog(Shell shell) {
		this(shell, false);
	}

	/**
	 * The multi flag is passed to the base dialog and controls whether more than one item can be
	 * selected.
	 */
	public OpenComponentDialog(Shell shell, boolean multi) {
		super(shell, multi);
		setTitle(TITLE);
		setSelectionHistory(new ResourceSelectionHistory());

		setListLabelProvider(new AuraLabelProvider());
		setDetailsLabelProvider(new AuraDetailsLabelProvider());
		setListSelectionLabelDecorator(new AuraLabelDecorator());
	}

	@Override
	protected Control createExtendedContentArea(Composite parent) {
		// Returning null means the dialog shows no extended content area.
		return null;
	}

	@Override
	protected IDialogSettings getDialogSettings() {
		// The section is created on first use, and later calls get the same section back.
		IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection(DIALOG_SETTINGS);
		if (settings == null) {
			settings = Activator.getDefault().getDialogSettings().addNewSection(DIALOG_SETTINGS);
		}
		return settings;
	}

	@Override
	protected IStatus validateItem(Object item) {
		// Every item is accepted, so OK is never blocked by validation.
		return Status.OK_STATUS;
	}

	@Override
	protected ItemsFilter createFilter() {
		return new ItemsFilter() {
			@Override
			public boolean matchItem(Object item) {
				// Choosing what to match: a pattern with "." is matched against the file name, a
				// ":" with no "." against the full name, and anything else against the name or
				// full name. For example, "ns:foo.cmp" is matched against the namespace + ":" +
				// the last path segment.
				String pattern = getPattern();

				AuraElement e = (AuraElement) item;
				// Elements without a path never match, whatever the pattern.
				if (e.getPath() == null)
					return false;
				if (pattern.indexOf(".") != -1) {
					IPath path = e.getPath();
					if (path != null) {
						if (pattern.indexOf(":") != -1) {
							return matchString(e.getNamespace() + ":" +
									path.lastSegment());
						} else {
							return matchString(path.lastSegment());
						}
					}
				}

				if (pattern.indexOf(":") != -1) {
					return matchString(e.getFullname());
				}

				// Under the camel-case rule, the elements' camel-case search names are matched
				// instead of their plain names.
				if (getMatchRule() == SearchPattern.RULE_CAMELCASE_MATCH) {
					if (matchString(e.getCamelCaseSearchShortName()) || matchString(e.getCamelCaseSearchFullName())) {
						return true;
					}
				} else {
					if (matchString(e.getName()) || matchString(e.getFullname())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean isConsistentItem(Object item) {
				// Every item counts as consistent, so none is treated as changed or removed.
				return true;
			}

			public boolean matchString(String s) {
				return matches(s);
			}
		};
	}

	@Override
	protected Comparator getItemsComparator() {
		// Items sort by full name; the cast assumes every item is an AuraElement.
		return Comparator.comparing(element -> ((AuraElement) element).getFullname());
	}

	@Override
	protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
			IProgressMonitor progressMonitor) throws CoreException {

		List<AuraElement> allElements = AuraWorkspace.get().getAllElements();

		// One unit of work per element, ticked after each element is added.
		SubMonitor sub = SubMonitor.convert(progressMonitor, allElements.size());
		sub.subTask("Searching");
		for (AuraElement auraElement : allElements) {
			// The content provider applies itemsFilter to each element as it is added, so
			// filtering happens in createFilter's matchItem.
			contentProvider.add(auraElement, itemsFilter);
			sub.worked(1);
		}
		sub.done();
	}

	@Override
	public String getElementName(Object item) {
		AuraElement element = (AuraElement) item;
		// The full name serves as the item's name in the dialog.
		return element.getFullname();
	}

	public IFile getSelectedFile() {
		// Call only after a result was chosen; the first result is cast to AuraElement and asked
		// for its IFile adapter.
		return (IFile) ((AuraElement) this.getFirstResult()).getAdapter(IFile.class);
	}
}
