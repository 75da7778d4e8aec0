/*
 * Holds localized UI strings keyed by text and language id, parsed from a binary table that starts
 * with the Flag bytes and one version byte. loadDataFile fills fileStrings from a bundled
 * classpath resource, and loadData fills strings from a buffer the caller supplies. Both go
 * through parseEntries, which shares readPos and hasMultiValue with readString, so parsing is
 * synchronized. getString looks in fileStrings first, then strings, then the English column, and
 * finally returns the key itself. readState and writeState persist only strings and its version,
 * and hasChanged compares that version with the last one saved or restored.
 */
package alvodor;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceManager {

  /**
   * Version byte of the last table given to loadData; hasChanged compares it with savedVersion.
   */
  private int resourceVersion = 0;

  private int savedVersion = 0;

  /**
   * Each map goes from a trimmed key to a map of Integer language id (column index 1 and up) to
   * text, in table order.
   */
  private Map strings = new LinkedHashMap();
  private Map fileStrings = new LinkedHashMap();

  private static ResourceManager instance = new ResourceManager();
  private Integer currentLangId = new Integer(LANG_AUTO);
  /**
   * currentLangId keeps what the caller asked for, LANG_AUTO included, while resolvedLangId is the
   * concrete id that getString uses.
   */
  private Integer resolvedLangId = new Integer(LANG_AUTO);
  /**
   * Cursor into the buffer being parsed; readString advances it and parseEntries reads it back
   * after each record.
   */
  private int readPos;
  private boolean hasMultiValue;

  public static final String Flag = "ATEN-RESOURCE";
  public static final int LANG_AUTO = 0;
  public static final int LANG_ENGLISH = 1;
  public static final int LANG_GERMAN = 2;
  public static final int LANG_JAPANESE = 3;
  public static final int LANG_CHINESE_ZH = 4;
  public static final int LANG_CHINESE_TW = 5;
  public static final int LANG_RUSSIA = 6;
  public static final int LANG_KOREAN = 7;

  public static ResourceManager getInstance() {
    return instance;
  }

  private ResourceManager() {
    hasMultiValue = false;
  }

  /**
   * Reads one NUL-terminated UTF-8 field starting at readPos and moves readPos past the NUL.
   * Without a NUL, the field runs to the end of the buffer and readPos lands one past it. A byte
   * of value 1 seen before the NUL marks the record as multi-valued.
   */
  private String readString(byte[] buf) {
    String str = null;
    try {
      int end = buf.length;
      for (int i = readPos; i < buf.length; i++) {
        if (buf[i] == 0) {
          end = i;
          break;
        }
        if (buf[i] == 1) {
          hasMultiValue = true;
        }
      }
      str = new String(buf, readPos, end - readPos, "UTF-8");
      readPos = end + 1;
    } catch (UnsupportedEncodingException ex) {
      Logger.getLogger(ResourceManager.class.getName()).log(Level.SEVERE, null, ex);
      str = "";
    }
    return str;
  }

  /**
   * Splits on char 1 and keeps only pieces that are followed by a separator: a, separator, b,
   * separator gives [a, b]. Text after the last separator is dropped, and a field with no
   * separator gives an empty vector.
   */
  private static Vector splitFields(String buf) {
    Vector v = new Vector();
    int index = 0;
    int lastIndex = 0;
    while ((index = buf.indexOf(1, lastIndex)) >= 0) {
      v.add(buf.substring(lastIndex, index));
      lastIndex = index + 1;
    }
    return v;
  }

  /**
   * Stores one record: ss[0], trimmed, is the key, and ss[1..rows-1] become the values for
   * language ids 1..rows-1. A repeated key replaces the earlier entry.
   */
  private static void putEntries(int rows, String[] ss, Map m) {
    Map codes = new LinkedHashMap();
    for (int i = 1; i < rows; i++) {
      codes.put(new Integer(i), ss[i]);
    }
    m.put(ss[0].trim(), codes);
  }

  /**
   * Parses len bytes from pos: a column-count byte, then records of that many strings each. The
   * first record is a header and is skipped. A record with separated values expands into one entry
   * per piece of the key column.
   */
  private synchronized void parseEntries(byte[] buf, int pos, int len, Map m) {
    int end = pos + len;
    boolean skipFirst = true;
    int rows = buf[pos++] & 0xff;
    // A count over 100 abandons the parse before the target map is cleared, so its previous
    // entries stay.
    if (rows > 100) {
      return;
    }
    m.clear();
    String[] ss = new String[rows];
    while (pos < end) {
      readPos = pos;
      hasMultiValue = false;
      for (int i = 0; i < rows; i++) {
        ss[i] = readString(buf);
      }
      pos = readPos;
      if (skipFirst) {
        skipFirst = false;
        continue;
      }
      if (hasMultiValue) {
        Vector v = new Vector();
        for (int i = 0; i < rows; i++) {
          Vector temp = splitFields(ss[i]);
          for (int j = 0; j < temp.size(); j++) {
            Vector nv;
            // The key column sets how many entries the record yields; the j-th piece of each later
            // column joins entry j.
            if (i == 0) {
              nv = new Vector();
              v.add(nv);
            } else {
              nv = (Vector) v.get(j);
            }
            nv.add(temp.get(j));
          }
        }
        for (int i = 0; i < v.size(); i++) {
          Vector temp = (Vector) v.get(i);
          // Copies the entry's pieces over ss so putEntries treats them as one ordinary record.
          temp.toArray(ss);
          putEntries(rows, ss, m);
        }
      } else {
        putEntries(rows, ss, m);
      }
    }

  }

  /**
   * Reads the whole bundled table into memory, sized by available(), then parses it into
   * fileStrings. Its version byte is only used to confirm the Flag prefix and is not stored. Any
   * exception, including a missing resource, is logged and not rethrown.
   */
  final void loadDataFile() {
    try {
      InputStream inputStream = this.getClass().getResourceAsStream("/res/clientlangres.dat");
      int length = inputStream.available();
      byte[] bufferedData = new byte[length];
      int totallen = inputStream.read(bufferedData);
      int offset = 0;
      // length counts the bytes still missing
      while (totallen < length) {
        offset += totallen;
        length -= totallen;
        totallen = inputStream.read(bufferedData, offset, length);
      }
      inputStream.close();
      int version = readVersion(bufferedData, 0);
      if (version >= 0) {
        int off = 0;
        // Records begin after the Flag bytes and the single version byte.
        off += Flag.getBytes().length + 1;
        parseEntries(bufferedData, off, bufferedData.length - off, fileStrings);
      }
    } catch (Exception ex) {
      Logger.getLogger(ResourceManager.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  int getCurrentResourceVersion() {
    return resourceVersion;
  }

  /**
   * True once loadData has set a version that differs from the one last written or read.
   */
  final boolean hasChanged() {
    if (savedVersion == resourceVersion) {
      return false;
    }
    return true;
  }

  /**
   * Restores strings and its version and marks them as saved, so hasChanged then returns false.
   */
  final void readState(ObjectInputStream s)
    throws IOException, ClassNotFoundException {
    resourceVersion = s.readInt();
    savedVersion = resourceVersion;
    strings = (Map) s.readObject();
  }

  final void writeState(ObjectOutputStream s)
    throws IOException {
    s.writeInt(resourceVersion);
    s.writeObject(strings);

    savedVersion = resourceVersion;
  }

  /**
   * Returns the version byte (0 to 255) that follows the Flag bytes at pos, or -1 when
   * CTools.memcmp reports that the prefix does not match.
   */
  private static int readVersion(byte[] buf, int pos) {
    if (!CTools.memcmp(buf, pos, Flag.getBytes(), 0, Flag.getBytes().length)) {
      return -1;
    }
    return buf[pos + Flag.getBytes().length] & 0xff;
  }

  /**
   * Parses from the start of buf and takes fileSize as the total length. With the 14-byte prefix
   * and a fileSize of 500, the records span bytes 14 to 499. A missing prefix returns without
   * touching resourceVersion or strings.
   */
  final void loadData(byte[] buf, int filePos, int fileSize) {
    int pos = 0;
    int len;

    int version = readVersion(buf, pos);
    if (version < 0) {
      return;
    }
    resourceVersion = version;
    pos += Flag.getBytes().length + 1;
    len = fileSize;
    parseEntries(buf, pos, len - pos, strings);

  }

  /**
   * LANG_AUTO resolves from the default locale: zh with country CN gives LANG_CHINESE_ZH, and any
   * other zh (such as zh_HK) gives LANG_CHINESE_TW. ja and de map to their own ids and everything
   * else to English, so Korean and Russian are reached only when set explicitly.
   */
  public void setCurrentLangId(int langId) {
    currentLangId = new Integer(langId);
    resolvedLangId = currentLangId;

    if (langId == LANG_AUTO) {
      Locale locale = Locale.getDefault();
      String lang = locale.getLanguage();
      String country = locale.getCountry();
      if (lang.equalsIgnoreCase("zh")) {
        if (country.equalsIgnoreCase("CN")) {
          resolvedLangId = LANG_CHINESE_ZH;
        } else {
          resolvedLangId = LANG_CHINESE_TW;
        }
      } else if (lang.equalsIgnoreCase("ja")) {
        resolvedLangId = LANG_JAPANESE;
      } else if (lang.equalsIgnoreCase("de")) {
        resolvedLangId = LANG_GERMAN;
      } else {
        resolvedLangId = LANG_ENGLISH;
      }
    }
  }

  /**
   * Returns the requested id, so after setCurrentLangId(LANG_AUTO) this is still 0 even though
   * getString uses the resolved id.
   */
  public int getCurrentLangId() {
    return currentLangId.intValue();
  }

  //get the string in current language.
  public String getString(String key) {
    return getString(resolvedLangId, key);
  }

  public String getString(int langId, String key) {
    return getString(new Integer(langId), key);
  }

  /**
   * Returns null only when the key is absent. A missing or empty value falls back to the English
   * column, which may itself be null or empty.
   */
  private static String lookupString(Map m, Integer langId, String key) {
    String value = null;
    Map m2;
    m2 = (Map) m.get(key);
    if (m2 == null) {
      return value;
    }
    value = (String) m2.get(langId);
    if (value == null || value.equals("")) {
      if (langId.intValue() != LANG_ENGLISH) {
        value = (String) m2.get(new Integer(LANG_ENGLISH));
      }
    }
    return value;
  }

  /**
   * The bundled table wins whenever it has the key, even if its text is empty. A key found in
   * neither table comes back unchanged as the displayed text.
   */
  public synchronized String getString(Integer langId, String key) {
    String value = lookupString(fileStrings, langId, key);
    if (value == null) {
      value = lookupString(strings, langId, key);
    }
    if (value == null) {
      return key;
    }
    return value;
  }
}
