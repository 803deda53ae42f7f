/*
 * Chooses an icon for a code completion by checking whether its origin path resolves to an element
 * in the Aura workspace index. Such completions get the lightning image and all others get null.
 */
package mega.ui.js;

import mega.core.ICompletionImageProvider;
import mega.core.index.AuraWorkspace;
import mega.core.model.IAuraModelElement;
import mega.core.tern.result.Completion;
import mega.ui.editors.js.completions.FunctionParser;
import mega.ui.images.AuraImages;

import org.eclipse.swt.graphics.Image;

public class AuraJSImageProvider implements ICompletionImageProvider{

	@Override
	public Image getImage(Completion completion, FunctionParser.Type fType) {
		String origin = completion.origin;
		// A leading slash is added before the path lookup, so "a/b.js" becomes "/a/b.js", and an
		// origin already starting with "/" is kept; fType plays no part.
		if(!origin.startsWith("/"))
			origin = "/" + origin;
		IAuraModelElement e = AuraWorkspace.get().findElementByPath(origin);
		if(e != null){
			return AuraImages.getImage(AuraImages.DESC_COMPLETION_LIGHTNING);
		}
		return null;
	}

}
