package com.talnolio.liverebel.api.shaded.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Defines entry source. Gives access to entry stream and it's meta-data.
 */
public interface ZipEntrySource {

  /**
   * @return  name of the entry, i.e. "path" inside the ZIP.
   */
  String getPath();
  
  /**
   * @return  ZipEntry, most likely constructed on the fly.
   */
  ZipEntry getEntry();
  
  /**
   * @return  InputStream containing the entry data.
   */
  InputStream getInputStream() throws IOException;

}
