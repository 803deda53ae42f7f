/*
 * Opens a JavaScript file in another Aura bundle from a three-part "ns:name:file" library import.
 * open looks the bundle up by namespace and name in AuraWorkspace. It then opens the first JS file
 * whose name without extension equals the third part. Nothing opens if the bundle or file is
 * missing. exists always returns true, so the detector never filters this link out.
 */
package mega.ui.editors.hyperlinks;

import java.util.List;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.core.tern.FileUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IRegion;

public class AuraLibImportHyperlink extends AuraAbstractHyperlink {
    private IRegion targetRegion;
    private List<String> libRef;

    public AuraLibImportHyperlink(IProject project, List<String> libRef, IRegion targetRegion) {
        super(project);

        this.libRef = libRef;
        this.targetRegion = targetRegion;
    }

    @Override
    public IRegion getHyperlinkRegion() {
        return targetRegion;
    }

    @Override
    public String getHyperlinkText() {
        return "Open File";
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void open() {
        // libRef needs at least three entries; the detector builds it only from a split that gives
        // exactly three. For example, "c:myLib:util" gives namespace c, bundle myLib and file
        // util.
        String ns = libRef.get(0);
        String name = libRef.get(1);
        String file = libRef.get(2);

        AuraElement element = AuraWorkspace.get().findElementByFullName(project, ns, name);
        if (element != null) {
            JSFile jsFile = element.getJSfiles().stream().filter(f -> file.equals(f.getPath().removeFileExtension().lastSegment())).findFirst().orElse(null);
            if (jsFile != null) {
                FileUtil.openFile((IFile)jsFile.getAdapter(IFile.class));
            }
        }
    }
}
