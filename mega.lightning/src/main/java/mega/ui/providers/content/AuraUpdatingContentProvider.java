/*
 * Keeps a CommonViewer in step with the Aura model. When the input changes on such a viewer, a
 * listener is registered with AuraWorkspace, replacing any earlier one, and dispose unregisters
 * it. Each event batch is scanned for rebuild markers, which reach startRebuilding or
 * doneRebuilding on the UI thread. Unless paused, the events are then filtered by canHandleEvent,
 * grouped by type and applied on the UI thread as creates, then updates, then deletes, through
 * hooks that subclasses can override.
 */
package mega.ui.providers.content;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.AuraModelEvent;
import mega.core.model.AuraModelEvent.EventType;
import mega.core.model.CSSFile;
import mega.core.model.IAuraModelElement;
import mega.core.model.IAuraModelListener;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * An extension of a base content provider that also refreshes the viewer each time an AuraModelEvent occurs.
 */
public class AuraUpdatingContentProvider extends BaseAuraContentProvider {

	private IAuraModelListener listener;

	protected Object currentInput;

	/**
	 * While true, ordinary event batches are dropped; the end-of-rebuild handler clears it just
	 * before its full refresh.
	 */
	private boolean paused = false;

	private Viewer viewer;

	@Override
	public void dispose() {
		if (listener != null) {
			AuraWorkspace.get().removeListener(listener);
		}
	}

	@Override
	public void inputChanged(final Viewer viewer, Object oldInput, Object newInput ){
		this.viewer = viewer;
		currentInput = newInput;
		super.inputChanged(viewer, oldInput, newInput);
		if (viewer instanceof CommonViewer) {
			installListener((CommonViewer) viewer);
		}
	}

	/**
	 * Only components, JS files, CSS files and JS methods lead to viewer changes; events for other
	 * element types are ignored.
	 */
	protected boolean canHandleEvent(EventType eventType, IAuraModelElement e) {
		if (e instanceof AuraElement || e instanceof JSFile || e instanceof CSSFile || e instanceof JSMethod) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the change with redraw turned off and turns it back on in a finally block, even if the
	 * change throws. Off the display thread the change is queued with asyncExec instead, so the
	 * caller does not wait for it.
	 */
	protected void noRedraw(CommonViewer commonViewer, Runnable runnable) {
		if (PlatformUI.getWorkbench().getDisplay().getThread() == Thread.currentThread()) {
			commonViewer.getControl().setRedraw(false);
			try {
				runnable.run();
			} finally {
				commonViewer.getControl().setRedraw(true);
			}
		} else {
			// not on the UI thread: run the update there
			PlatformUI.getWorkbench().getDisplay().asyncExec(()-> {
				commonViewer.getControl().setRedraw(false);
				try {
					runnable.run();
				} finally {
					commonViewer.getControl().setRedraw(true);
				}
			});
		}
	}

	/**
	 * Empty in this class, so created elements are not added to the viewer here.
	 */
	protected void handleCreate(CommonViewer commonViewer, List<AuraModelEvent> list) {
	}

	protected void handleUpdate(CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, ()-> {
			for (AuraModelEvent event : list) {
				commonViewer.refresh(event.getModelElement());
			}
		});
	}

	protected void handleDelete(final CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, ()-> {
			for (AuraModelEvent event : list) {
				commonViewer.remove(event.getModelElement());
			}
		});
	}

	protected void startRebuilding(CommonViewer commonViewer) {
		// no-op
	}

	/**
	 * After a rebuild the whole tree is refreshed rather than patched event by event.
	 */
	protected void doneRebuilding(CommonViewer commonViewer) {
		noRedraw(commonViewer, ()-> commonViewer.refresh());
	}

	private void installListener(final CommonViewer commonViewer) {
		if (listener!=null) {
			AuraWorkspace.get().removeListener(listener);
		}

		listener = events -> {
			//determine if one of the events signalled start or done building
			events.stream().filter(e->(e.getEventType()==EventType.END_REBUILDING || e.getEventType()==EventType.START_REBUILDING)).forEach(e-> {
				if (e.getEventType()==EventType.START_REBUILDING) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> startRebuilding(commonViewer));
				} else {
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
						paused = false;
						doneRebuilding(commonViewer);
					});
				}
			});

			if (!paused) {
				// Grouping keeps each type's events in arrival order, and the map is captured by
				// the UI runnable below.
				final Map<EventType, List<AuraModelEvent>> aggregated = events.parallelStream()
					.filter(e->canHandleEvent(e.getEventType(), e.getModelElement()))
					.collect(Collectors.groupingBy(AuraModelEvent::getEventType));

				if (!aggregated.isEmpty()) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
						// The runnable runs later on the UI thread, so it skips the work if the
						// viewer's control has been disposed by then.
						if (commonViewer != null && !commonViewer.getControl().isDisposed()) {
							List<AuraModelEvent> f = null;
							f = aggregated.get(EventType.CREATE);
							if (f!=null) {handleCreate(commonViewer, f);};
							f = aggregated.get(EventType.UPDATE);
							if (f!=null) {handleUpdate(commonViewer, f);}
							f = aggregated.get(EventType.DELETE);
							if (f!=null) {handleDelete(commonViewer, f);}
						}
					});
				}
			}
		};

		AuraWorkspace.get().addListener(listener);
	}

}
