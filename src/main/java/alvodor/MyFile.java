/*
 * Holds the path, first cluster and read position of one entry; the constructor turns backslashes
 * into the platform separator so the path joins the volume folder on any system.
 */
package alvodor;

import java.io.File;

/**
 * A file or directory of a FileSys16 volume. pathName is its path below the volume root, starting
 * with the platform separator, so that the volume's folder + pathName is the real file.
 * filePosition and currentSector are kept by GenFileSys while the host reads the file.
 */
public class MyFile {
	String pathName;
	int startCluster;
	long filePosition;
	int currentSector;

	MyFile(String logicalPath, int startCluster) {
		pathName = logicalPath.replace('\\', File.separatorChar);
		this.startCluster = startCluster;
	}
}
