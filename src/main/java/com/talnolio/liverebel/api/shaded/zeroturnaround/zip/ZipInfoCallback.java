/*
 * Callback that receives only the metadata of each ZIP entry, with no stream to its contents.
 */
package com.talnolio.liverebel.api.shaded.zeroturnaround.zip;

import java.io.IOException;
import java.util.zip.ZipEntry;

public interface ZipInfoCallback {

  /**
   * Process the entry received from stream.
   * 
   * @param		zipEntry
   *            ZipEntry.
   *            
   * @throws	IOException
   */
  public void process(ZipEntry zipEntry) throws IOException;

}
