/*
 * Derives start, end and containment of a text range from the subclass's offset and length.
 */
package mega.core.model;

import mega.ui.outline.IAuraSelectable;

public abstract class AuraSelectableDAO extends AuraDAO implements IAuraSelectable {
		
	@Override
	public int getStartOffset() {
		return getOffset();
	}
	
	@Override
	public int getEndOffset() {
		return getOffset()+getLength();
	}
	
	@Override
	public boolean contains(int offset) {
		// The range is half-open: offset 10 with length 5 contains 10 to 14, and a length of 0
		// contains nothing.
		if (getStartOffset()<=offset && offset<getEndOffset()) {
			return true;
		}
		return false;
	}

}
