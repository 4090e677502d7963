/*
 * A group that reports its own presentation type and clones itself as a PresentationStep,
 * deep-copying the elements and carrying over description, title and qualifier values.
 */
package ch.dunes.model.presentation;

import ch.dunes.util.CollectionCopyHelper;

import java.util.List;

public class PresentationStep extends PresentationGroup {

	public Object clone() {
		PresentationStep item = new PresentationStep();
		item.setDescription(getDescription());
		item
				.setElements((List<PresentationElement>) CollectionCopyHelper
						.deepCopy(getElements()));
		item.setTitle(getTitle());
		item.setTypeQualifierValues(getTypeQualifierValues());
		return item;
	}

	public String getPresentationType() {
		return "__presentationStep";
	}

}
