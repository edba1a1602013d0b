package com.talnolio.liverebel.api.shaded.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Callback invoked for each entry read from a ZIP stream.
 */
public interface ZipEntryCallback {

  /**
   * Process the entry received from stream.
   * 
   * @param		in
   * 					ZipInputStream.
   * @param		zipEntry
   * 					Zip entry.
   * 
   * @throws	IOException
   */
  void process(InputStream in, ZipEntry zipEntry) throws IOException;

}
