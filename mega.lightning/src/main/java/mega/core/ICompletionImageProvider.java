package mega.core;

import mega.core.tern.result.Completion;
import mega.ui.editors.js.completions.FunctionParser;

import org.eclipse.swt.graphics.Image;

/**
 * Gives the icon of a Tern completion, or null to leave it to the other providers.
 */
public interface ICompletionImageProvider {

	Image getImage(Completion completion, FunctionParser.Type fType);
}
