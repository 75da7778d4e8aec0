// A stand-in for the KVM switch device (not its firmware), for running and testing the client; see the class comment.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;

/**
 * A stand-in for the KVM switch device, for running and testing the client on this machine. It is
 * not the device's firmware: it plays the device on 127.0.0.1 with the client's protocol (below) and the
 * virtual-media channel of CVMClient/CVMManager.
 *
 * Run: java stubs/DeviceStandIn.java 5900 5901   (main port, VM port; users admin/password, operator/operator)
 * Tests: DeviceStandIn d = new DeviceStandIn(port, vmPort); d.start(); ... d.stop();
 *
 * It holds the device's data (2 stations of 8 and 4 ports, names, power and quick-view bits, adapters,
 * users with passwords, rights and per-port access, OSD profile, system config, macros, log, sessions)
 * and answers from it; it keeps what clients save. Its screen is a generated image naming the selected
 * port with the text typed, the pointer and the last clicks. It prints one line per message received
 * (incremental update requests and pings are not printed).
 *
 * Main channel: frames [u32 BE N = bytes that follow][u16 BE type][payload]; big-endian; strings UTF-8,
 * zero-padded to their field size. Type 1 (encrypted wrapper) is unused: the login key block is all zero.
 * 0x0F D->C: sent by the device right after accept: its RSA public key, X.509 encoded (whole payload)
 * 0x10 C->D: login: user 36 bytes; u16 L; L bytes = RSA (Cipher "RSA", i.e. RSA/ECB/PKCS1Padding, through
 *        alvodor.security.RsaCipher.ecipher) of the 36-byte zero-padded password block; u8 client id
 *        (SystemConfig.ClientID_JAVA = 16)
 * 0x10 D->C: u8 status (0 ok, 1 wrong user/password, 2 device upgrading), u8 userID, u32 rights (m_dwFlag), u16 VM
 *        port, 336-byte key block (all zero). After ok the device sends the initial data: 0x3A, 0x3D, 0x41, 0x44,
 *        0x47, 0x49, 0x4A, 0x80, 0x06, 0x4B. login() returns true once the 8 m_bMsgXXOk flags are set (or on
 *        waitTimer timeout after the 0x10 ok)
 * 0x02 D->C: framebuffer update: u16 n, n x {u16 x, y, w, h; w*h x u32 0x00RRGGBB}. n = 0 allowed (nothing
 *        changed)
 * 0x03 C->D: update request: u8 incremental, u16 x, y, w, h. Device answers every request with one 0x02
 *        (incremental and unchanged -> n = 0)
 * 0x04 C->D: key: u32 usbCode, with 0x8000 or-ed in for a release
 * 0x05 C->D: pointer: u8 buttons (bit0 left, bit1 middle, bit2 right, bit3 wheel up, bit4 wheel down), u16 x, u16
 *        y (framebuffer coordinates)
 * 0x06 D->C: LEDs: u8 bit0 Num, bit1 Caps, bit2 Scroll
 * 0x0E C->D: ping [0xFF]
 * 0x11 C->D: switch port: u8 station, u8 port, u8 scan mode (1 = single view / leave array mode; 2 = array mode
 *        cycling; 3 = array mode paused). Device replies 0x49 and, when ISArrayMode/ISAutoScan change, 0x3D
 * 0x12 C->D: close OSD (empty); no reply
 * 0x13 C->D: CSysConfig blob (CSysConfig.saveData layout, below). Device keeps it, replies 0x41 (and 0x3D: rights
 *        may change)
 * 0x14 C->D: port configuration: u8 station, u8 port, 16-byte name, u8 os, u8 osLanguage, u8 accessMode, u8
 *        cableLength, 64-byte exit macro name. Device keeps it, replies 0x3D and 0x80
 * 0x15 C->D: 20-byte OSD cfg (CiCardOSDProfile.saveOSDProfCfg). Device keeps it, replies 0x3D
 * 0x16 C->D: u8 control code (8 = VM session starting or failed, 7 = VM unmounted); no reply
 * 0x17 C->D: u8 system op (1 reset to default, 2 clear port names, 3 system reset). 1,2: device replies 0x3D,
 *        0x41. 3: device closes every connection and restarts
 * 0x18 C->D: chat: u8 cmd (0 text, 1 chat on, 2 chat off, 3 occupy KVM, 4 release KVM, 5 occupy KM, 6 release KM),
 *        u8 count, count x u8 target user id (0xFF = all), UTF-8 text (cmd 0 only)
 * 0x18 D->C: chat text: u8 sender id, 36-byte sender name, UTF-8 text (as typed, with its CRLFs)
 * 0x19 C->D: user operation: u8 op (0 add, 1 modify, 2 delete), u8 user index, 64-byte Access row of that user;
 *        the full config follows as 0x13
 * 0x1A C->D / D->C: auto sync request (empty) / answer u8 result (0 ok), sent ~2 s later
 * 0x1B C->D: mouse sync request (empty); no reply
 * 0x1C C->D: 5-byte OSD profile (CiCardOSDProfile.saveOSDProfile). Device keeps, replies 0x3D
 * 0x1D C->D: quick view: 32 bytes, bit n = port n (n = 16*station + port; byte n>>3, mask 1<<(n&7)). Device keeps,
 *        replies 0x3D
 * 0x20 C->D: device firmware chunk: u32 total length, u32 offset, data (<= 65536 bytes). After the last chunk the
 *        device replies 0x20 u8 (0 ok, 1 bad image) and, if ok, restarts (closes all connections, refuses for ~2
 *        s, then reports the new version)
 * 0x21 C->D: adapter firmware chunk: same layout. After the last chunk the device replies 0x73 (T5 result, type 2)
 * 0x23 C->D / D->C: backup: payload = 18-byte password / reply u8 status (0 ok, 1 wrong password) then the backup
 *        bytes
 * 0x24 C->D / D->C: restore: payload as MaintenancePanel builds it (18-byte password, u8 option bits, u8 0, file)
 *        / reply u8 (0 ok, 1 wrong password, 2 bad file); on ok the device re-sends 0x3D, 0x41
 * 0x3A D->C: station info: 16 x u8 portNo, 16 x 16-byte station model name (empty -> client shows "Unknown"), 16 x
 *        16-byte main version ("1.1.108")
 * 0x3D D->C: T1 OSD profile record (CiCardOSDProfile.restoreOSDProfile), DONGLE_INFO record = 16 bytes: [0]
 *        adapter type (index into modelNames, 0 = none), [1] OS, [2] osLanguage, [3] cableLength, [4] accessMode,
 *        [5..7] 0, [8..15] version ASCII
 * 0x41 D->C: CSysConfig blob
 * 0x44 D->C: UserConfig (20 bytes, UserConfig.loadUserConfig)
 * 0x47 D->C / C->D: device macro list (HotkeyManager.loadSystemMacro/saveSystemMacro layout) / save it (device
 *        keeps)
 * 0x49 D->C: current port: u8 station, u8 port, u16 width, u16 height, u8 access (0 full, 1 view, 2 none). Width 0
 *        x height 0 = no signal
 * 0x4A D->C: chat/lock state: u8 chat enabled, u8 lock status for THIS client (0 free, 1 taken by another, 2 KVM
 *        mine, 3 KM mine), u8 n, n x {u8 id, u8 status, 36-byte name}; sent to every client on each change, and
 *        used as the user count
 * 0x4B D->C: sessions: u8 n, n x {u32 sessionId, 36-byte user name, 48-byte ip address text, 4-byte login time
 *        (hour, minute, second, 0), u8 clientType, u8 category}
 * 0x4C D->C / C->D: skip mode: u8 1 entered, 0 left; sent to every client on each change / leave skip mode
 *        (empty). The device enters skip mode on its hotkey Left Ctrl + Left Shift + S in the key stream (0x04)
 * 0x71 C->D: clear log (empty)
 * 0x73 C->D / D->C: adapter upgrade request (36 bytes, MaintenancePanel) / T5 status (36 bytes: u16 LE word, type
 *        in bits 13-15; 0 = send the file; 2 = result with failure bits)
 * 0x80 D->C: exit macro names MacroNameList (16*16*64 bytes)
 * 0x81 C->D / D->C: get log (empty) / u16 n, n x {20-byte time text, 108-byte description}
 * CSysConfig blob (0x13/0x41): [16-byte version ASCII "V1.1.108"][u8 user count n][n x 196-byte UserInfo
 * record][u8 macroCount][macroCount x 64-byte macro name][settings section: everything after this is the device-
 * management settings (CSysConfig.loadSettings/saveSettings); the device keeps these bytes as they are].
 */
