/*
 * One node of a version compare: a file or an element in it, with its changes and its children.
 */
package com.talnolio.liverebel.api.diff;

import java.util.List;

public interface Item {

  /**
   * @return the path of the item, or null when it is an element
   */
  String getPath();

  /**
   * @return the element the item stands for
   */
  String getElement();

  /**
   * @return how the item changed
   */
  String getDirection();

  /**
   * @return the changes of the item, or null
   */
  List<Event> getEvents();

  /**
   * @return the items below this one, or null
   */
  List<Item> getChildren();
}
