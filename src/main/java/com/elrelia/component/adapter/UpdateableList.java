package com.elrelia.component.adapter;

import com.elrelia.component.general.ExtendedFile;

/**
 * classes which implement this interface expect to be updated when the contents of the list change.
 */
public interface UpdateableList
{
	public void updateFiles(ExtendedFile[] content);
}
