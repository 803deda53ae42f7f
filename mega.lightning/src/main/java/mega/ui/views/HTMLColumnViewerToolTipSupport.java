/*
 * Tooltip support for a column viewer that renders each tooltip's text as HTML in an embedded
 * browser. enableFor attaches it, and the text comes from the viewer's label provider through
 * getText.
 */
package mega.ui.views;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class HTMLColumnViewerToolTipSupport extends ColumnViewerToolTipSupport {

  public static void enableFor(ColumnViewer viewer) {
	  // NO_RECREATE keeps the tooltip when the pointer moves within the same cell; false means it
	  // shows on hover without manual activation.
	  new HTMLColumnViewerToolTipSupport(viewer,ToolTip.NO_RECREATE,false);
  }


  protected HTMLColumnViewerToolTipSupport(ColumnViewer viewer, int style, boolean manualActivation) {
    super(viewer, style, manualActivation);
  }

  @Override
  protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(c);
    Browser b = new Browser(c, SWT.NONE);
    // The browser gets a fixed size hint of 400 by 200 pixels rather than one computed from the
    // text.
    GridDataFactory.fillDefaults().hint(400, 200).applyTo(b);
    String text = getText(event);
    b.setText(text);
    return c;
  }
  
  

}