public class DeviceStandIn {

    // ---- device data -------------------------------------------------------------------------
    public volatile int mainPort, vmPort;
    public volatile String version = "V1.1.108";
    final int[] portNo = {8, 4};
    final String[] stationName = {"KVM-S1", "KVM-S2"};
    public final String[] portNames = new String[256];          // index 16*station+port
    public final byte[] power = new byte[32], quickView = new byte[32];
    final byte[][] dongle = new byte[256][16];                   // DONGLE_INFO records
    final byte[][] exitMacro = new byte[256][64];
    final List<byte[]> users = new ArrayList<>();                // 196-byte UserInfo records
    final byte[][] access = new byte[64][64];                    // 2 bits per port, 0 full 1 view 2 none
    byte[] osdCfg, macroNames, settings, macroList;
    final byte[] prof = new byte[13];                            // the 13 bytes closing T1
    final byte[] userConfig = new byte[20];
    static final int AUTOSCAN = 1, UPGRADING = 2, ARRAY = 4;     // indexes into prof

    // ---- state tests can read ----------------------------------------------------------------
    public volatile int station, port;                           // current port
    public volatile int pointerX = -1, pointerY = -1, pointerButtons, leds, droppedEvents;
    public volatile int autoSyncs, mouseSyncs;
    public volatile boolean chatEnabled = true, skipMode;
    public final List<Integer> keys = Collections.synchronizedList(new ArrayList<>()); // applied key words
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> chats = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> controls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());  // "yyyy-MM-dd HH:mm:ss text"
    // virtual media
    public final List<String> vmVolumes = Collections.synchronizedList(new ArrayList<>());
    public final List<String> vmListing = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> vmFiles = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile String vmLabel, vmImage;
    public volatile byte[] vmSector16;
    public volatile Boolean vmWriteOk;
    public volatile boolean vmStopped;
    public volatile int vmReadsDone;

    final StringBuilder[] text = new StringBuilder[256];
    final int[] px = new int[256], py = new int[256], pb = new int[256], ver = new int[256];
    final List<Integer> held = new ArrayList<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    Session kvm, km;                                             // occupy owners
    boolean vmBusy;
    int nextSession = 1, vmCount;
    final KeyPair rsa;
    ServerSocket mainServer, vmServer;
    Thread mainAccept, vmAccept;                                 // their accept threads
    volatile boolean running;

    public DeviceStandIn(int port, int vmPort) {
        this.mainPort = port;
        this.vmPort = vmPort;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String[][] names = {{"Web-Server", "Mail", "Database", "Backup", "Build", "Test", "Spare", "Lab"},
                            {"Router", "Storage", "NAS", "Printer"}};
        Arrays.fill(portNames, "");
        for (int s = 0; s < 2; s++)
            for (int p = 0; p < names[s].length; p++) portNames[16 * s + p] = names[s][p];
        int[] on = {0, 1, 2, 4, 6, 16, 17};
        int[] models = {1, 3, 2, 1, 4, 16, 20};
        for (int i = 0; i < on.length; i++) {
            bit(power, on[i], true);
            dongle[on[i]][0] = (byte) models[i];
            System.arraycopy("1.0.105".getBytes(StandardCharsets.US_ASCII), 0, dongle[on[i]], 8, 7);
        }
        for (int n = 0; n < 256; n++) text[n] = new StringBuilder();
        users.add(user(0x020C08FF, "admin", "Administrator", "password"));
        users.add(user(0xCB, "operator", "Operator", "operator"));
        for (int p = 4; p < 8; p++) setAccess(1, p, 1);
        for (int p = 16; p < 20; p++) setAccess(1, p, 2);
        userConfig[0] = 4;                                       // min_password
        userConfig[2] = 2;                                       // vm_mode: writable folders allowed
        macroList = new Buf().u32(1).u32(8).bytes("Greeting".getBytes(StandardCharsets.UTF_8)).u32(16)
                .u32(11).u32(11 | 0x8000).u32(12).u32(12 | 0x8000).toByteArray();
        macroNames = new Buf().u8(1).str("Greeting", 64).toByteArray();
        defaults();
    }

    /** Factory settings (system operation 1): OSD settings, profile bytes, quick view, settings, port configuration. */
    synchronized void defaults() {
        osdCfg = new byte[]{1, 0, 0, 3, 0, 0, 0, 5, 0, 0, 1, 0, 0, 3, 0, 0, 0, 5, 0, 0};
        byte[] p = {1, 1, 0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 0};
        p[AUTOSCAN] = prof[AUTOSCAN] == 0 ? 1 : prof[AUTOSCAN];
        p[ARRAY] = prof[ARRAY];
        System.arraycopy(p, 0, prof, 0, 13);
        // device-management settings (layout by the client's CSysConfig; kept opaque once a client saves them):
        // fixed IP 192.168.0.60/24 gw .1, no DNS, ports 9000/80/443, syslog/SNMP/SMTP off (SMTP port 25),
        // no IP or MAC filters, login-failure lock 5 tries / 3 min, NTP off (24 h), no manual date
        settings = new Buf().u8(0).u32(0xC0A8003C).u32(0xFFFFFF00).u32(0xC0A80001).u8(0).u32(0).u32(0)
                .u16(9000).u16(80).u16(443).u8(0).u32(0).u8(0).u32(0).u8(0).str("", 64).u16(25).str("", 64).str("", 64)
                .u8(0).u8(0).u8(0).u8(0).u8(1).u8(5).u8(3).u8(0).str("", 64).str("", 64).u8(24).u32(0).toByteArray();
        Arrays.fill(quickView, (byte) 0);
        bit(quickView, 0, true);
        bit(quickView, 2, true);
        bit(quickView, 17, true);
        for (int n = 0; n < 256; n++) {
            Arrays.fill(dongle[n], 1, 5, (byte) 0);
            Arrays.fill(exitMacro[n], (byte) 0);
        }
        System.arraycopy("Greeting".getBytes(StandardCharsets.UTF_8), 0, exitMacro[0], 0, 8);
    }

    public static void main(String[] a) throws Exception {
        DeviceStandIn d = new DeviceStandIn(a.length > 0 ? Integer.parseInt(a[0]) : 5900,
                                            a.length > 1 ? Integer.parseInt(a[1]) : 5901);
        d.start();
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---- sockets -----------------------------------------------------------------------------
    public synchronized void start() throws IOException {
        mainServer = listen(mainPort);
        mainPort = mainServer.getLocalPort();
        vmServer = listen(vmPort);
        vmPort = vmServer.getLocalPort();
        if (!running) {
            running = true;
            daemon(this::scan);
        }
        final ServerSocket m = mainServer, v = vmServer;
        mainAccept = daemon(() -> accept(m, false));
        vmAccept = daemon(() -> accept(v, true));
        daemon(() -> screen(cur()));                              // loads the fonts before the first update
        say("device stand-in listening on 127.0.0.1:" + mainPort + ", virtual media on " + vmPort + ", firmware " + version);
    }

    public void stop() {
        running = false;
        closeAll();
    }

    /** Returns once the accept threads have left accept(): only then are the ports free to bind again. */
    void closeAll() {
        ServerSocket m, v;
        Thread ma, va;
        synchronized (this) { m = mainServer; v = vmServer; ma = mainAccept; va = vmAccept; }
        close(m);
        close(v);
        join(ma);
        join(va);
        for (Session s : sessions) s.close();
    }

    /** Firmware upgrade and system reset: drop every connection, refuse for ~2 s, come back. */
    void restart() {
        daemon(() -> {
            say("restarting");
            closeAll();
            sleep(2000);
            if (!running) return;
            try { start(); } catch (IOException e) { say("restart failed: " + e); }
        });
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return ss;
    }

    void accept(ServerSocket ss, boolean vm) {
        while (true) {
            try {
                Socket c = ss.accept();
                c.setTcpNoDelay(true);
                daemon(() -> { if (vm) new Vm(c).run(); else serve(c); });
            } catch (IOException e) {
                return;
            }
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void join(Thread t) {
        try { if (t != null) t.join(); } catch (InterruptedException e) { }
    }

    static void close(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    static void say(String s) {
        System.out.println("[device] " + s);
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 2 || n > (16 << 20)) throw new IOException("bad frame length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    // ---- one client connection ---------------------------------------------------------------
    class Session {
        final Socket sock;
        DataOutputStream out;
        int id, user = -1, clientType, sentPort = -1, sentVer = -1, pendingOp = -1, pendingIdx;
        String name = "";
        long loginTime;
        byte[] fw, adapterReq;

        Session(Socket s) { sock = s; }

        synchronized void send(int type, byte[] p) {
            try {
                out.writeInt(p.length + 2);
                out.writeShort(type);
                out.write(p);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() { DeviceStandIn.close(sock); }

        String tag() { return "#" + id + (name.isEmpty() ? "" : " " + name); }
    }

    void serve(Socket sock) {
        Session s = new Session(sock);
        synchronized (this) { s.id = nextSession++; }
        try {
            s.out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 1 << 16));
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 1 << 16));
            s.send(0x0F, rsa.getPublic().getEncoded());
            while (true) {
                byte[] f = readFrame(in);
                int type = ((f[0] & 255) << 8) | (f[1] & 255);
                try {
                    if (!handle(s, type, Arrays.copyOfRange(f, 2, f.length))) break;
                } catch (RuntimeException e) {
                    say(s.tag() + " malformed 0x" + Integer.toHexString(type) + " (" + (f.length - 2) + " bytes): " + e);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            s.close();
            logout(s);
        }
    }

    boolean handle(Session s, int type, byte[] p) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(p);
        if (type == 0x10) return login(s, p);
        if (s.user < 0) {
            say(s.tag() + " 0x" + Integer.toHexString(type) + " before login, ignored");
            return true;
        }
        switch (type) {
            case 0x03:
                if (p[0] == 0) say(s.tag() + " 0x03 full update request");
                update(s, p[0] != 0);
                break;
            case 0x04: key(s, b.getInt(0)); break;
            case 0x05: pointer(s, p[0] & 255, b.getShort(1) & 0xFFFF, b.getShort(3) & 0xFFFF); break;
            case 0x0E: break;
            case 0x11: switchPort(s, p[0] & 255, p[1] & 255, p[2] & 255); break;
            case 0x12: say(s.tag() + " 0x12 close OSD"); break;
            case 0x13: saveConfig(s, p); break;
            case 0x14: portConfig(s, p); break;
            case 0x15:
                synchronized (this) { osdCfg = Arrays.copyOf(p, 20); }
                say(s.tag() + " 0x15 OSD cfg " + hex(p, 0, 20));
                sendProfiles();
                break;
            case 0x16:
                controls.add(p[0] & 255);
                say(s.tag() + " 0x16 control " + (p[0] & 255) + (p[0] == 8 ? " (VM starting)" : p[0] == 7 ? " (VM unmounted)" : ""));
                break;
            case 0x17: systemOp(s, p[0] & 255); break;
            case 0x18: chat(s, p); break;
            case 0x19: userOp(s, p); break;
            case 0x1A:
                autoSyncs++;
                say(s.tag() + " 0x1A auto sync");
                daemon(() -> { sleep(2000); s.send(0x1A, new byte[]{0}); });
                break;
            case 0x1B: mouseSyncs++; say(s.tag() + " 0x1B mouse sync"); break;
            case 0x1C:
                synchronized (this) {
                    prof[10] = p[0]; prof[8] = p[1]; prof[9] = p[2]; prof[11] = p[3]; prof[12] = p[4];
                }
                say(s.tag() + " 0x1C OSD profile " + hex(p, 0, 5));
                sendProfiles();
                break;
            case 0x1D:
                synchronized (this) { System.arraycopy(p, 0, quickView, 0, 32); }
                say(s.tag() + " 0x1D quick view " + hex(p, 0, 32));
                sendProfiles();
                break;
            case 0x20: deviceFirmware(s, p); break;
            case 0x21: adapterFirmware(s, p); break;
            case 0x23: backup(s, p); break;
            case 0x24: restore(s, p); break;
            case 0x47:
                synchronized (this) { macroList = p; }
                say(s.tag() + " 0x47 device macro list saved, " + b.getInt(0) + " macros");
                break;
            case 0x4C:
                say(s.tag() + " 0x4C leave skip mode");
                setSkipMode(false);
                break;
            case 0x71:
                log.clear();
                say(s.tag() + " 0x71 clear log");
                break;
            case 0x73:
                s.adapterReq = Arrays.copyOf(p, 36);
                say(s.tag() + " 0x73 adapter upgrade request " + hex(p, 0, 36));
                s.send(0x73, new byte[36]);                     // T5 type 0: send the file
                break;
            case 0x81: sendLog(s); break;
            default: say(s.tag() + " unknown type 0x" + Integer.toHexString(type) + ", " + p.length + " bytes");
        }
        return true;
    }

    // ---- login, sessions, initial data -------------------------------------------------------
    boolean login(Session s, byte[] p) {
        String name = str(p, 0, 36), pass = null;
        int len = ((p[36] & 255) << 8) | (p[37] & 255);
        int clientId = p.length > 38 + len ? p[38 + len] & 255 : 0;
        try {
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            pass = str(c.doFinal(p, 38, len), 0, 36);
        } catch (Exception e) {
            say(s.tag() + " password block does not decrypt: " + e);
        }
        int u = -1, status;
        synchronized (this) {
            for (int i = 0; i < users.size(); i++)
                if (str(users.get(i), 4, 36).equals(name) && str(users.get(i), 124, 36).equals(pass)) u = i;
            status = prof[UPGRADING] == 1 ? 2 : u < 0 ? 1 : 0;
        }
        say(s.tag() + " 0x10 login '" + name + "' client " + clientId + " -> " + (status == 0 ? "ok" : status == 1 ? "wrong user/password" : "upgrading"));
        s.send(0x10, new Buf().u8(status).u8(Math.max(u, 0)).u32(status == 0 ? rights(u) : 0).u16(vmPort)
                .bytes(new byte[336]).toByteArray());
        if (status != 0) {
            log("Login failed for " + name + " from " + s.sock.getInetAddress().getHostAddress());
            return false;
        }
        s.user = u;
        s.name = name;
        s.clientType = clientId == 16 ? 2 : clientId == 32 ? 1 : 0;
        s.loginTime = System.currentTimeMillis();
        sessions.add(s);
        log("User " + name + " logged in from " + s.sock.getInetAddress().getHostAddress());
        s.send(0x3A, stationInfo());
        s.send(0x3D, profile(s));
        s.send(0x41, sysConfig());
        s.send(0x44, userConfig.clone());
        synchronized (this) { s.send(0x47, macroList); }
        sendPort(s);
        s.send(0x4A, lockState(s));
        s.send(0x80, exitMacros());
        s.send(0x06, new byte[]{(byte) leds});
        sendUsers(s);
        return true;
    }

    void logout(Session s) {
        if (!sessions.remove(s)) return;
        boolean upgrading = s.fw != null;
        synchronized (this) {
            if (upgrading) prof[UPGRADING] = 0;
            if (kvm == s) kvm = null;
            if (km == s) km = null;
        }
        log("User " + s.name + " logged out");
        sendUsers(null);
        if (upgrading) sendProfiles();
    }

    synchronized int rights(int u) {
        int flag = le32(users.get(u), 0);
        return (flag & 0x12) | (admin(u) ? 0x01C00000 : 0);
    }

    synchronized boolean admin(int u) { return (le32(users.get(u), 0) & (1 << 25)) != 0; }

    /** 0x4A to every client but skip (lock state is per client), then the 0x4B session list to all. */
    void sendUsers(Session skip) {
        for (Session t : sessions) if (t != skip) t.send(0x4A, lockState(t));
        Buf b = new Buf().u8(sessions.size());
        for (Session t : sessions) {
            b.u32(t.id).str(t.name, 36).str(t.sock.getInetAddress().getHostAddress(), 48);
            LocalTime lt = LocalTime.ofInstant(new Date(t.loginTime).toInstant(), java.time.ZoneId.systemDefault());
            b.u8(lt.getHour()).u8(lt.getMinute()).u8(lt.getSecond()).u8(0).u8(t.clientType).u8(admin(t.user) ? 1 : 2);
        }
        byte[] list = b.toByteArray();
        for (Session t : sessions) t.send(0x4B, list);
    }

    synchronized byte[] lockState(Session s) {
        Buf b = new Buf().u8(chatEnabled ? 1 : 0).u8(lock(s)).u8(sessions.size());
        for (Session t : sessions) b.u8(t.user).u8(kvm == t ? 2 : km == t ? 3 : 0).str(t.name, 36);
        return b.toByteArray();
    }

    int lock(Session s) { return kvm == s ? 2 : km == s ? 3 : kvm != null || km != null ? 1 : 0; }

    synchronized byte[] stationInfo() {
        Buf b = new Buf();
        for (int i = 0; i < 16; i++) b.u8(i < 2 ? portNo[i] : 0);
        for (int i = 0; i < 16; i++) b.str(i < 2 ? stationName[i] : "", 16);
        for (int i = 0; i < 16; i++) b.str(i < 2 ? version.substring(1) : "", 16);
        return b.toByteArray();
    }

    /** T1: the OSD profile record, with this client's own access row. */
    synchronized byte[] profile(Session s) {
        Buf b = new Buf();
        for (int n = 0; n < 256; n++) b.str(portNames[n], 16);
        b.bytes(new byte[128]).bytes(quickView).bytes(quickView).bytes(power).bytes(osdCfg);
        for (int k = 0; k < 2; k++)
            for (int u = 0; u < 64; u++) b.bytes(access[u]);
        b.bytes(access[Math.max(s.user, 0)]);
        byte[] config = new byte[8], viewLog = new byte[8];
        for (int u = 0; u < users.size(); u++) {
            bit(config, u, admin(u));
            bit(viewLog, u, (le32(users.get(u), 0) & 0x10) != 0);
        }
        b.bytes(config).bytes(viewLog);
        for (int n = 0; n < 256; n++) b.bytes(dongle[n]);
        return b.bytes(prof).toByteArray();
    }

    synchronized byte[] sysConfig() {
        Buf b = new Buf().str(version, 16).u8(users.size());
        for (byte[] u : users) b.bytes(u);
        return b.bytes(macroNames).bytes(settings).toByteArray();
    }

    synchronized byte[] exitMacros() {
        Buf b = new Buf();
        for (int n = 0; n < 256; n++) b.bytes(exitMacro[n]);
        return b.toByteArray();
    }

    void sendProfiles() { for (Session t : sessions) t.send(0x3D, profile(t)); }

    void sendConfig() {
        sendProfiles();
        byte[] c = sysConfig();
        for (Session t : sessions) t.send(0x41, c);
    }

    // ---- screen, keys, pointer, ports --------------------------------------------------------
    int cur() { return 16 * station + port; }

    synchronized int[] size(int n) {
        if (!bit(power, n)) return new int[]{0, 0};
        return n < 16 ? new int[]{800, 600} : new int[]{1024, 768};
    }

    void sendPort(Session s) {
        int n, a;
        int[] wh;
        synchronized (this) { n = cur(); wh = size(n); a = acc(s.user, n); }
        s.send(0x49, new Buf().u8(n >> 4).u8(n & 15).u16(wh[0]).u16(wh[1]).u8(a).toByteArray());
    }

    void update(Session s, boolean incremental) {
        byte[] f;
        synchronized (this) {
            int n = cur();
            if (size(n)[0] == 0 || incremental && s.sentPort == n && s.sentVer == ver[n]) {
                f = new byte[2];
            } else {
                f = frame(screen(n));
                s.sentPort = n;
                s.sentVer = ver[n];
            }
        }
        s.send(0x02, f);
    }

    static byte[] frame(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        int[] px = im.getRGB(0, 0, w, h, null, 0, w);
        ByteBuffer b = ByteBuffer.allocate(10 + 4 * px.length);
        b.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        for (int v : px) b.putInt(v & 0xFFFFFF);
        return b.array();
    }

    /** The generated screen of port n (16*station+port). */
    public synchronized BufferedImage screen(int n) {
        int[] wh = size(n);
        BufferedImage im = new BufferedImage(Math.max(wh[0], 1), Math.max(wh[1], 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((n % 16) / 8f + (n >> 4) * 0.07f, 0.5f, 0.35f));
        g.fillRect(0, 0, wh[0], wh[1]);
        if (wh[0] == 0) return im;
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString("Station " + ((n >> 4) + 1) + " Port " + ((n & 15) + 1) + ": " + portNames[n], 20, 36);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        g.drawString(wh[0] + "x" + wh[1] + "   Num " + ((leds & 1) != 0 ? "on" : "off") + "  Caps "
                + ((leds & 2) != 0 ? "on" : "off") + "  Scroll " + ((leds & 4) != 0 ? "on" : "off"), 20, 64);
        g.drawString("Pointer " + px[n] + "," + py[n] + "  buttons " + pb[n], 20, 88);
        String tag = "S" + ((n >> 4) + 1) + "P" + ((n & 15) + 1) + " ";
        int y = 112;
        synchronized (clicks) {
            for (int i = clicks.size() - 1, k = 0; i >= 0 && k < 5; i--)
                if (clicks.get(i).startsWith(tag)) { g.drawString("Click " + clicks.get(i).substring(tag.length()), 20, y); y += 20; k++; }
        }
        g.drawString("Text:", 20, y += 12);
        int cols = (wh[0] - 40) / 10;
        List<String> lines = new ArrayList<>();
        for (String l : (text[n] + "_").split("\n", -1))
            for (int i = 0; i == 0 || i < l.length(); i += cols) lines.add(l.substring(i, Math.min(l.length(), i + cols)));
        for (String l : lines.subList(Math.max(0, lines.size() - (wh[1] - y - 30) / 20), lines.size()))
            g.drawString(l, 20, y += 20);
        g.setColor(Color.YELLOW);
        g.drawLine(px[n] - 12, py[n], px[n] + 12, py[n]);
        g.drawLine(px[n], py[n] - 12, px[n], py[n] + 12);
        g.dispose();
        return im;
    }

    /** Keys and pointer of a client are dropped while another occupies, or without full access. */
    synchronized boolean blocked(Session s) {
        return kvm != null && kvm != s || km != null && km != s || acc(s.user, cur()) != 0;
    }

    static final String K1 = "abcdefghijklmnopqrstuvwxyz1234567890\n\0\b\t -=[]\\#;'`,./";
    static final String K2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\n\0\b\t _+{}|~:\"~<>?";
    static final String PAD = "/*-+\n1234567890.";

    void key(Session s, int code) {
        int u = code & 0x7FFF;
        boolean up = (code & 0x8000) != 0;
        if (blocked(s)) {
            droppedEvents++;
            say(s.tag() + " 0x04 key " + u + (up ? " up" : " down") + " dropped");
            return;
        }
        keys.add(code);
        int ledsNow = -1;
        char c = 0;
        boolean skipKey;
        synchronized (this) {
            int n = cur();
            if (up) held.remove((Integer) u);
            else if (!held.contains(u)) held.add(u);
            skipKey = !up && u == 22 && held.contains(224) && held.contains(225);
            if (!up && (u == 83 || u == 57 || u == 71)) ledsNow = leds ^= u == 83 ? 1 : u == 57 ? 2 : 4;
            boolean shift = held.contains(225) || held.contains(229);
            if (!up && !skipKey && u >= 4 && u < 4 + K1.length())
                c = (u < 30 ? shift ^ (leds & 2) != 0 : shift) ? K2.charAt(u - 4) : K1.charAt(u - 4);
            else if (!up && u >= 84 && u <= 99 && (u <= 88 || (leds & 1) != 0))
                c = PAD.charAt(u - 84);
            if (c == '\b') {
                if (text[n].length() > 0) text[n].setLength(text[n].length() - 1);
            } else if (c != 0) {
                text[n].append(c);
                if (text[n].length() > 4000) text[n].delete(0, 1000);
            }
            ver[n]++;
        }
        say(s.tag() + " 0x04 key " + u + (up ? " up" : " down") + (c >= ' ' ? " '" + c + "'" : ""));
        if (ledsNow >= 0) for (Session t : sessions) t.send(0x06, new byte[]{(byte) ledsNow});
        if (skipKey) setSkipMode(true);
    }

    /** Skip mode is the device's: every client is told when it enters (hotkey) and leaves (0x4C). */
    void setSkipMode(boolean on) {
        skipMode = on;
        say("skip mode " + (on ? "on" : "off"));
        for (Session t : sessions) t.send(0x4C, new byte[]{(byte) (on ? 1 : 0)});
    }

    void pointer(Session s, int buttons, int x, int y) {
        if (blocked(s)) {
            droppedEvents++;
            return;
        }
        String what = "";
        synchronized (this) {
            int n = cur();
            String[] names = {"left", "middle", "right", "wheel-up", "wheel-down"};
            for (int i = 0; i < 5; i++)
                if ((buttons & ~pb[n] & (1 << i)) != 0) {
                    what += " " + names[i];
                    clicks.add("S" + (station + 1) + "P" + (port + 1) + " " + names[i] + " at " + x + "," + y);
                }
            px[n] = pointerX = x;
            py[n] = pointerY = y;
            pb[n] = pointerButtons = buttons;
            ver[n]++;
        }
        say(s.tag() + " 0x05 pointer " + x + "," + y + " buttons " + buttons + what);
    }

    void switchPort(Session s, int st, int pt, int scan) {
        boolean modeChanged;
        synchronized (this) {
            say(s.tag() + " 0x11 switch to station " + (st + 1) + " port " + (pt + 1) + " scan mode " + scan);
            int oldArray = prof[ARRAY], oldScan = prof[AUTOSCAN];
            if (scan >= 1 && scan <= 3) {
                prof[ARRAY] = (byte) (scan == 1 ? 0 : 1);
                prof[AUTOSCAN] = (byte) scan;
            }
            modeChanged = oldArray != prof[ARRAY] || oldScan != prof[AUTOSCAN];
            boolean ok = st < 2 && pt < portNo[st] && acc(s.user, 16 * st + pt) != 2 && (kvm == null || kvm == s);
            if (ok && 16 * st + pt != cur()) {
                station = st;
                port = pt;
                log("User " + s.name + " switched to station " + (st + 1) + " port " + (pt + 1));
            } else if (!ok) {
                say(s.tag() + " switch refused");
            }
        }
        if (modeChanged) sendProfiles();
        for (Session t : sessions) sendPort(t);
    }

    /** Array mode with scan mode 2: every ~1.5 s the next powered port, its 0x49 and its screen to every client. */
    void scan() {
        while (running) {
            sleep(1500);
            int[] order = new int[12];
            synchronized (this) {
                if (prof[ARRAY] != 1 || prof[AUTOSCAN] != 2) continue;
                int c = 0, found = -1;
                for (int s = 0; s < 2; s++)
                    for (int p = 0; p < portNo[s]; p++) order[c++] = 16 * s + p;
                int at = 0;
                for (int i = 0; i < c; i++) if (order[i] == cur()) at = i;
                for (int i = 1; i <= c && found < 0; i++)
                    if (bit(power, order[(at + i) % c])) found = order[(at + i) % c];
                if (found < 0) continue;
                station = found >> 4;
                port = found & 15;
            }
            for (Session t : sessions) {
                sendPort(t);
                update(t, false);
            }
        }
    }

    // ---- configuration, users, ports ----------------------------------------------------------
    void saveConfig(Session s, byte[] p) {
        try {
            int n = p[16] & 255, off = 17 + 196 * n, mc = p[off] & 255;
            List<byte[]> list = new ArrayList<>();
            for (int i = 0; i < n; i++) list.add(Arrays.copyOfRange(p, 17 + 196 * i, 17 + 196 * (i + 1)));
            byte[] names = Arrays.copyOfRange(p, off, off + 1 + 64 * mc);
            synchronized (this) {
                users.clear();
                users.addAll(list);
                macroNames = names;
                settings = Arrays.copyOfRange(p, off + 1 + 64 * mc, p.length);
                if ((s.pendingOp == 0 || s.pendingOp == 1) && s.pendingIdx < n)
                    log("User " + str(users.get(s.pendingIdx), 4, 36) + (s.pendingOp == 0 ? " added" : " modified") + " by " + s.name);
                s.pendingOp = -1;
            }
            say(s.tag() + " 0x13 system config: " + n + " users, " + mc + " macro names, " + settings.length + " settings bytes");
        } catch (RuntimeException e) {
            say(s.tag() + " 0x13 malformed system config, " + p.length + " bytes");
        }
        sendConfig();
    }

    void userOp(Session s, byte[] p) {
        int op = p[0] & 255, idx = p[1] & 255;
        say(s.tag() + " 0x19 user op " + op + " index " + idx + (p.length >= 66 ? " with access row" : ""));
        synchronized (this) {
            if (idx >= 64) return;
            if (op == 2) {
                if (idx < users.size()) log("User " + str(users.get(idx), 4, 36) + " deleted by " + s.name);
                for (int u = idx; u < 63; u++) access[u] = access[u + 1];
                access[63] = new byte[64];
            } else {
                if (p.length >= 66) System.arraycopy(p, 2, access[idx], 0, 64);
                s.pendingOp = op;
                s.pendingIdx = idx;
            }
        }
    }

    void portConfig(Session s, byte[] p) {
        int st = p[0] & 255, pt = p[1] & 255, n = 16 * st + pt;
        synchronized (this) {
            portNames[n] = str(p, 2, 16);
            dongle[n][1] = p[18];                                // os
            dongle[n][2] = p[19];                                // osLanguage
            dongle[n][4] = p[20];                                // accessMode
            dongle[n][3] = p[21];                                // cableLength
            System.arraycopy(p, 22, exitMacro[n], 0, 64);
        }
        say(s.tag() + " 0x14 port config station " + (st + 1) + " port " + (pt + 1) + ": '" + portNames[n] + "' os " + p[18]
                + " lang " + p[19] + " access " + p[20] + " cable " + p[21] + " exit macro '" + str(p, 22, 64) + "'");
        log("Port " + (st + 1) + "-" + (pt + 1) + " configured by " + s.name);
        sendProfiles();
        byte[] m = exitMacros();
        for (Session t : sessions) t.send(0x80, m);
    }

    void systemOp(Session s, int op) {
        say(s.tag() + " 0x17 system operation " + op);
        if (op == 1) {
            defaults();
            log("Reset to default by " + s.name);
        } else if (op == 2) {
            synchronized (this) { Arrays.fill(portNames, ""); }
            log("Port names cleared by " + s.name);
        } else if (op == 3) {
            log("System reset by " + s.name);
            restart();
            return;
        }
        sendConfig();
        byte[] m = exitMacros();
        for (Session t : sessions) t.send(0x80, m);
    }

    void chat(Session s, byte[] p) {
        int cmd = p[0] & 255, cnt = p[1] & 255;
        byte[] ids = Arrays.copyOfRange(p, 2, 2 + cnt);
        String msg = new String(p, 2 + cnt, p.length - 2 - cnt, StandardCharsets.UTF_8);
        say(s.tag() + " 0x18 chat cmd " + cmd + " to " + hex(ids, 0, cnt) + (cmd == 0 ? " '" + msg.trim() + "'" : ""));
        synchronized (this) {
            boolean may = (rights(s.user) & 2) != 0;
            if (cmd == 0) {
                if (!chatEnabled) return;
                chats.add(s.name + ": " + msg.trim());
                byte[] out = new Buf().u8(s.user).str(s.name, 36).bytes(msg.getBytes(StandardCharsets.UTF_8)).toByteArray();
                for (Session t : sessions) {
                    boolean to = t == s;
                    for (byte id : ids) to |= id == (byte) 0xFF || (id & 255) == t.user;
                    if (to) t.send(0x18, out);
                }
                return;
            }
            if (cmd == 1 || cmd == 2) chatEnabled = cmd == 1;
            else if (cmd == 3 && may && (kvm == null || kvm == s) && (km == null || km == s)) { kvm = s; km = null; }
            else if (cmd == 4 && kvm == s) kvm = null;
            else if (cmd == 5 && may && kvm == null && (km == null || km == s)) km = s;
            else if (cmd == 6 && km == s) km = null;
            else say(s.tag() + " chat cmd " + cmd + " refused");
        }
        sendUsers(null);
    }

    void sendLog(Session s) {
        say(s.tag() + " 0x81 get log");
        Buf b = new Buf();
        synchronized (log) {
            b.u16(log.size());
            for (String e : log) b.str(e.substring(0, 19), 20).str(e.substring(20), 108);
        }
        s.send(0x81, b.toByteArray());
    }

    void log(String t) {
        synchronized (log) {
            log.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + t);
            if (log.size() > 512) log.remove(0);
        }
        say("log: " + t);
    }

    // ---- firmware, backup, restore ------------------------------------------------------------
    /** Collects 0x20/0x21 chunks; returns the image when complete (empty if too large), else null. */
    byte[] chunk(Session s, byte[] p, int limit) {
        ByteBuffer b = ByteBuffer.wrap(p);
        int total = b.getInt(0), off = b.getInt(4), len = p.length - 8;
        if (off == 0) {
            s.fw = total > 0 && total <= limit ? new byte[total] : new byte[0];
            synchronized (this) { prof[UPGRADING] = 1; }
            sendProfiles();                                      // every client sees ISUpgrading
        }
        if (s.fw == null) return null;
        if (off >= 0 && off + len <= s.fw.length) System.arraycopy(p, 8, s.fw, off, len);
        if (off + len < total) return null;
        byte[] img = s.fw;
        s.fw = null;
        synchronized (this) { prof[UPGRADING] = 0; }
        sendProfiles();
        return img;
    }

    /** The entry names of a firmware file (u32 LE magic, u32 LE count, entries [u32 len][48 name][len+16]), or null. */
    static List<String> entries(byte[] img, int magic, int max) {
        ByteBuffer b = ByteBuffer.wrap(img).order(ByteOrder.LITTLE_ENDIAN);
        if (img.length < 8 || b.getInt(0) != magic || b.getInt(4) <= 0 || b.getInt(4) > max) return null;
        List<String> names = new ArrayList<>();
        for (int i = 0, at = 8; i < b.getInt(4); i++) {
            if (at < 0 || at + 52 > img.length) return null;
            names.add(str(img, at + 4, 48));
            at += 4 + 48 + b.getInt(at) + 16;
        }
        return names;
    }

    void deviceFirmware(Session s, byte[] p) {
        byte[] img = chunk(s, p, 0x800000);
        if (img == null) return;
        String v = null;
        List<String> names = entries(img, 0x4B491516, 16);
        for (int i = 0; names != null && i < names.size() && v == null; i++) {
            int k = names.get(i).indexOf("VERSION_V");
            if (k >= 0 && names.get(i).length() >= k + 14 && names.get(i).substring(k + 9, k + 14).matches("\\d{5}")) {
                String d = names.get(i).substring(k + 9, k + 14);
                v = "V" + d.charAt(0) + "." + d.charAt(1) + "." + d.substring(2);
            }
        }
        say(s.tag() + " 0x20 device firmware, " + img.length + " bytes: " + (v == null ? "bad image" : "version " + v));
        s.send(0x20, new byte[]{(byte) (v == null ? 1 : 0)});
        if (v == null) return;
        version = v;
        log("Firmware upgraded to " + v + " by " + s.name);
        restart();
    }

    void adapterFirmware(Session s, byte[] p) {
        byte[] img = chunk(s, p, 0x500000);
        if (img == null) return;
        List<String> names = entries(img, 0x4B481516, 256);
        byte[] req = s.adapterReq == null ? new byte[36] : s.adapterReq, res = new byte[36];
        res[1] = 0x40;                                           // u16 LE word, type 2 in bits 13-15
        int done = 0, failed = 0;
        synchronized (this) {
            for (int st = 0; st < 16; st++)
                for (int pt = 0; pt < 16; pt++) {
                    int n = 16 * st + pt;
                    if (!bit(req, 8 * (4 + 2 * st) + pt)) continue;
                    String model = MODELS[Math.min(dongle[n][0] & 255, MODELS.length - 1)], nv = null;
                    int k = Arrays.asList(PAIRS).indexOf(model.equals("KA9170B") ? "KA7170" : model);
                    for (String key : k < 0 ? List.of(model) : List.of(PAIRS[k & ~1], PAIRS[k | 1]))
                        for (int i = 0; names != null && i < names.size(); i++)
                            if (names.get(i).startsWith(key + "_") && names.get(i).matches(".*_\\d{5}\\..*")) {
                                String d = names.get(i).substring(names.get(i).indexOf('.') - 5);
                                nv = d.charAt(0) + "." + d.charAt(1) + "." + d.substring(2, 5);
                            }
                    if (st >= 2 || pt >= portNo[st] || dongle[n][0] == 0 || names == null) {
                        bit(res, 8 * (4 + 2 * st) + pt, true);
                        if (bit(req, 16 + st)) bit(res, 16 + st, true);
                        failed++;
                    } else {
                        if (nv != null) System.arraycopy(Arrays.copyOf(nv.getBytes(StandardCharsets.US_ASCII), 8), 0, dongle[n], 8, 8);
                        done++;
                    }
                }
        }
        say(s.tag() + " 0x21 adapter firmware, " + img.length + " bytes" + (names == null ? " (bad image)" : "") + ": " + done + " ports upgraded, " + failed + " failed");
        log("Adapter firmware upgraded on " + done + " ports, " + failed + " failed, by " + s.name);
        s.send(0x73, res);
        sendProfiles();
    }

    static final String[] MODELS = {"NA", "KA9120", "KA9570", "KA9170", "KA9520", "KA9130", "KA9131", "KA9170B",
            "KA9570B", "NA", "NA", "NA", "NA", "NA", "NA", "NA", "KA7520", "KA7570", "KA7170", "KA7130", "KA7120",
            "KA7175", "KA7176", "KA7920", "KA7970", "NA"};
    /** model pairs of MaintenancePanel.loadVersionMap (KA9170B takes KA7170, as formatVersion): the second's entry wins */
    static final String[] PAIRS = {"KA9120", "KA7120", "KA9171", "KA7170", "KA9130", "KA7130"};

    synchronized boolean passwordOk(Session s, byte[] p) {
        return str(users.get(s.user), 124, 36).equals(str(p, 0, 18));
    }

    /** Backup file: "KVMCONF1", then sections [u8 option bit][u32 length][bytes]: 0x01 device, 0x02 ports, 0x40 users. */
    synchronized byte[] backupBytes() {
        Buf b = new Buf().bytes("KVMCONF1".getBytes(StandardCharsets.US_ASCII));
        byte[] dev = new Buf().bytes(osdCfg).bytes(Arrays.copyOfRange(prof, 8, 13)).bytes(quickView).bytes(settings).toByteArray();
        Buf ports = new Buf();
        for (int n = 0; n < 256; n++) ports.str(portNames[n], 16).bytes(Arrays.copyOfRange(dongle[n], 1, 5)).bytes(exitMacro[n]);
        Buf us = new Buf().u8(users.size());
        for (byte[] u : users) us.bytes(u);
        for (byte[] a : access) us.bytes(a);
        b.u8(0x01).u32(dev.length).bytes(dev);
        b.u8(0x02).u32(ports.size()).bytes(ports.toByteArray());
        return b.u8(0x40).u32(us.size()).bytes(us.toByteArray()).toByteArray();
    }

    void backup(Session s, byte[] p) {
        boolean ok = passwordOk(s, p);
        say(s.tag() + " 0x23 backup" + (ok ? "" : ": wrong password"));
        s.send(0x23, ok ? new Buf().u8(0).bytes(backupBytes()).toByteArray() : new byte[]{1});
        if (ok) log("Configuration backed up by " + s.name);
    }

    void restore(Session s, byte[] p) {
        int opt = p[18] & 255, status = passwordOk(s, p) ? 0 : 1;
        Map<Integer, byte[]> parts = new LinkedHashMap<>();
        try {
            if (status == 0 && !new String(p, 20, 8, StandardCharsets.US_ASCII).equals("KVMCONF1")) status = 2;
            ByteBuffer b = ByteBuffer.wrap(p);
            for (int at = 28; status == 0 && at < p.length; at += 5 + b.getInt(at + 1)) {
                if (b.getInt(at + 1) < 0 || at + 5 + b.getInt(at + 1) > p.length) throw new IllegalArgumentException();
                parts.put(p[at] & 255, Arrays.copyOfRange(p, at + 5, at + 5 + b.getInt(at + 1)));
            }
            synchronized (this) {
                byte[] d = parts.get(0x01), q = parts.get(0x02), u = parts.get(0x40);
                if (status == 0 && (opt & 0xBE) != 0 && d != null) {
                    // settings parts (CSysConfig.loadSettings), each from the backup if its bit is set: 0x08 IP
                    // [0,13), 0x04 DNS [13,22), 0x02 ports [22,28), 0x10 ANMS [28,233), 0x20 security [233,end-134),
                    // 0x80 date/time [end-134,end)
                    byte[] bk = Arrays.copyOfRange(d, 57, d.length);
                    int[] bits = {0x08, 0x04, 0x02, 0x10, 0x20, 0x80};
                    Buf set = new Buf();
                    for (int i = 0; i < 6; i++) {
                        byte[] a = (opt & bits[i]) != 0 ? bk : settings;
                        int[] c = {0, 13, 22, 28, 233, a.length - 134, a.length};
                        set.bytes(Arrays.copyOfRange(a, c[i], c[i + 1]));
                    }
                    settings = set.toByteArray();
                }
                if (status == 0 && (opt & 0x01) != 0 && d != null) {
                    osdCfg = Arrays.copyOf(d, 20);
                    System.arraycopy(d, 20, prof, 8, 5);
                    System.arraycopy(d, 25, quickView, 0, 32);
                }
                if (status == 0 && (opt & 0x02) != 0 && q != null)
                    for (int n = 0; n < 256; n++) {
                        portNames[n] = str(q, 84 * n, 16);
                        System.arraycopy(q, 84 * n + 16, dongle[n], 1, 4);
                        System.arraycopy(q, 84 * n + 20, exitMacro[n], 0, 64);
                    }
                if (status == 0 && (opt & 0x40) != 0 && u != null) {
                    int n = u[0] & 255;
                    users.clear();
                    for (int i = 0; i < n; i++) users.add(Arrays.copyOfRange(u, 1 + 196 * i, 197 + 196 * i));
                    for (int i = 0; i < 64; i++) System.arraycopy(u, 1 + 196 * n + 64 * i, access[i], 0, 64);
                }
            }
        } catch (RuntimeException e) {
            status = 2;
        }
        say(s.tag() + " 0x24 restore options 0x" + Integer.toHexString(opt) + ", " + (p.length - 20) + " bytes -> "
                + new String[]{"ok", "wrong password", "bad file"}[status]);
        s.send(0x24, new byte[]{(byte) status});
        if (status != 0) return;
        log("Configuration restored by " + s.name);
        sendConfig();
        byte[] m = exitMacros();
        for (Session t : sessions) t.send(0x80, m);
    }

    // ---- virtual media: plays the remote host reading the mounted volumes ---------------------
    class Vm {
        final Socket sock;
        DataInputStream in;
        DataOutputStream out;
        int idx, bps, spc;
        long sectors, dataStart;
        boolean fat12;
        byte[] fat;
        RandomAccessFile img;

        Vm(Socket s) { sock = s; }

        void run() {
            boolean busy;
            synchronized (DeviceStandIn.this) { busy = vmBusy; vmBusy = true; }
            try {
                in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                out.writeInt(busy ? 1 : 0);
                out.flush();
                say("VM connection: status " + (busy ? "1 (in use)" : "0"));
                if (busy) return;
                byte[] f = readFrame(in);
                if (u16(f, 2) != 0) return;
                int n = f[9] & 255;
                ByteBuffer b = ByteBuffer.wrap(f);
                List<int[]> vols = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int at = 10 + 16 * i;
                    int[] v = {b.getInt(at), b.getInt(at + 4), b.getInt(at + 8), b.getShort(at + 12), b.getShort(at + 14)};
                    vols.add(v);
                    String d = "volume " + v[3] + ": " + (v[4] == 0x10 ? "CD-ROM" : v[4] == 0x20 ? "flash" : "type " + v[4])
                            + ", " + (v[0] & 0xFFFFFFFFL) + " sectors of " + v[1] + (v[2] != 0 ? ", writable" : "");
                    vmVolumes.add(d);
                    say("VM START " + d);
                }
                for (int[] v : vols) inspect(v);
                while (true) {
                    f = readFrame(in);
                    if (u16(f, 2) == 1) {
                        vmStopped = true;
                        say("VM STOP");
                        return;
                    }
                }
            } catch (IOException e) {
                say("VM connection closed" + (e instanceof EOFException ? "" : ": " + e));
            } finally {
                close(sock);
                close(img);
                if (!busy) synchronized (DeviceStandIn.this) { vmBusy = false; }
            }
        }

        byte[] read(long lba, int secs) throws IOException {
            out.writeInt(19);
            out.writeShort(0);
            out.writeShort(2);
            out.write(new byte[5]);
            out.writeShort(idx);
            out.writeInt((int) lba);
            out.writeInt(secs);
            out.flush();
            while (true) {
                byte[] f = readFrame(in);
                int cmd = u16(f, 2);
                if (cmd == 1) {
                    vmStopped = true;
                    throw new EOFException("STOP");
                }
                if (cmd != 4) continue;
                byte[] d = Arrays.copyOfRange(f, 11, f.length);
                img.seek(lba * bps);
                img.write(d);
                return d;
            }
        }

        void write(long lba, byte[] d) throws IOException {
            out.writeInt(19);
            out.writeShort(0);
            out.writeShort(3);
            out.write(new byte[5]);
            out.writeShort(idx);
            out.writeInt((int) lba);
            out.writeInt(d.length / bps);
            out.writeInt(11 + d.length);
            out.writeShort(0);
            out.writeShort(4);
            out.write(new byte[5]);
            out.writeShort(idx);
            out.write(d);
            out.flush();
        }

        void inspect(int[] v) throws IOException {
            sectors = v[0] & 0xFFFFFFFFL;
            bps = v[1];
            idx = v[3];
            synchronized (DeviceStandIn.this) { vmImage = "/tmp/standin-vm-" + (++vmCount) + ".img"; }
            close(img);
            img = new RandomAccessFile(vmImage, "rw");
            img.setLength(0);
            img.setLength(sectors * bps);
            if (bps == 2048) {
                byte[] s16 = read(16, 1);
                vmSector16 = s16;
                vmLabel = new String(s16, 40, 32, StandardCharsets.US_ASCII).trim();
                say("VM volume " + idx + ": CD sector 16 " + (new String(s16, 1, 5, StandardCharsets.US_ASCII).equals("CD001")
                        ? "ISO 9660 volume descriptor, label '" + vmLabel + "'" : "is no ISO 9660 descriptor"));
            } else {
                fat();
            }
            if (v[2] != 0) {
                byte[] pat = new byte[bps];
                byte[] t = ("STANDIN WRITE TEST " + System.nanoTime() + " ").getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < bps; i++) pat[i] = t[i % t.length];
                write(sectors - 1, pat);
                vmWriteOk = Arrays.equals(read(sectors - 1, 1), pat);
                say("VM volume " + idx + ": wrote sector " + (sectors - 1) + ", read back " + (vmWriteOk ? "equal" : "DIFFERENT"));
            }
            say("VM volume " + idx + ": sectors read saved in " + vmImage);
            vmReadsDone++;
        }

        void fat() throws IOException {
            byte[] b0 = read(0, 1);
            ByteBuffer le = ByteBuffer.wrap(b0).order(ByteOrder.LITTLE_ENDIAN);
            spc = b0[13] & 255;
            int res = le.getShort(14) & 0xFFFF, nf = b0[16] & 255, roots = le.getShort(17) & 0xFFFF, spf = le.getShort(22) & 0xFFFF;
            long total = (le.getShort(19) & 0xFFFF) != 0 ? le.getShort(19) & 0xFFFF : le.getInt(32) & 0xFFFFFFFFL;
            if (b0[510] != 0x55 || b0[511] != (byte) 0xAA || spc == 0 || spf == 0 || (le.getShort(11) & 0xFFFF) != bps) {
                say("VM volume " + idx + ": sector 0 is no FAT boot sector: " + hex(b0, 0, 16));
                return;
            }
            int rootSecs = (roots * 32 + bps - 1) / bps;
            dataStart = res + (long) nf * spf + rootSecs;
            fat12 = (total - dataStart) / spc < 4085;
            vmLabel = new String(b0, 43, 11, StandardCharsets.US_ASCII).trim();
            say("VM volume " + idx + ": FAT" + (fat12 ? "12" : "16") + " '" + new String(b0, 3, 8, StandardCharsets.US_ASCII)
                    + "' label '" + vmLabel + "', " + total + " sectors, " + spc + " per cluster, FAT " + spf + " sectors, root at " + (res + nf * spf));
            fat = new byte[spf * bps];
            for (int k = 0; k < spf; k += 256) {
                byte[] d = read(res + k, Math.min(256, spf - k));
                System.arraycopy(d, 0, fat, k * bps, Math.min(d.length, fat.length - k * bps));
            }
            dir(read(res + (long) nf * spf, rootSecs), "", 0);
        }

        void dir(byte[] d, String path, int depth) throws IOException {
            for (int o = 0; o + 32 <= d.length && d[o] != 0; o += 32) {
                int attr = d[o + 11];
                if ((d[o] & 255) == 0xE5 || (attr & 0x0F) == 0x0F || (attr & 8) != 0) continue;
                String base = new String(d, o, 8, StandardCharsets.ISO_8859_1).trim(), ext = new String(d, o + 8, 3, StandardCharsets.ISO_8859_1).trim();
                String name = path + base + (ext.isEmpty() ? "" : "." + ext);
                if (base.equals(".") || base.equals("..")) continue;
                ByteBuffer le = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                int cluster = le.getShort(o + 26) & 0xFFFF;
                long size = le.getInt(o + 28) & 0xFFFFFFFFL;
                if ((attr & 0x10) != 0) {
                    vmListing.add(name + "/");
                    say("VM   " + name + "/");
                    if (depth < 8) dir(chain(cluster, 1 << 16), name + "/", depth + 1);
                } else {
                    int keep = (int) Math.min(size, 1 << 20);
                    byte[] c = Arrays.copyOf(chain(cluster, keep), keep);
                    vmFiles.put(name, c);
                    StringBuilder pre = new StringBuilder();
                    for (int i = 0; i < Math.min(24, c.length); i++) pre.append(c[i] >= 32 && c[i] < 127 ? (char) c[i] : '.');
                    String line = name + "  " + size + " bytes  \"" + pre + "\"";
                    vmListing.add(line);
                    say("VM   " + line);
                }
            }
        }

        byte[] chain(int cluster, int max) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int guard = 0; cluster >= 2 && cluster < (fat12 ? 0xFF8 : 0xFFF8) && o.size() < max && guard < 65536; guard++) {
                o.write(read(dataStart + (long) (cluster - 2) * spc, spc));
                int at = fat12 ? cluster * 3 / 2 : cluster * 2;
                if (at + 1 >= fat.length) break;
                int w = (fat[at] & 255) | (fat[at + 1] & 255) << 8;
                cluster = fat12 ? (w >> ((cluster & 1) * 4)) & 0xFFF : w;
            }
            return o.toByteArray();
        }
    }

    // ---- test helpers ------------------------------------------------------------------------
    /** Text typed so far on the current port. */
    public synchronized String typedText() { return text[cur()].toString(); }

    public synchronized String text(int station, int port) { return text[16 * station + port].toString(); }

    public synchronized List<String> userNames() {
        List<String> l = new ArrayList<>();
        for (byte[] u : users) l.add(str(u, 4, 36));
        return l;
    }

    public synchronized String password(int user) { return str(users.get(user), 124, 36); }

    public synchronized int access(int user, int station, int port) { return acc(user, 16 * station + port); }

    public synchronized String adapterVersion(int station, int port) { return str(dongle[16 * station + port], 8, 8); }

    public synchronized boolean arrayMode() { return prof[ARRAY] == 1; }

    public synchronized int autoScan() { return prof[AUTOSCAN]; }

    public synchronized byte[] osdConfig() { return osdCfg.clone(); }

    public synchronized byte[] settings() { return settings.clone(); }

    public synchronized byte[] macroList() { return macroList.clone(); }

    public synchronized String exitMacro(int station, int port) { return str(exitMacro[16 * station + port], 0, 64); }

    public List<String> sessionUsers() {
        List<String> l = new ArrayList<>();
        for (Session s : sessions) l.add(s.name);
        return l;
    }

    /** Lock state as a client would see it: "free", or "KVM <user>" / "KM <user>". */
    public synchronized String occupied() { return kvm != null ? "KVM " + kvm.name : km != null ? "KM " + km.name : "free"; }

    // ---- small helpers -----------------------------------------------------------------------
    int acc(int u, int n) { return u < 0 || u >= 64 ? 2 : (access[u][n >> 2] >> ((n & 3) * 2)) & 3; }

    void setAccess(int u, int n, int v) {
        access[u][n >> 2] = (byte) ((access[u][n >> 2] & ~(3 << ((n & 3) * 2))) | (v << ((n & 3) * 2)));
    }

    static boolean bit(byte[] b, int n) { return (b[n >> 3] & (1 << (n & 7))) != 0; }

    static void bit(byte[] b, int n, boolean v) {
        if (v) b[n >> 3] |= 1 << (n & 7);
        else b[n >> 3] &= ~(1 << (n & 7));
    }

    static byte[] user(int flag, String name, String desc, String pass) {
        byte[] r = new byte[196];
        ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(0, flag);
        byte[][] f = {name.getBytes(StandardCharsets.UTF_8), desc.getBytes(StandardCharsets.UTF_8), pass.getBytes(StandardCharsets.UTF_8)};
        System.arraycopy(f[0], 0, r, 4, f[0].length);
        System.arraycopy(f[1], 0, r, 40, f[1].length);
        System.arraycopy(f[2], 0, r, 124, f[2].length);
        return r;
    }

    static int le32(byte[] b, int off) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(off); }

    static int u16(byte[] b, int off) { return ((b[off] & 255) << 8) | (b[off + 1] & 255); }

    /** Zero-terminated UTF-8 text of at most n bytes. */
    static String str(byte[] b, int off, int n) {
        int e = off;
        while (e < Math.min(b.length, off + n) && b[e] != 0) e++;
        return new String(b, off, Math.max(0, e - off), StandardCharsets.UTF_8);
    }

    static String hex(byte[] b, int off, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < Math.min(b.length, off + n); i++) s.append(String.format("%02x", b[i] & 255));
        return s.toString();
    }

    /** Big-endian record builder. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v >> 8); write(v); return this; }
        Buf u32(int v) { u16(v >>> 16); return u16(v); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        Buf str(String s, int n) { return bytes(Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), n)); }
    }
}
