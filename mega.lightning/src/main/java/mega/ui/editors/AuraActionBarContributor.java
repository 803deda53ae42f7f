/*
 * Forwards the editor's menu, tool bar, cool bar and status-line contributions, and each
 * active-page change, to a single TextEditorActionContributor, so every page of the multi-page
 * editor gets the standard text-editor actions. The action bars and page passed at init are kept
 * for callers to read through the two getters.
 */
package mega.ui.editors;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class AuraActionBarContributor extends MultiPageEditorActionBarContributor {
	private TextEditorActionContributor baseTextContributor = new TextEditorActionContributor();

	private IActionBars bars;
	private IWorkbenchPage page;

	@Override
	public void setActivePage(IEditorPart part) {
		// Each page switch points the shared text actions at the newly shown part.
		baseTextContributor.setActiveEditor(part);
	}

	@Override
	public void contributeToMenu(IMenuManager menuManager) {
		baseTextContributor.contributeToMenu(menuManager);
	}

	@Override
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		baseTextContributor.contributeToStatusLine(statusLineManager);
	}

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		baseTextContributor.contributeToToolBar(toolBarManager);
	}

	@Override
	public void contributeToCoolBar(ICoolBarManager coolBarManager) {
		baseTextContributor.contributeToCoolBar(coolBarManager);
	}

	@Override
	public void dispose() {
		// The superclass is disposed first, then the delegate that holds the text actions.
		super.dispose();
		baseTextContributor.dispose();
	}

	@Override
	public void init(IActionBars bars, IWorkbenchPage page) {
		// The page is kept only by this overload.
		this.page = page;
		this.bars = bars;
		baseTextContributor.init(bars, page);
	}

	@Override
	public void init(IActionBars bars) {
		// This overload records only the bars; page keeps its previous value, which is null if the
		// two-argument init never ran.
		this.bars = bars;
		baseTextContributor.init(bars);
	}

	public IWorkbenchPage getPage() {
		return page;
	}

	public IActionBars getActionBars() {
		return bars;
	}
}
