/*
 * Inherits the whole read-only sector manager and only reports commit support as true; commits
 * still use the inherited write-back path.
 */
package alvodor;

public class NoImageFullAccessSectorDataManager extends
		NoImageReadOnlySectorDataManager {

	@Override
	public int commitSectorData(int sector, byte[] buffer, int offset) {
		return super.commitSectorData(sector, buffer, offset);
	}

	@Override
	public boolean supportCommitSectorData() {
		return true;
	}
}
