/*
 * Tests for the FAT16 layout builders (FileSys16, BPB), for mounting images and host folders
 * through NetworkFileSys2 and FileSystemProxy, for the sector managers, and for the virtual-media
 * path through CVMManager and CVMClient. Most tests mount a volume and read raw sectors with
 * needToRead. They then decode the boot sector, FAT and directory entries with the CTools
 * little-endian helpers, find() and readChain(), so the on-disk layout is checked byte for byte.
 * Each mount is torn down with removeFileSystem, and all host files live in the TemporaryFolder.
 * One test counts entries of /proc/self/fd, so it needs a Linux-style /proc.
 */
package alvodor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmTest {
	/**
	 * Gives every test a fresh directory that is deleted afterwards; all folder volumes, images
	 * and host files are created inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// geometry of the 2147200000-byte folder volume: FAT at 1, root at 257, cluster n at 289 + (n-2)*64
	static final int ROOT = 257, DATA = 289, SPC = 64;

	/**
	 * The same n and seed always give the same bytes, so expected contents can be regenerated
	 * instead of stored.
	 */
	static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * Always mounts as file id 0 with the 2147200000-byte size that ROOT, DATA and SPC assume. The
	 * test fails at once if addFileSystem returns a negative result.
	 */
	static FileSystemProxy mount(NetworkFileSys2 nfs, File dir, int type) {
		VolumeInformation v = new VolumeInformation();
		v.setFileId(0);
		v.setVolumeSize(2147200000);
		v.setVolumeType(type);
		v.setPath(dir.getPath());
		assertTrue(nfs.addFileSystem(v) >= 0);
		return nfs.getFileSystemProxy(0);
	}

	/**
	 * Steps through 32-byte directory entries and compares the 11-character space-padded 8.3 name
	 * at each. It returns the entry's byte offset, or -1. It does not stop at a zero entry, so it
	 * always scans the whole buffer.
	 */
	static int find(byte[] dir, String name83) {
		for (int off = 0; off < dir.length; off += 32) {
			if (new String(dir, off, 11).equals(name83)) {
				return off;
			}
		}
		return -1;
	}

	/** follows the chain from cluster in the FAT and returns the first size bytes */
	static byte[] readChain(FileSystemProxy p, byte[] fat, int cluster, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Values below 2 are not data clusters, and 0xFFF8 and up end a FAT16 chain. Each pass
		// reads one whole 64-sector cluster and then follows the two-byte FAT entry at byte
		// 2*cluster.
		while (cluster >= 2 && cluster < 0xFFF8) {
			out.write(p.needToRead(DATA + (cluster - 2) * SPC, SPC).buffer, 0, SPC * 512);
			cluster = CTools.getShortLittle(fat, cluster * 2);
		}
		// Pads with zeros or truncates to size. For example, 70000 bytes span three 32768-byte
		// clusters (98304 bytes), which are cut back to 70000.
		return Arrays.copyOf(out.toByteArray(), size);
	}

	@Test
	public void fileSys16Rules() {
		FileSys16 f = new FileSys16();
		// Builds and formats a FAT16 volume in memory, with no host folder behind it.
		f.loadDefaultBPB(2, 2147200000L);
		f.format();
		assertEquals(2147200000L, f.getVolumeSize());
		// A result of 0 means the file was created.
		assertEquals(0, f.createFile("\\Long File Name.txt", 40000, 0));
		assertEquals(0, f.createFile("\\readme.md", 10, 0));
		// A zero-length file gets no cluster, so its entry's start cluster is 0 (checked below).
		assertEquals(0, f.createFile("\\Long File Names.txt", 0, 0));
		assertNotNull(f.mkdir("\\empty"));
		// 40000 bytes take two 32 KiB clusters: 2 -> 3 -> end
		assertEquals(3, f.getNextClusterNum(2));
		assertEquals(0xFFFF, f.getNextClusterNum(3));
		assertEquals(0xFFFF, f.getNextClusterNum(4));
		// A cluster number out of range gives 0 rather than an exception.
		assertEquals(0, f.getNextClusterNum(-1));
		// Cluster 3 is the second cluster of the first file, so it maps back to that file at
		// offset 32768.
		MyFile m = f.getFileFromCluster(3);
		assertEquals(File.separator + "Long File Name.txt", m.pathName);
		assertEquals(32768, m.filePosition);
		// DATA + SPC is the first sector of cluster 3, which holds file data. DATA + 3*SPC is
		// cluster 5, the "empty" folder: clusters 2–3 went to the first file and cluster 4 to
		// readme.md. The two kinds of sector get different codes.
		assertEquals(4, f.judgeSectorType(DATA + SPC));
		assertEquals(3, f.judgeSectorType(DATA + 3 * SPC));
		byte[] root = f.rootDirBytes;
		// Colliding long names are shortened in creation order to ~1 and ~2. Entries sit at
		// offsets 0, 32, 64 and 96 in the order they were created.
		assertEquals(0, find(root, "LONGFI~1TXT"));
		// Offset 26 holds the start cluster and offset 28 the 32-bit file size.
		assertEquals(2, CTools.getShortLittle(root, 26));
		assertEquals(40000, CTools.getIntLittle(root, 28));
		assertEquals(32, find(root, "README  MD "));
		assertEquals(64, find(root, "LONGFI~2TXT"));
		assertEquals(0, CTools.getShortLittle(root, 64 + 26));
		assertEquals(96, find(root, "EMPTY      "));
		// Byte 11 is the attribute byte, and 0x10 marks a directory.
		assertEquals(0x10, root[96 + 11]);
		// the empty folder holds only "." and ".."
		byte[] dir = f.getCache(DATA + 3 * SPC);
		assertEquals(".          ", new String(dir, 0, 11));
		assertEquals("..         ", new String(dir, 32, 11));
		// A zero first byte ends the directory listing.
		assertEquals(0, dir[64]);
		// the boot sector read back is judged FAT16 with its FAT size
		BPB r = new BPB();
		r.readBPB(f.getBootBytes(), 0);
		assertEquals(BPB.FAT16, r.getFATType());
		// 256 FAT sectors after the one boot sector is why the root starts at 257.
		assertEquals(256, r.sectorsPerFat);
	}

	@Test
	public void imagesOver2GiB() throws Exception {
		File iso = tmp.newFile("big.iso");
		byte[] pvd = bytes(2048, 5);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(iso, "rw")) {
			// setLength makes a sparse 3000000000-byte file, which is larger than an int can hold,
			// without writing it.
			raf.setLength(3000000000L);
			// Sector 16 at 2048 bytes per sector is where the random descriptor is placed.
			raf.seek(16 * 2048);
			raf.write(pvd);
		}
		VolumeInformation v = new VolumeInformation();
		v.setVolumeType(VolumeInformation.MOUNTCDIMAGE);
		v.setImgName(iso.getPath());
		NetworkFileSys2 nfs = new NetworkFileSys2();
		assertEquals(0, nfs.addFileSystem(v));
		// For an image mount, the volume size is filled in from the image file's length.
		assertEquals(3000000000L, v.getVolumeSize());
		FileSystemProxy p = nfs.getFileSystemProxy(0);
		assertEquals(2048, p.getBPB().bytesPerSector);
		// Sector numbers here count 2048-byte sectors, so sector 16 returns exactly the bytes
		// written at 16*2048.
		assertArrayEquals(pvd, p.needToRead(16, 1).buffer);
		nfs.removeFileSystem();
	}

	@Test
	public void emptyFolderVolume() throws Exception {
		NetworkFileSys2 nfs = new NetworkFileSys2();
		FileSystemProxy p = mount(nfs, tmp.newFolder("e"), VolumeInformation.CREATENOIMAGEREADONLY);
		byte[] boot = p.needToRead(0, 1).buffer;
		// The boot sector must end with the 0x55 signature byte at 510.
		assertEquals(0x55, boot[510] & 0xFF);
		// The 32-bit total-sector field at offset 32 holds 2147200000 / 512 = 4193750.
		assertEquals(4193750, CTools.getIntLittle(boot, 32));
		byte[] fat = p.needToRead(1, 1).buffer;
		// FAT entry 1 and entry 2 (byte 4) being free shows that an empty folder allocates no
		// clusters.
		assertEquals(0xFFF8, CTools.getShortLittle(fat, 0));
		assertEquals(0, CTools.getShortLittle(fat, 4));
		// With no host files, all 32 root-directory sectors read as zeros.
		assertArrayEquals(new byte[32 * 512], p.needToRead(ROOT, 32).buffer);
		nfs.removeFileSystem();
	}

	@Test
	public void folderReadBack() throws Exception {
		File d = tmp.newFolder("f");
		byte[] a = bytes(100, 1), b = bytes(70000, 2);
		Files.write(new File(d, "hello.txt").toPath(), a);
		new File(d, "sub").mkdir();
		Files.write(new File(d, "sub/Big Data.bin").toPath(), b);
		NetworkFileSys2 nfs = new NetworkFileSys2();
		FileSystemProxy p = mount(nfs, d, VolumeInformation.CREATENOIMAGEREADONLY);
		assertEquals(512, p.getBPB().bytesPerSector);
		// Reads the whole 256-sector FAT at once so that readChain can follow any chain.
		byte[] fat = p.needToRead(1, 256).buffer;
		byte[] root = p.needToRead(ROOT, 32).buffer;
		int e = find(root, "HELLO   TXT");
		assertEquals(100, CTools.getIntLittle(root, e + 28));
		// the sectors past the file's end read as zeros
		assertArrayEquals(Arrays.copyOf(a, SPC * 512), readChain(p, fat, CTools.getShortLittle(root, e + 26), SPC * 512));
		e = find(root, "SUB        ");
		byte[] sub = readChain(p, fat, CTools.getShortLittle(root, e + 26), SPC * 512);
		// Spaces are dropped from "Big Data.bin", and the long name becomes BIGDAT~1BIN.
		e = find(sub, "BIGDAT~1BIN");
		assertEquals(70000, CTools.getIntLittle(sub, e + 28));
		// 70000 bytes take three clusters, and the tail past 70000 is cut off by readChain.
		assertArrayEquals(b, readChain(p, fat, CTools.getShortLittle(sub, e + 26), 70000));
		nfs.removeFileSystem();
	}

	@Test
	public void readWriteFolderKeepsWrites() throws Exception {
		File d = tmp.newFolder("w");
		File f = new File(d, "a.txt");
		byte[] a = bytes(3000, 3);
		Files.write(f.toPath(), a);
		NetworkFileSys2 nfs = new NetworkFileSys2();
		FileSystemProxy p = mount(nfs, d, VolumeInformation.CREATENOIMAGEFULLACCESS);
		// The only file starts at cluster 2, whose first sector is DATA.
		assertArrayEquals(Arrays.copyOf(a, 1024), p.needToRead(DATA, 2).buffer);
		byte[] w = bytes(1024, 4);
		// Announces a two-sector write; the data then arrives in pieces of 700 and 324 bytes,
		// which together fill the 1024 bytes.
		p.needToWrite(DATA, 2);
		p.setWriteData(w, 0, 700);
		p.setWriteData(w, 700, 324);
		assertArrayEquals(w, p.needToRead(DATA, 2).buffer);
		// The sector after the written range still holds the host file's bytes.
		assertArrayEquals(Arrays.copyOfRange(a, 1024, 1536), p.needToRead(DATA + 2, 1).buffer);
		// Writes are kept by the volume only: the host file keeps its old contents, and no extra
		// file appears in the folder.
		assertArrayEquals(a, Files.readAllBytes(f.toPath()));
		assertEquals(1, d.list().length);
		nfs.removeFileSystem();
	}

	@Test
	public void mountThroughCVMManagerAndStandIn() throws Exception {
		stubs.DeviceStandIn dev = TestUtil.startDevice();
		try {
			CRfbClient c = TestUtil.logIn(new CRfbClient(), dev);
			// Sets the shared static client before any mount is attempted.
			ClientFrame.m_rfb = c;
			byte[] img = bytes(20 * 2048, 6), a = bytes(100, 7);
			File iso = tmp.newFile("a.iso"), d = tmp.newFolder("m");
			Files.write(iso.toPath(), img);
			Files.write(new File(d, "hello.txt").toPath(), a);
			// The first entry is the image volume. The second is the folder, with vmId and
			// writeMode both set to 1.
			Vector v = new Vector();
			v.add(new VMData());
			v.add(new VMData());
			((VMData) v.get(0)).vmName = tmp.newFile("a.txt").getPath();
			((VMData) v.get(1)).vmId = ((VMData) v.get(1)).writeMode = 1;
			((VMData) v.get(1)).vmName = d.getPath();
			// a non-image fails and must not leave the next mount "in use"
			assertEquals(2, CVMManager.getInstance().doMount(v));
			((VMData) v.get(0)).vmName = iso.getPath();
			int r = 1; // the stand-in frees the channel once it sees the close
			// Retries up to 5 times, 20 ms apart, while doMount returns 1.
			for (int i = 0; i < 5 && (r = CVMManager.getInstance().doMount(v)) == 1; i++) Thread.sleep(20);
			assertEquals(0, r);
			// Waits up to 10 s for both volumes to be read by the device.
			for (int i = 0; i < 500 && dev.vmReadsDone < 2; i++) Thread.sleep(20);
			assertArrayEquals(Arrays.copyOfRange(img, 16 * 2048, 17 * 2048), dev.vmSector16);
			// The device lists the folder's file by its 8.3 name in upper case.
			assertArrayEquals(a, dev.vmFiles.get("HELLO.TXT"));
			assertEquals(Boolean.TRUE, dev.vmWriteOk);
			// The device's write test does not reach the host file, whose bytes stay as written.
			assertArrayEquals(a, Files.readAllBytes(new File(d, "hello.txt").toPath()));
			CVMManager.getInstance().close();
			// Waits up to 5 s for both the stop and control code 7 to arrive.
			for (int i = 0; i < 250 && !(dev.vmStopped && dev.controls.contains(7)); i++) Thread.sleep(20);
			assertTrue(dev.vmStopped);
			// Control 8 is sent when the mount starts and 7 when it is closed, in that order.
			assertEquals(Arrays.asList(8, 7), dev.controls);
			c.disconnect();
		} finally {
			dev.stop();
		}
	}

	@Test
	public void insertedBytesOutliveEndOfStream() throws Exception {
		BufferedDataInputStream in = new BufferedDataInputStream(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[0])));
		// The inserted bytes are served even though the wrapped stream is already at its end; only
		// after them does read return -1.
		in.insertBuffer(new byte[] { 1, 2, 3 }, 0, 3);
		byte[] b = new byte[8];
		assertEquals(3, in.read(b, 0, 8));
		assertEquals(-1, in.read(b, 0, 8));
	}

	@Test
	public void readOfUnknownVolumeKeepsReader() throws Exception {
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (java.net.Socket s = ss.accept()) {
					java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
					// The first int is the status word that the client reads after connecting.
					o.writeInt(0);
					// a READ of volume 3, which is not mounted, then the end of the connection
					o.writeInt(19);
					o.writeInt(CVMClient.VS_TYPE_READ);
					o.write(new byte[5]);
					o.writeShort(3);
					o.writeInt(16);
					o.writeInt(1);
				} catch (java.io.IOException e) {
				}
			}).start();
			CVMClient c = new CVMClient(new CVMManager(), new alvodor.security.CryptCenter());
			Throwable[] died = new Throwable[1];
			// Records any exception that would end the reader thread.
			c.setUncaughtExceptionHandler((t, e) -> died[0] = e);
			assertEquals(0, c.init(ss.getInetAddress().getHostAddress(), ss.getLocalPort()));
			c.start();
			// The thread ends when the server closes the connection, at most 5 s here.
			c.join(5000);
			assertNull(died[0]);
		}
	}

	@Test
	public void noImageClusterCache() throws Exception {
		FileSys16 f = new FileSys16();
		f.loadDefaultBPB(2, 2147200000L);
		f.format();
		NoImageReadOnlySectorDataManager m = new NoImageReadOnlySectorDataManager();
		f.setSectorManagerInstance(m);
		// Sets up the cluster cache over the formatted volume; 0 means success.
		assertEquals(0, m.init(f, null, 2));
		try {
			// with no cluster loaded, the boot sector comes from the boot cache
			assertArrayEquals(Arrays.copyOf(f.getBootBytes(), 512), m.getSectorData(0));
			// one sector of a two-sector buffer goes to that sector only
			byte[] two = bytes(1024, 8);
			m.getSectorData(DATA + 1);
			// Only 512 bytes, from offset 0 of the two-sector buffer, go to sector DATA + 1.
			m.setSectorData(DATA + 1, two, 0);
			assertArrayEquals(Arrays.copyOf(two, 512), m.getSectorData(DATA + 1));
			assertArrayEquals(new byte[512], m.getSectorData(DATA + 2));
			// cluster 3 gets a slot that is never written, so reading it back fails: no data of cluster 2
			m.getSectorData(DATA + SPC);
			m.getSectorData(DATA + 1);
			assertNull(m.getSectorData(DATA + SPC));
			assertNull(m.getSectorData(DATA + SPC + 1));
		} finally {
			m.close();
		}
	}

	@Test
	public void fileTailReadsAsZeros() throws Exception {
		File d = tmp.newFolder("z");
		byte[] a = bytes(600, 8);
		Files.write(new File(d, "a.bin").toPath(), a);
		NetworkFileSys2 nfs = new NetworkFileSys2();
		FileSystemProxy p = mount(nfs, d, VolumeInformation.CREATENOIMAGEREADONLY);
		// the second sector holds the file's last 88 bytes, then zeros, not the first sector's rest
		assertArrayEquals(Arrays.copyOf(a, 1024), p.needToRead(DATA, 2).buffer);
		nfs.removeFileSystem();
	}

	@Test
	public void readWriteFolderTooBigFails() throws Exception {
		File d = tmp.newFolder("b");
		for (String n : new String[] {"a.bin", "b.bin"}) {
			try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(new File(d, n), "rw")) {
				// Each sparse file is 1.2 GB, 2.4 GB in all, more than the 2147200000-byte volume.
				raf.setLength(1200000000L);
			}
		}
		VolumeInformation v = new VolumeInformation();
		v.setVolumeType(VolumeInformation.CREATENOIMAGEFULLACCESS);
		v.setVolumeSize(2147200000);
		v.setPath(d.getPath());
		// Volumes are built here without NetworkFileSys2, and getResult is read after release.
		FileSystemProxy p = FileSystemProxy.createFS(v, null);
		p.release();
		// 2.4 GB of files do not fit the 2 GB volume
		assertTrue(p.getResult() < 0);
	}

	@Test
	public void fullImageClosesFilesAndFailsOnUnreadable() throws Exception {
		File d = tmp.newFolder("c");
		for (int i = 0; i < 20; i++) {
			Files.write(new File(d, i + ".txt").toPath(), bytes(100, i));
		}
		VolumeInformation v = new VolumeInformation();
		v.setVolumeType(VolumeInformation.CREATEFULL);
		// 7340032 bytes is 7 MiB, enough room for the twenty 100-byte files.
		v.setVolumeSize(7340032);
		v.setPath(d.getPath());
		v.setImgName(new File(tmp.getRoot(), "c.img").getPath());
		// Counts this process's open file descriptors before the build.
		int fds = new File("/proc/self/fd").list().length;
		FileSystemProxy p = FileSystemProxy.createFS(v, null);
		p.release();
		assertEquals(0, p.getResult());
		// every copied file is closed again
		assertEquals(fds, new File("/proc/self/fd").list().length);
		// a file that cannot be read fails the volume
		Files.createSymbolicLink(new File(d, "gone.txt").toPath(), new File(d, "none").toPath());
		p = FileSystemProxy.createFS(v, null);
		p.release();
		assertTrue(p.getResult() < 0);
	}

	@Test
	public void bootSectorFat32AtOffset() {
		BPB b = new BPB();
		b.setFATType(BPB.FAT32);
		b.loadDefault();
		b.sectorsPerCluster = 8;
		// Sizes the boot sector for a 4 GiB volume at 8 sectors per cluster.
		b.calculateBootSector(4294967296L);
		// the FAT's four-byte entries cover every cluster
		assertTrue(b.sectorsPerFat * 128 >= (b.totalSectors - b.reservedSectors - b.sectorsPerFat) / 8 + 2);
		byte[] buf = new byte[1024];
		Arrays.fill(buf, (byte) 1);
		// Writes the 512-byte boot sector at offset 512 and returns the number of bytes written.
		assertEquals(512, b.writeBPB(buf, 512));
		// the bytes before the offset stay; the sector's own tail is zeroed and signed
		assertEquals(1, buf[511]);
		assertEquals(0, buf[512 + 100]);
		// The 0xAA55 signature sits at 512 + 510.
		assertEquals(0xAA55, CTools.getShortLittle(buf, 1022));
		// The FAT32 boot sector keeps the 32-bit FAT size at offset 36 and the root-directory
		// cluster, 2, at offset 44.
		assertEquals(b.sectorsPerFat, CTools.getIntLittle(buf, 512 + 36));
		assertEquals(2, CTools.getIntLittle(buf, 512 + 44));
		BPB r = new BPB();
		r.readBPB(buf, 512);
		assertEquals(BPB.FAT32, r.getFATType());
		assertEquals(b.sectorsPerFat, r.sectorsPerFat);
		// 128 sectors per cluster: 32761 clusters, FAT16
		FileSys16 f = new FileSys16();
		f.loadDefaultBPB(2, 2147200000L);
		f.format();
		// Byte 13 is sectors per cluster; forcing it to 128 shrinks the cluster count below the
		// FAT32 range.
		f.getBootBytes()[13] = (byte) 128;
		r.readBPB(f.getBootBytes(), 0);
		assertEquals(BPB.FAT16, r.getFATType());
		assertEquals(128, r.sectorsPerCluster);
	}
}
