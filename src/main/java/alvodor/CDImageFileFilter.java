package alvodor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out
 * all files except for those type extensions that it knows about.
 **/
public class CDImageFileFilter extends FileFilter
{
	/** 判断是否为有效的文件格式 */
	public boolean accept(File f)//accept是FileFilter这个类里面的方法，判断是否接受这种格式的文件
	{
		//只接受iso格式的文件，如果不是文件夹的话
		if (f.isDirectory())
			return true;
		// Directories pass so the chooser can browse into them. Files pass only with an iso
		// extension in any letter case, since getExtension lower-cases it.
		String ext = getExtension(f);
		if (ext != null)
		{
			if (ext.equals("iso"))
				return true;
			else
				return false;
		}
		return false;
	}

    /** 获取 File 控件中的文件扩展名 */
	public static String getExtension(File f)
	{
		String ext = null;
		String s = f.getName();
		// Null when there is no dot, the last dot is the first character, or the name ends with a
		// dot: "disk.ISO" gives "iso", ".iso" gives null.
		int i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1)
		{
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

    /** @return 文件格式说明 */
	public String getDescription()
	{
		return "CD Image Files(*.iso)";
	}
}
