package com.talnolio.liverebel.api.shaded.zeroturnaround.zip;

/**
 * Name mapper allows you to map zip entry names.
 * Names can be mapped in different ways:
 * <ul>
 *   <li>by changing them</li>
 *   <li>completely skipping selected entries
 *       (e.g. you can skip directories)</li>
 * </ul>
 */
public interface NameMapper {

  /**
   * Defines how to map names.
   * 
   * @param		name
   * 					ZIP entry name.
   * 
   * @return	either name of the target entry,
   *					<code>null</code> if the entry is to be skipped.
   */
  String map(String name);

}
