/*
 * The result of comparing two versions of an application.
 */
package com.talnolio.liverebel.api.diff;

import java.io.PrintStream;
import java.util.List;

public interface DiffResult {

  /**
   * @return the compatibility of the two versions, from the most serious change
   */
  String getCompatibility();

  /**
   * @return the items that differ
   */
  List<Item> getItems();

  /**
   * Prints the compatibility and the items as indented text.
   */
  void print(PrintStream out);
}
