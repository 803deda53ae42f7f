/*
 * Configures the HTML source viewer for Aura markup by taking the inherited settings and adding to
 * them. The content assistant gets a completion listener bound to the viewer, and the hyperlink
 * detectors gain an Aura detector unless the "hyperlinksEnabled" preference is off. Content assist
 * processors and text hovers pass through from the superclass unchanged.
 */
package mega.ui.editors.assist;

import com.google.common.collect.Lists;

import java.util.List;

import mega.ui.editors.hyperlinks.AuraHyperlinkDetector;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.html.ui.StructuredTextViewerConfigurationHTML;

/**
 * This extends the {@link StructuredTextViewerConfigurationHTML} class
 * in order to add new features to the HTML source viewer specific to Aura.
 */
public class AuraMarkupSourceViewerConfiguration extends StructuredTextViewerConfigurationHTML {


    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        IContentAssistant contentAssistant = super.getContentAssistant(sourceViewer);
        // The listener can only be attached to the concrete ContentAssistant; other assistant
        // types, or null, are returned as they are.
        if (contentAssistant != null && contentAssistant instanceof ContentAssistant) {
            ContentAssistant ca = (ContentAssistant) contentAssistant;
            ca.addCompletionListener(new LightningCompletionListner(sourceViewer));
        }
        return contentAssistant;
    }

    @Override
    protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer,
            String partitionType) {
        return super.getContentAssistProcessors(sourceViewer, partitionType);
    }

    @Override
    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
        // Only add the Aura detector when the hyperlinks preference is enabled.
        if (fPreferenceStore != null && !fPreferenceStore.getBoolean("hyperlinksEnabled")) {
            return super.getHyperlinkDetectors(sourceViewer);
        }
        // Reached when the preference is on or when no preference store exists, since a missing
        // store counts as enabled.
        IHyperlinkDetector[] superHyperlinkDetectors = super.getHyperlinkDetectors(sourceViewer);
        List<IHyperlinkDetector> hyperLinkDetectors;
        if (superHyperlinkDetectors != null) {
            // Copies the inherited detectors into a growable list so that one more can be
            // appended; a null result from super starts an empty list instead.
            hyperLinkDetectors = Lists.newArrayList(superHyperlinkDetectors);
        } else {
            hyperLinkDetectors = Lists.newArrayList();
        }
        AuraHyperlinkDetector auraHyperlinkDetector = new AuraHyperlinkDetector();
        // Appended last, after all inherited detectors.
        hyperLinkDetectors.add(auraHyperlinkDetector);
        return hyperLinkDetectors.toArray(new IHyperlinkDetector[hyperLinkDetectors.size()]);
    }

    @Override
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        return super.getTextHover(sourceViewer, contentType);
    }

    @Override
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType,
            int stateMask) {
        return super.getTextHover(sourceViewer, contentType, stateMask);
    }
}
