/*
 * Runs the rebuild index command and disables itself while the index is being rebuilt. The
 * constructor schedules a system job that registers a listener on the Aura workspace. Rebuild
 * start and end events flip enablement, then ask every workbench window to refresh its action bars
 * on the UI thread. setEnabled computes the same state by asking the workspace directly whether a
 * rebuild is running.
 */
package mega.ui.commands;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import mega.AuraPreferences;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraModelEvent;
import mega.ui.dialogs.EnableLightningDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler2;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.WorkbenchWindow;

public class ReindexHandler extends AbstractHandler implements IHandler2 {
    public ReindexHandler() {
        init();
    }

    private void init() {
        // The listener is registered from a job, so rebuild events raised before the job runs do
        // not reach it; setEnabled covers that gap by querying isRebuilding.
        Job j = new AuraJob("Initialize actions") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // disable the handler while the index is being rebuilt
                AuraWorkspace.get().addListener(events-> {
                    Display display = PlatformUI.getWorkbench().getDisplay();
                    // Events are handled in their order, off the UI thread; only rebuild start
                    // and end events change enablement.
                    events.stream()
                    .filter(e-> e.getEventType() == AuraModelEvent.EventType.END_REBUILDING || e.getEventType() == AuraModelEvent.EventType.START_REBUILDING)
                    .forEach(e->{

                        if (e.getEventType() == AuraModelEvent.EventType.START_REBUILDING) {
                            // setBaseEnabled notifies handler listeners, but menus and toolbars
                            // are refreshed only by the updateActionBars call below.
                            setBaseEnabled(false);
                        } else {
                            setBaseEnabled(true);
                        }

                        // asyncExec on a disposed display would throw, so the refresh is skipped
                        // once the workbench display is gone, as during shutdown.
                        if (!display.isDisposed()) {
                            display.asyncExec(()->{
                                Arrays.stream(PlatformUI.getWorkbench().getWorkbenchWindows()).forEach(w-> ((WorkbenchWindow)w).updateActionBars()); // generally you only have 1 workbench window
                            });
                        }
                    });
                });
                return Status.OK_STATUS;
            }
        };
        // System jobs are hidden from the progress view.
        j.setSystem(true); // this is a system job

        j.schedule();
    }

    @Override
    public void addHandlerListener(IHandlerListener handlerListener) {
        super.addHandlerListener(handlerListener);
    }

    public void setEnabled(Object evaluationContext) {
        // Evaluated by the workbench, this keeps enablement right even for a rebuild the listener
        // has not seen.
        setBaseEnabled(!AuraWorkspace.get().isRebuilding());
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        String commandId = event.getCommand().getId();
        Shell shell = HandlerUtil.getActiveShell(event);

        if ("mega.rebuildIndex".equals(commandId)) {

            if (!AuraPreferences.isIndexerEnabled()) {
                EnableLightningDialog.openEnableLightningDialog(shell);
                return null;
            }

            try {
                // Since this is done from the UI, the UI thread is busy.
                PlatformUI.getWorkbench().getProgressService().busyCursorWhile(mon -> {
                    AuraWorkspace.get().requestRebuild();
                });

            } catch (InvocationTargetException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
