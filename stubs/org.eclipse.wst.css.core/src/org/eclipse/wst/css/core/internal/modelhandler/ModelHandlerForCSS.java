/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): gives the
 * CSS content type its structured documents (parsed by CSSSourceParser) and models (CSSModelImpl).
 */
package org.eclipse.wst.css.core.internal.modelhandler;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.wst.css.core.internal.parser.CSSSourceParser;
import org.eclipse.wst.css.core.internal.parser.CSSStructuredDocumentReParser;
import org.eclipse.wst.sse.core.internal.document.AbstractDocumentLoader;
import org.eclipse.wst.sse.core.internal.document.IDocumentCharsetDetector;
import org.eclipse.wst.sse.core.internal.document.IDocumentLoader;
import org.eclipse.wst.sse.core.internal.document.StructuredDocumentFactory;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.AbstractModelHandler;
import org.eclipse.wst.sse.core.internal.model.AbstractModelLoader;
import org.eclipse.wst.sse.core.internal.provisional.IModelLoader;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.document.IEncodedDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;
import org.eclipse.wst.sse.core.internal.text.rules.StructuredTextPartitioner;

@SuppressWarnings("restriction")
public class ModelHandlerForCSS extends AbstractModelHandler {

	public ModelHandlerForCSS() {
		setId("org.eclipse.wst.css.core.internal.modelhandler"); //$NON-NLS-1$
		setAssociatedContentTypeId("org.eclipse.wst.css.core.csssource"); //$NON-NLS-1$
	}

	@Override
	public IDocumentCharsetDetector getEncodingDetector() {
		return new CSSDocumentCharsetDetector();
	}

	@Override
	public IDocumentLoader getDocumentLoader() {
		return new CSSDocumentLoader();
	}

	@Override
	public IModelLoader getModelLoader() {
		return new AbstractModelLoader() {
			@Override
			public IDocumentLoader getDocumentLoader() {
				if (documentLoaderInstance == null) documentLoaderInstance = new CSSDocumentLoader();
				return documentLoaderInstance;
			}

			@Override
			public IStructuredModel newModel() {
				return new CSSModelImpl();
			}

			@Override
			public IModelLoader newInstance() {
				return getModelLoader();
			}
		};
	}

	private static class CSSDocumentLoader extends AbstractDocumentLoader {
		@Override
		public IDocumentPartitioner getDefaultDocumentPartitioner() {
			return new CSSPartitioner();
		}

		@Override
		protected IEncodedDocument newEncodedDocument() {
			IStructuredDocument document = StructuredDocumentFactory.getNewStructuredDocumentInstance(new CSSSourceParser());
			((BasicStructuredDocument) document).setReParser(new CSSStructuredDocumentReParser());
			return document;
		}

		@Override
		public IDocumentCharsetDetector getDocumentEncodingDetector() {
			if (fDocumentEncodingDetector == null) fDocumentEncodingDetector = new CSSDocumentCharsetDetector();
			return fDocumentEncodingDetector;
		}
	}

	/**
	 * A CSS document is one partition of the default content type, the one a source viewer
	 * configuration without a CSS configuration of its own (as the CSS editor has) serves.
	 */
	private static class CSSPartitioner extends StructuredTextPartitioner {
		@Override
		public String getDefaultPartitionType() {
			// Every offset falls in this single default-type partition, whereas the WST CSS
			// partitioner reports a CSS style partition type of its own.
			return IDocument.DEFAULT_CONTENT_TYPE;
		}

		@Override
		protected void initLegalContentTypes() {
			fSupportedTypes = new String[] { IDocument.DEFAULT_CONTENT_TYPE };
		}

		@Override
		public IDocumentPartitioner newInstance() {
			return new CSSPartitioner();
		}
	}
}
