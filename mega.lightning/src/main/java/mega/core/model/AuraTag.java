/*
 * Wraps a DOM node, keeping its name, attributes, children and a caller-given parent. It derives a
 * short label and a tag category from the tag name. Text range queries are answered by the wrapped
 * node itself, which must implement IndexedRegion. Adapter requests always return null.
 */
package mega.core.model;

import java.util.Locale;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuraTag implements IAdaptable, IndexedRegion {

	public enum TagType {
		ATTRIBUTE,
		HANDLER,
		IMPORT,
		COMPONENT,
		DEPENDENCY,
		ELEMENT
	}

	private String name;
	private NamedNodeMap attributes;
	private NodeList children;
	private Object parent;

	private Node n;

	public AuraTag(Node n, Object parent) {
		this.n = n;
		this.name = n.getNodeName();
		this.attributes = n.getAttributes();
		this.children = n.getChildNodes();
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public boolean hasChildren() {
		if (children !=null
				&& children.getLength()>0) {
			return true;
		}
		return false;
	}

	public NodeList getChildren() {
		return children;
	}

	public Object getParent() {
		return parent;
	}

	public String getDisplayLabel() {
		String retVal = "";
		// For aura:attribute, the name and "(type)" values are joined in attribute-map order. For
		// example, name="label" and type="String" give "label(String) - Attribute".
		if(attributes !=null && attributes.getLength() > 0) {
			if(name.equals("aura:attribute")) {
				for(int i =0; i< attributes.getLength(); i++) {
					Node item = attributes.item(i);
					String nodeName = item.getNodeName();
					String nodeValue = item.getNodeValue();
					if("name".equals(nodeName)) {
						retVal += nodeValue;
					}
					if("type".equals(nodeName)) {
						retVal += "("+nodeValue+")";
					}
				}
				retVal+=" - Attribute";
			} else if(name.equals("aura:handler")) {
				// For aura:handler, the first attribute named name or event wins and the loop
				// stops. Even with no match, the label becomes " - Handler" and not empty.
				for(int i =0; i< attributes.getLength(); i++) {
					Node item = attributes.item(i);
					String nodeName = item.getNodeName();
					if("name".equals(nodeName)
							|| "event".equals(nodeName)){
						String nodeValue = item.getNodeValue();
						retVal = nodeValue;
						break;
					}
				}
				retVal+=" - Handler";
			}
		}
		// If neither branch set a label, the prefix up to the colon is dropped, so "aura:foo"
		// gives "foo" and names without "aura:" are kept whole.
		if(retVal.isEmpty()) {
			if(name.contains("aura:")) {
				retVal = name.substring(name.indexOf(":")+1);
			} else {
				retVal = name;
			}
		}
		return retVal;
	}

	public TagType getType() {
		// With no colon, indexOf returns -1, so the whole name is used. "aura:handler" maps to
		// HANDLER, and any name that is not a constant falls back to ELEMENT through the caught
		// exception.
		String retVal = name.substring(name.indexOf(":")+1).toUpperCase(Locale.ENGLISH);
		try {
			return TagType.valueOf(retVal);
		} catch(Exception e) {
			return TagType.ELEMENT;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean contains(int testPosition) {
		// All four range methods cast the wrapped node, so a node that is not an IndexedRegion
		// throws ClassCastException.
		return ((IndexedRegion)n).contains(testPosition);
	}

	@Override
	public int getEndOffset() {
		return ((IndexedRegion)n).getEndOffset();
	}

	@Override
	public int getStartOffset() {
		return ((IndexedRegion)n).getStartOffset();
	}

	@Override
	public int getLength() {
		return ((IndexedRegion)n).getLength();
	}
}
