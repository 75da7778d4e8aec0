/*
 * Limits a file chooser to directories, so the user can still navigate, and to files whose names
 * end with the given extension.
 */
package alvodor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter
{
	private String extension;
	private String description;

	public MyFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f)
	{
		if (f.isDirectory())
		{
			return true;
		}
		String name = f.getName();

		// The check is case-sensitive and adds no dot before the extension.
		if (name.endsWith(extension))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getDescription()
	{
		return this.description;
	}
}
