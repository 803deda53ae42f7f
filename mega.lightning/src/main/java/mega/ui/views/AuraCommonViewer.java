/*
 * A common viewer that also carries the file the navigator treats as its context; the navigator
 * sets this file on editor switches and reads it to save and restore tree state.
 */
package mega.ui.views;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.navigator.CommonViewer;

public final class AuraCommonViewer extends CommonViewer {
  private IFile context = null;

  AuraCommonViewer(String aViewerId, Composite aParent, int aStyle) {
    super(aViewerId, aParent, aStyle);
  }

  public void setContext(IFile context) {
    this.context = context;
  }

  public IFile getContext() {
    return context;
  }

  @Override
  protected Widget internalExpand(Object elementOrPath, boolean expand) {
    return super.internalExpand(elementOrPath, expand);
  }

}
